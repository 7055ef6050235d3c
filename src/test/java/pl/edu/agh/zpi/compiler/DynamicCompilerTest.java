package pl.edu.agh.zpi.compiler;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.edu.agh.zpi.Program;
import pl.edu.agh.zpi.api.Agent;

public class DynamicCompilerTest {

	/** A class declared in a package is compiled into subfolders and loaded under its full name. */
	@Test
	public void classInAPackageIsLoaded() throws Exception {
		Program.start();
		// Leaves the scheduler stopped before compiling.
		Program.reset();
		DynamicCompiler.compile("deep.Diver", "package deep;\nimport pl.edu.agh.zpi.api.*;\n"
				+ "public class Diver extends Agent { public void init() { } public void handleCrash(Exception e) { } public void finish() { } }");
		// Loaded under the full dotted name, not the simple one.
		assertTrue(DynamicCompiler.getCompiledInstance("deep.Diver") instanceof Agent);
	}
}
