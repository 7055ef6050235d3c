/*
 * Deploys the tutorial example through its menu item before each test, after starting the program
 * and resetting it. One test checks that the example's four agents are listed as compiled and that
 * its simulation is opened. The other runs that simulation and checks the story its log tells.
 */
package pl.edu.agh.zpi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import pl.edu.agh.zpi.Program;
import pl.edu.agh.zpi.api.Scheduler;
import pl.edu.agh.zpi.api.Simulation;

/**
 * Job 9: Tutorial, Deploy example simulation.
 */
public class TutorialTest {
	private MainWindow window;

	@Before
	public void deploy() throws Exception {
		window = Program.start();
		Program.reset();
		Program.click(window, "menuItemTutorial");
	}

	@Test
	public void deployListsTheExampleAgentsCompiledAndOpensItsSimulation() throws Exception {
		// The agent name is the assertion message, so a failure names the agent that is missing or
		// uncompiled.
		for (String agent : new String[] { "Wilk", "Rolnik", "Krolik", "GlupiKrolik" }) {
			assertEquals(agent, Boolean.TRUE, Program.listedCompiled(agent));
		}
		Simulation simulation = Scheduler.getInstance().getSimulation();
		assertEquals("Rolnik, wilk i kroliki", simulation.getName());
		assertEquals(10, simulation.getAgentInstances().size());
	}

	/** Runs the example to its end, as fast as it goes, and reads its story in the log. */
	@Test
	public void exampleRunsToItsEnd() throws Exception {
		Simulation simulation = Scheduler.getInstance().getSimulation();
		simulation.getConfig().maxSpeed = 1000;
		// \R matches any line break, including \r\n, so the log splits into lines on every
		// platform.
		List<String> log = Arrays.asList(Program.run(simulation).split("\\R"));
		String story = log.toString();
		assertTrue(story.contains("has been eaten by the wolf"));
		// The run may end in either of two ways, so either phrase passes.
		assertTrue(story.contains("The wolf is dead") || story.contains("takes his own life"));
		assertTrue(log.get(log.size() - 1).contains("SIMULATION FINISHED"));
		// The whole log is the message, so a crash shows the full story.
		assertFalse(story, story.contains("crashed"));
	}
}
