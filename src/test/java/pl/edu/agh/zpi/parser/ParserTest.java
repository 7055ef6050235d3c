package pl.edu.agh.zpi.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import pl.edu.agh.zpi.Program;
import pl.edu.agh.zpi.compiler.CompilerException;
import pl.edu.agh.zpi.gui.Application;

public class ParserTest {

	/** A line that no default rule matches is a syntax error naming its line, not a regex error. */
	@Test
	public void javaOutsideJavaStartIsASyntaxErrorWithItsLine() throws Exception {
		// This test never calls Program.start(), so the default rules must be loaded before their
		// content is read.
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

	/** Tokens are copied as written, an unclosed "{" is a compile error, and each parse starts outside a java block. */
	@Test
	public void tokensAsWrittenUnclosedBraceAndUnendedJavaBlock() throws Exception {
		Program.start();
		Parser parser = new Parser();
		parser.loadRules(Application.getParserRulesContent());
		// "$5" and the escaped tab must come out exactly as written.
		assertTrue(parser.parse(Program.agent("Cost", "\t\tlog {\"cost $5 a\\tb\"}\n")).contains("log(\"cost $5 a\\tb\");"));
		try {
			// The unclosed brace fails at compile time, not during parsing.
			Program.compile(Program.agent("Unclosed", "\t\tlog {\"hi\"\n"));
			fail();
		} catch (CompilerException e) {
		}
		// The java_start block is left unended on purpose.
		parser.parse(Program.agent("Unended", "\t\tjava_start\n"));
		// The next parse must still start outside a java block and emit the class header.
		assertTrue(parser.parse(Program.agent("Next", "")).contains("public class Next extends Agent {"));
	}
}
