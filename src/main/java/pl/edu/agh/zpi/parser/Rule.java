package pl.edu.agh.zpi.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class Rule {

	private String pattern;
	private String javaCode;
	
	public Rule(String p, String jC) {
		pattern=p;
		javaCode=jC;
	}
	
	/**
	 * function checking if line of pseudo-code contains the pattern described by rule
	 * @param code - line of code to check
	 * @return answer if line of code matches the pattern
	 */
	public boolean match(String code) {
		
		String[] patternSplitted=this.pattern.split(" ");
				
		List<String> codeSplitted=getSplittedCode(code);
		
		if(patternSplitted.length==codeSplitted.size()){
			for(int i=0; i<patternSplitted.length; i++){
				
				if(patternSplitted[i].charAt(0)=='%')
					continue;
			
				if(!codeSplitted.get(i).matches(patternSplitted[i]))
					return false;
			}
			return true;
		}
		
		else{
			return false;
		}
		
	}
	
	/**
	 * function returning java code corresponding to given line of pseudo-code
	 * @param code - input line of pseudo-code
	 * @return java code
	 */
	public String getJavaCode(String code){
		
		String[] patternSplitted=this.pattern.split(" ");
		List<String> codeSplitted=getSplittedCode(code);
		String javaCode=this.javaCode;

		for(int i=0; i<patternSplitted.length; i++){
			
			if(patternSplitted[i].charAt(0)=='%'){
				// the token is quoted, so "$" or "\" in it are copied as written
				javaCode=javaCode.replaceAll(patternSplitted[i], Matcher.quoteReplacement(codeSplitted.get(i)));
			}
		}
		
		return javaCode;
	}
	
	/**
	 * function converting given String to List of Strings
	 * @param code - String
	 * @return List of Strings
	 */
	public List<String> getSplittedCode(String code){
		
		List<String> codeSplitted = new ArrayList<String>();

		code=code.trim();
		
		int wordBeginingIndex=0;
		int wordEndingIndex=0;
		String newToken=new String();
				
		// The trailing space makes the last word end on a space, so the branch for the end of the
		// word is reached only in unusual cases.
		code+=' ';
		if(code.length()>0){
			for(int i=0 ;i<code.length(); i++){			
				
				// if statement inside the brackets (function call)
				// (a "{" with no "}" after it is read as a plain word)
				if(wordEndingIndex==wordBeginingIndex && code.charAt(i)=='{' && code.indexOf('}', i)>-1){
					
					int j = 0;
				
					while(!(code.charAt(i+j)=='}')){
						j++;		
						wordEndingIndex++;
					}
					
					newToken=code.substring(wordBeginingIndex+1, wordEndingIndex);
					codeSplitted.add(newToken);
					wordBeginingIndex=++wordEndingIndex;
					i+=j;
					
				}
				
				//if statement for spaces
				else if(code.charAt(i)==' ' && wordEndingIndex!=wordBeginingIndex){
					
					wordEndingIndex=i;
					newToken=code.substring(wordBeginingIndex, wordEndingIndex);
					
					codeSplitted.add(newToken);
					
					wordBeginingIndex=i+1;
					wordEndingIndex=i+1;
				}
				
				//if it has come to the end of the word
				else if (code.length() == i+1 && wordEndingIndex != wordBeginingIndex) {
					
					wordEndingIndex = i;
					newToken = code.substring(wordBeginingIndex, wordEndingIndex+1);

					codeSplitted.add(newToken);
					
					wordBeginingIndex = i + 1;
					wordEndingIndex = i + 1;
					
				}
				
				else if(wordEndingIndex==wordBeginingIndex && code.charAt(i)==' '){
					wordBeginingIndex++;
					wordEndingIndex++;
				}
				
				else{
					wordEndingIndex++;
				}
			} //end of for loop
			
		}//if
	
		return codeSplitted;
	}
	
	@Override
	public String toString(){
		return pattern+" -> "+javaCode;
	}
	
	public String toString(String between){
		return pattern+between+javaCode;
	}

	/**
	 * function checking if the pattern of this rule starts with str
	 * @param str - word to compare with the first word of the pattern
	 */
	public boolean isItFirstWord(String str) {
	
		String[] patternSplitted=this.pattern.split(" ");		
		
		try{
			if(!str.equals(patternSplitted[0])){
				return false;
			}
		}
		catch(ArrayIndexOutOfBoundsException ex){
			return false;
		}
		
		return true;
	}
	
	

}
