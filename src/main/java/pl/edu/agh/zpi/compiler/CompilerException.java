/*
 * Checked compiler exception whose text is fixed once in the constructor and returned by toString.
 */
package pl.edu.agh.zpi.compiler;

/**
 * Klasa wyjątku kompilatora.
 */
public class CompilerException extends Exception {
	private String exceptionText;
	public CompilerException(String text) {
		exceptionText = "CompilerException: "+text;
	}
	public CompilerException(String text, int line) {
		exceptionText = "CompilerException (line "+line+"): "+text;
	}
	public CompilerException() {
		exceptionText = "CompilerException";
	}
	@Override
	public String toString() {
		return exceptionText;
	}
}
