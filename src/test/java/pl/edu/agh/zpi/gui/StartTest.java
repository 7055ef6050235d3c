package pl.edu.agh.zpi.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JButton;

import org.junit.Test;

import pl.edu.agh.zpi.Program;

public class StartTest {

	/** Job 1: the program starts, makes its folders and lists the agents, green when compiled. */
	@Test
	public void startListsAgentsGreenWhenCompiledAndRedOnSyntaxError() throws Exception {
		// Called first because the folder, security manager and window checks below all read state
		// that start() leaves behind.
		MainWindow window = Program.start();
		assertTrue(new File(Application.getLogsDirectory()).isDirectory());
		// A security manager is expected to be installed once start() returns.
		assertTrue(System.getSecurityManager() != null);
		assertTrue(((JButton) Program.get(window, "buttonStart")).isShowing());

		// a syntax error lists the agent under its file name
		assertArrayEquals(new Boolean[] { true, false }, new Boolean[] { Program.listedCompiled("Good"), Program.listedCompiled("Bad.agt") });
	}
}
