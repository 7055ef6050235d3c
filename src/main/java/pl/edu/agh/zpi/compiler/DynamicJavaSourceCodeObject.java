package pl.edu.agh.zpi.compiler;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * Kod źródłowy klasy trzymany w pamięci, przekazywany kompilatorowi w {@link DynamicCompiler#compile(String, String)}.
 */
public class DynamicJavaSourceCodeObject extends SimpleJavaFileObject {
	private String code;

	public DynamicJavaSourceCodeObject(String className, String code) {
		super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
		this.code = code;
	}

	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors) {
		// The code is returned as stored, whatever the flag says.
		return code;
	}
}
