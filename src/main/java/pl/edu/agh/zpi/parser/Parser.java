/*
 * Translates pseudo-code into Java source with an ordered list of pattern-to-Java rules, and reads
 * and writes the files involved. Rules come from lines of the form pattern;java. parse walks the
 * input line by line, appends the Java of the first matching Rule after a fixed import header, and
 * copies lines verbatim between a java_start rule and a java_end line, tracked by a static flag.
 */
package pl.edu.agh.zpi.parser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import pl.edu.agh.zpi.gui.AgentEditorDialog;

public class Parser {
	
	/**
	 * Order matters: parse uses the first rule that matches a line, so earlier rules win over
	 * later ones.
	 */
	private List<Rule> rules;
	/**
	 * Set while the lines of a "java_start" block are copied; each parse call starts outside one.
	 */
	static boolean justCopyTheCode=false;
	
	/**
	 * Passed to String.split, so it is read as a regular expression.
	 */
	String rulesSeparatorInRulesFile=";";
	
	public Parser(){
		rules=new LinkedList<Rule>();
	}
	
	
	/**
	 * Lines that are empty or contain "//" anywhere are skipped. On an exception it returns false,
	 * but rules added before it stay loaded.
	 */
	public boolean loadRules(String[] rules, AgentEditorDialog editor){
		
		
		// load new rules:
		try{
		for(int i=0; i<rules.length; i++){
			String codeLine=rules[i];
			if(!codeLine.equals("") && !codeLine.contains("//")){
				addRule(codeLine);
				editor.getRulesList().addElement(codeLine);
			}
		}
		}
		catch(Exception e){
			return false;
		}	
		
		return true;
	}
	
	
	public boolean loadRules(String[] rules){
		
		
		// load new rules:
		try{
		for(int i=0; i<rules.length; i++){
			String codeLine=rules[i];
			if(!codeLine.equals("") && !codeLine.contains("//")){
				addRule(codeLine);
			}
		}
		}
		catch(Exception e){
			return false;
		}	
		
		return true;
	}
	
	public void addRule(String notSplitted){
		
		// The limit of 2 splits only at the first separator, so "print %x;System.out.println(%x);"
		// gives pattern "print %x" and Java "System.out.println(%x);". A line with no separator
		// adds nothing.
		String[] splitted=notSplitted.split(this.rulesSeparatorInRulesFile,2);
		if(splitted.length>1){
			Rule newRule=new Rule(splitted[0], splitted[1]);
			rules.add(newRule);
		}//if

	}
	
	public void changeRule(int index, String newRule){
		
		String[] splitted=newRule.split(this.rulesSeparatorInRulesFile,2);
		// Unlike addRule, a line without a separator makes splitted[1] throw
		// ArrayIndexOutOfBoundsException before the list is touched.
		Rule rule=new Rule(splitted[0], splitted[1]);
		this.rules.remove(index);
		this.rules.add(index, rule);
	}
		
	public void removeRule(int index){
		this.rules.remove(index);
	}
	
	public String getRuleAsString(int index){
		
		Rule rule=rules.get(index);
		return rule.toString();
	
	}
	
	public String getRuleAsString(int index, String separator){
		
		Rule rule=rules.get(index);
		return rule.toString(separator);
	
	}
	
	public String loadCodeFromFile(String path) throws FileNotFoundException{
		File file=new File(path);
		Scanner fileReader=new Scanner(file);
		String metaCode="";
		
		while(fileReader.hasNextLine()){
			// Every line, the last included, ends with "\n" here, which is what parse splits on.
			metaCode+=fileReader.nextLine()+"\n";
		}
		
		fileReader.close();
		return metaCode;
	}
	
	public boolean writeCodeToFile(String path, String code){
		
		File file=new File(path);

		try{
			if (!file.exists()) {
				file.createNewFile();
			}

			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter target = new BufferedWriter(fw);
			// closed also when writing fails
			try {
				target.write(code);
			} finally {
				target.close();
			}
		} 
		catch (IOException ex) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Put before the generated code of every parse result, followed by a blank line.
	 */
	private final String imports="import pl.edu.agh.zpi.gui.Application;\n"
			+"import java.util.Random;\n"
			+"import pl.edu.agh.zpi.api.*;\n"
			+"import pl.edu.agh.zpi.api.exceptions.*;\n"
			+"import java.awt.Color;\n"
			+"import java.awt.Image;\n"
			+"import java.awt.Point;\n"
			+"import java.io.File;\n"
			+"import java.io.IOException;\n"
			+"import java.util.LinkedList;\n"
			+"import java.util.regex.Matcher;\n"
			+"import java.util.regex.Pattern;";
	
	public String parse(String codeInMetaLanguage) throws SyntaxErrorException{
		
		String lines[] = codeInMetaLanguage.split("\n");
		
		String javaCode = "";
		javaCode += "" + imports  + "\n\n" ;
		// Reset so that a java_start block left open by an earlier call does not carry over.
		justCopyTheCode = false;
		
		/*
		 * removing white characters
		 */
		for (int i=0; i<lines.length; i++) {
			lines[i] = lines[i].trim();
		}
		
		Rule rule; 
		
		
		lines: 
		for (int i=0; i<lines.length; i++) {
			
			if(lines[i].equals("")){
				continue;
			}
			
			/* 
			 * also copy the comments
			 * */
			else if(lines[i].startsWith("//")){			
				javaCode=javaCode+lines[i]+"\n";				
			}
						
			/*
			 * special symbol for separating different "blocks" of code in the input file
			 */
			else if(lines[i].contains("##")){
				// These checks come before copy mode, so inside a java_start block "//" lines are
				// still copied and "##" lines still become an empty line.
				javaCode+="\n";
			}
			
			else {
				
				
				/*
				 * if application is just copying the code, ignore the parsing process
				 */
				if(!justCopyTheCode){
					Iterator<Rule> iter = rules.iterator(); 
					
					while (iter.hasNext()) {
						rule= iter.next();
			
						if (rule.match(lines[i])) {
							
							boolean startingCopyingTheCode=(rule.isItFirstWord("java_start"));
							
							if(startingCopyingTheCode){
								// The java_start line itself produces no output; later lines are
								// copied until one contains java_end.
								justCopyTheCode=true;
								continue lines;
								
							}
							else{
								javaCode += rule.getJavaCode(lines[i]) + "\n";
								continue lines;
						
							}
						}//if
						
					}//while
					// Reached only when no rule matched; the number is 1-based and counts blank
					// lines, since i indexes the split input.
					throw new SyntaxErrorException(lines[i].toString(), i+1);					
				}
				
				else{ // just copy the code
					
					if(!lines[i].contains("java_end")){
						javaCode=javaCode+lines[i]+"\n";
					}
					else{
						// The java_end line is dropped and rule matching resumes on the next line.
						justCopyTheCode=false;
					}
					
				}		
			}
		}

		return javaCode;
	}	


	/**
	 * Function removing all elements from list of rules
	 */
	public void removeAllRules() {
		for (int i = rules.size()-1; i>=0; i--) {
			this.rules.remove(i);
		}
	}	
}
