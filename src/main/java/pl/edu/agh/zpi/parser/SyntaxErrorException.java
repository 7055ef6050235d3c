/*
 * Carries a fixed "no rule could be applied" message, optionally naming the unmatched line and its
 * number, which toString returns.
 */
package pl.edu.agh.zpi.parser;

public class SyntaxErrorException extends Exception {

	private static final long serialVersionUID = 1L;
	private String exceptionText;
	
	public SyntaxErrorException(String text){
		this.exceptionText= ("General syntax error: pseudo code could not be converted to Java - "+
				"no rule could be applied" +
				"\nMissing expression: "+text);
	}
	
	public SyntaxErrorException(String text, int line){
		this.exceptionText= ("General syntax error: pseudo code could not be converted to Java - "+
				"no rule could be applied" +
				"\nMissing expression in line "+line+": "+text);
	}
	
	public SyntaxErrorException(){
		this.exceptionText= ("General syntax error: pseudo code could not be converted to Java - "+
				"no rule could be applied\n");
	}
	
	/**
	 * The text is kept only here; the constructors call no message-taking super constructor, so
	 * getMessage returns null.
	 */
	@Override
	public String toString(){
		return exceptionText;
	}

}
