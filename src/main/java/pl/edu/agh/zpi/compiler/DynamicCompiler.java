package pl.edu.agh.zpi.compiler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaCompiler.CompilationTask;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

import pl.edu.agh.zpi.gui.Application;

/**
 * Klasa dynamicznie kompilująca i ładująca kod agentów.
 */
public class DynamicCompiler {
	/**
	 * Loader over the temp directory. It is replaced after each successful compile and keeps the
	 * same URLs.
	 */
	private static URLClassLoader ucl;
	
	/**
	 * Loader najnowszej wersji każdej skompilowanej klasy (nazwa klasy -> loader).
	 */
	private static Hashtable<String, URLClassLoader> loaders = new Hashtable<String, URLClassLoader>();
	
	static {
		File tempDir = new File(Application.getTempDirectory());
		// The result of mkdir is ignored; it is also false when the directory already exists.
		tempDir.mkdir();
		URL classUrl = null;
		try {
			classUrl = tempDir.toURI().toURL();
		} catch (MalformedURLException e) {
			//should never happen
		}
		URL[] classUrls = {classUrl};
		ucl = new URLClassLoader(classUrls);
	}
	
	/**
	 * Metoda kompiluje kod Java rzuca wyjątki w przypadku nieprawidłowego kodu
	 * @param className nazwa kompilowanej klasy
	 * @param code kod źródłowy
	 */
	public static void compile(String className, String code) throws CompilerException {
		File tempDir = new File(Application.getTempDirectory());
		tempDir.mkdir();
		
		if (code == null || code.isEmpty() ) {
			throw new CompilerException("Agent can't be empty");
		}
		
		// This is a text check only. The source must contain the literal "extends Agent", except
		// for the Agent class itself.
		if (!className.equals("pl.edu.agh.zpi.api.Agent") && !code.contains("extends Agent")) {
			throw new CompilerException("Agent must extends Agent class");
		}
		SimpleJavaFileObject fileObject = new DynamicJavaSourceCodeObject(className, code);
		JavaFileObject[] javaFileObjects = new JavaFileObject[] { fileObject };
	 
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
	 
		StandardJavaFileManager stdFileManager = compiler.getStandardFileManager(null, Locale.getDefault(),null);
		Iterable<? extends JavaFileObject> compilationUnits = Arrays.asList(javaFileObjects);
		
		String[] compileOptions =	{"-d",Application.getTempDirectory()};
		Iterable<String> compilationOptionss = Arrays.asList(compileOptions);
	 
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		CompilationTask compilerTask = 	compiler.getTask(null, stdFileManager, diagnostics,	compilationOptionss, null, compilationUnits);
	 
		boolean status = compilerTask.call();
	 
		try { stdFileManager.close(); } catch(IOException e) {}

		if(!status) {
			// Only the first diagnostic is reported. If it has no position, its line number is -1
			// (Diagnostic.NOPOS).
			throw new CompilerException(diagnostics.getDiagnostics().get(0).toString(),(int)diagnostics.getDiagnostics().get(0).getLineNumber());

		} else {
			// nowy loader dla każdej kompilacji, aby zmieniona klasa o tej samej nazwie została wczytana na nowo
			ucl = new URLClassLoader(ucl.getURLs());
			// The search is recursive, so classes in package subdirectories are found. Every
			// .class file present is bound to the new loader.
			File[] files = FileUtils.listFiles(tempDir, new String[] {"class"}, true).toArray(new File[0]);
			for(int j=0;j<files.length;j++) {			
				File path = files[j];
				try {
					// nazwa klasy to ścieżka pliku w katalogu (z kropkami w miejscu separatorów) bez rozszerzenia ".class"
					String name = tempDir.toURI().relativize(path.toURI()).getPath().replace('/', '.');
					// Drops the 6 characters of ".class", so a/b/MyAgent.class becomes
					// a.b.MyAgent.
					name = name.substring(0, name.length()-6);
					ucl.loadClass(name);
					loaders.put(name, ucl);
				} catch(ClassNotFoundException e) {
					//should never happen
				}
			}
			
			try { // usun pliki
				// The next compile recreates this directory with mkdir.
				FileUtils.deleteDirectory(tempDir);
			} catch(IOException e) { } 
		}
	}
	
	/**
	 * Metoda tworzy obiekt z kompilownej klasy
	 * @return Obiekt klasy
	 */
	public static Object getCompiledInstance(String className) throws NoClassDefFoundError, ClassNotFoundException, InstantiationException, IllegalAccessException{
		// Names never compiled here fall back to the latest loader, which delegates to its parent
		// first.
		Class<?> c = Class.forName(className,true, loaders.containsKey(className) ? loaders.get(className) : ucl);
		// newInstance needs an accessible no-argument constructor.
		return c.newInstance();
	}
	
	
	
	
}
