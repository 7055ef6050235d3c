package pl.edu.agh.zpi.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import pl.edu.agh.zpi.Program;
import pl.edu.agh.zpi.gui.Application;

public class ParserTest {

	/** A line that no default rule matches is a syntax error naming its line, not a regex error. */
	@Test
	public void javaOutsideJavaStartIsASyntaxErrorWithItsLine() throws Exception {
		Application.loadDefaultRules();
		Parser parser = new Parser();
		parser.loadRules(Application.getParserRulesContent());
		try {
			parser.parse(Program.agent("Slip", "\t\taddBehaviour(new X());\n"));
			fail();
		} catch (SyntaxErrorException e) {
			assertEquals("Missing expression in line 3: addBehaviour(new X());", e.toString().split("\n")[1]);
		}
	}
}
