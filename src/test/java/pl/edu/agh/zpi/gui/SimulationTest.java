/*
 * Drives the running program's main window through its buttons, menu items and dialogs, using the
 * one window from Program.start and the Scheduler singleton. Each test resets through the Stop
 * button, loads a simulation straight into the scheduler, then checks the window, the scheduler's
 * simulation and config, or the newest log file. Since the scheduler and the event thread work on
 * their own threads, results are awaited with Program.until polling, which fails after 60 s. A run
 * is started only after Program.waitLoop, because a start signalled before the scheduler's loop
 * waits would be missed.
 */
package pl.edu.agh.zpi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import pl.edu.agh.zpi.Program;
import pl.edu.agh.zpi.api.Agent;
import pl.edu.agh.zpi.api.Scheduler;
import pl.edu.agh.zpi.api.Simulation;
import pl.edu.agh.zpi.api.SimulationConfig;

/**
 * Jobs 4, 6, 7 and 8, through the main window's buttons and menu items and their dialogs.
 */
public class SimulationTest {
	private MainWindow window;

	@Before
	public void startProgram() throws Exception {
		// Reset so that each test begins with the scheduler LOADED and nothing left running from
		// the test before.
		window = Program.start();
		Program.reset();
	}

	/**
	 * Polls until the agent table shows exactly the given number of rows, since the table may not
	 * yet match the simulation when loadSimulation returns.
	 */
	private void waitRows(final int rows) throws Exception {
		Program.until(new Callable<Object>() {
			public Object call() {
				return ((JTable) Program.get(window, "tableAgentsInSimulation")).getRowCount() == rows ? "" : null;
			}
		});
	}

	/** Loads the simulation, waits for its table, then starts it with the Start button. */
	private void start(Simulation simulation) throws Exception {
		// The order matters: the table must show the agents, then the loop must be waiting, and
		// only then is Start clicked and RUNNING awaited.
		Scheduler.getInstance().loadSimulation(simulation);
		waitRows(simulation.getAgentInstances().size());
		Program.waitLoop();
		Program.click(window, "buttonStart");
		Program.waitStatus(Scheduler.Status.RUNNING);
	}

	private void selectRow(final int row) throws Exception {
		Program.edt(new Runnable() {
			public void run() {
				((JTable) Program.get(window, "tableAgentsInSimulation")).setRowSelectionInterval(row, row);
			}
		});
	}

	/**
	 * Log files are read again on each poll, so text a running agent writes later is still seen.
	 */
	private void waitLog(final String name, final String text) throws Exception {
		Program.until(new Callable<Object>() {
			public Object call() throws Exception {
				return Program.log(name).contains(text) ? "" : null;
			}
		});
	}

	/** Job 4: Add two instances with a delay and arguments, Delete one from the table. */
	@Test
	public void addAndDeleteAgentsInSimulation() throws Exception {
		// An empty simulation with no time limit (-1), for the dialog to add into.
		Scheduler.getInstance().loadSimulation(Program.simulation("build", -1));
		Program.selectAgent("Good");
		// clickLater, not click, because the modal dialog would block the wait in click.
		Program.clickLater(window, "buttonAddToSimulation");
		final AddAgentDialog dialog = Program.waitFor(AddAgentDialog.class);
		Program.edt(new Runnable() {
			public void run() {
				((JSpinner) Program.get(dialog, "numberSpinner")).setValue(2);
				((JSpinner) Program.get(dialog, "delaySpinner")).setValue(100L);
				((JTextField) Program.get(dialog, "textField")).setText("a b");
			}
		});
		Program.click(dialog, "btnOk");
		// Count 2, delay 100 and arguments "a b" give two equal instances.
		assertEquals("[Good 100 a b, Good 100 a b]", Scheduler.getInstance().getSimulation().getAgentInstances().toString());

		waitRows(2);
		selectRow(1);
		Program.click(window, "buttonDeleteFromSimulation");
		assertEquals(1, Scheduler.getInstance().getSimulation().getAgentInstances().size());
	}

	/** Job 4: Settings' OK stores its values; the time condition reads and stores as entered in any time zone; the speed steps up from 4.1 to 4.3. */
	@Test
	public void settingsStoreWhatIsEntered() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone off UTC would shift the shown hour if the time condition were read as a local
		// date; the finally block restores the zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			Simulation simulation = Program.simulation("settings", -1);
			simulation.getConfig().finishWhenTimeElapses = 2000;
			Scheduler.getInstance().loadSimulation(simulation);
			Program.clickLater(window, "buttonSettings");
			final SettingsDialog dialog = Program.waitFor(SettingsDialog.class);
			final JSpinner.DateEditor time = (JSpinner.DateEditor) Program.get(dialog, "editorTimeElapsed");
			assertEquals("00:00:02.000", time.getTextField().getText());
			Program.edt(new Runnable() {
				public void run() {
					((JSpinner) Program.get(dialog, "threads")).setValue(3);
					JSpinner speed = (JSpinner) Program.get(dialog, "speed");
					speed.setValue(4.1);
					// The test expects two steps up from 4.1 to reach 4.3, compared with a 1e-9
					// tolerance because the sum in doubles need not be exactly 4.3.
					speed.setValue(speed.getNextValue());
					speed.setValue(speed.getNextValue());
					time.getTextField().setText("00:00:10.000");
					try {
						// commitEdit moves the typed text into the spinner's value before OK reads
						// it.
						time.getTextField().commitEdit();
					} catch (java.text.ParseException e) {
						throw new RuntimeException(e);
					}
				}
			});
			Program.click(dialog, "buttonAccept");
			SimulationConfig config = Scheduler.getInstance().getSimulation().getConfig();
			assertEquals(3, config.threadNumber);
			assertEquals(10000, config.finishWhenTimeElapses);
			assertEquals(4.3, config.maxSpeed, 1e-9);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** Job 6: Wake, Send and Kill on the selected row reach the running agent. */
	@Test
	public void wakeSendAndKillTheSelectedAgent() throws Exception {
		// Talker sleeps without end until woken, logs each message it receives, and keeps a cyclic
		// behaviour so it is still alive for Kill.
		Program.compile(Program.javaAgent("Talker", "addBehaviour(new SleepBehaviour(-1) { public void action() { log(\"woken\"); } });\n"
				+ "addBehaviour(new ListenerBehaviour(-1, 0) { public void action() { for (Message m : getReceivedMessages()) log(\"got \" + m.getContent() + \" from \" + m.getSender()); } });\n"
				+ "addBehaviour(new CyclicBehaviour() { public void action() { } });"));
		start(Program.simulation("talk", -1, "Talker 0"));
		final Agent talker = (Agent) ((AgentTableModel) Program.get(window, "agentTableModel")).getAgent(0);
		// Wake is clicked only once the agent is ASLEEP, so that the wake reaches the sleep.
		Program.until(new Callable<Object>() {
			public Object call() {
				return talker.getStatus() == Agent.Status.ASLEEP ? "" : null;
			}
		});
		selectRow(0);
		Program.click(window, "buttonWake");
		waitLog("talk", "woken");

		Program.clickLater(window, "buttonSend");
		final SendMessageDialog dialog = Program.waitFor(SendMessageDialog.class);
		Program.edt(new Runnable() {
			public void run() {
				((JTextArea) Program.get(dialog, "textArea")).setText("hello");
			}
		});
		Program.click(dialog, "btnOk");
		// Messages sent from the window carry the sender "GUI".
		waitLog("talk", "got hello from GUI");

		// Row 0 is still selected, so Kill targets the same agent.
		Program.click(window, "buttonKill");
		Program.until(new Callable<Object>() {
			public Object call() {
				return talker.getStatus() == Agent.Status.DEAD_KILLED ? "" : null;
			}
		});
	}

	/**
	 * Paints the component into an 800 x 600 image on the event thread and returns the pixel with
	 * its top 8 bits masked off, so pure red reads as 0xff0000.
	 */
	private static int pixel(final JComponent panel, int x, int y) throws Exception {
		final BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Program.edt(new Runnable() {
			public void run() {
				panel.paint(image.getGraphics());
			}
		});
		return image.getRGB(x, y) & 0xffffff;
	}

	/** Job 7: a marker is painted at its place on the main window's map at half size and in the external window. */
	@Test
	public void markersDrawnOnBothMaps() throws Exception {
		// A red square of size 40 at world point (200, 100).
		Program.compile(Program.javaAgent("Painter",
				"setVisualMarker(new DefaultVisualMarker(DefaultVisualMarker.Type.SQUARE, 40, Color.RED, Color.RED, new Point(200, 100), 1));"));
		start(Program.simulation("paint", -1, "Painter 0"));
		Program.click(window, "buttonExternalVisualization");
		final VisualizationDialog external = Program.waitFor(VisualizationDialog.class);
		final JComponent map = (JComponent) Program.get(window, "panelVisualization");
		// The main map is at zoom 2, so world (200, 100) is drawn at (100, 50); polling waits for
		// a frame with the marker.
		Program.until(new Callable<Object>() {
			public Object call() throws Exception {
				return pixel(map, 100, 50) == 0xff0000 ? "" : null;
			}
		});
		// The external window draws at full size: red at (200, 100), while (100, 50) there must
		// not be red.
		assertEquals(0xff0000, pixel(external.getVisualizationPanel(), 200, 100));
		assertTrue(pixel(external.getVisualizationPanel(), 100, 50) != 0xff0000);
		// On the half-size map, x 115 stands for world x 230, which the test expects to lie
		// outside the square.
		assertTrue(pixel(map, 115, 50) != 0xff0000);
		// The second click on the same button closes the external window.
		Program.click(window, "buttonExternalVisualization");
	}

	/** Job 8: Save, Save as, New and Open. */
	@Test
	public void saveSaveAsNewAndOpen() throws Exception {
		Simulation kept = Program.simulation("kept", -1, "Good 0 x y", "Good 50");
		Scheduler.getInstance().loadSimulation(kept);
		// Save needs no file chooser here and marks the simulation saved.
		Program.click(window, "menuItemSave");
		assertTrue(kept.isSaved());
		Program.clickLater(window, "menuItemSaveAs");
		// Saving as renamed.sim renames the window title and keeps the saved flag.
		Program.choose(new File(Application.getSimulationsDirectory(), "renamed.sim"));
		Program.idle();
		assertEquals("renamed", window.getTitle());
		assertTrue(kept.isSaved());

		Program.click(window, "menuItemNew");
		assertEquals("untitled", Scheduler.getInstance().getSimulation().getName());
		assertEquals(0, Scheduler.getInstance().getSimulation().getAgentInstances().size());

		Program.clickLater(window, "menuItemOpen");
		// Open first asks a question, answered No, then shows the file chooser.
		Program.answer(JOptionPane.NO_OPTION, null);
		Program.choose(new File(Application.getSimulationsDirectory(), "renamed.sim"));
		Program.until(new Callable<Object>() {
			public Object call() {
				return Scheduler.getInstance().getSimulation().getName().equals("renamed") ? "" : null;
			}
		});
		// Comparing toString shows the reopened file holds the same agents and settings.
		assertEquals(kept.toString(), Scheduler.getInstance().getSimulation().toString());

		// a simulation naming an agent that does not exist leaves the open one, which runs
		Program.simulation("broken", -1, "Good 0", "Nobody 0").saveToFile(null);
		Program.clickLater(window, "menuItemOpen");
		Program.choose(new File(Application.getSimulationsDirectory(), "broken.sim"));
		// OK dismisses the message the failed open shows; the title and loaded simulation must
		// stay those of "renamed".
		Program.answer(JOptionPane.OK_OPTION, null);
		assertEquals("renamed", window.getTitle());
		assertEquals(kept.toString(), Scheduler.getInstance().getSimulation().toString());
		startAndWaitForTheClock();
	}

	/** Job 8: Quit, Yes to saving, and a save that fails (a folder stands at the file's place) keeps the program and the simulation. */
	@Test
	public void failedSaveOnQuitKeepsTheSimulation() throws Exception {
		Simulation blocked = Program.simulation("blocked", -1, "Good 0");
		// A folder at blocked.sim's path makes saving fail.
		new File(Application.getSimulationsDirectory(), "blocked.sim").mkdirs();
		Scheduler.getInstance().loadSimulation(blocked);
		Program.clickLater(window, "menuItemQuit");
		// Yes to saving on Quit, then OK on the message that follows the failed save.
		Program.answer(JOptionPane.YES_OPTION, null);
		Program.answer(JOptionPane.OK_OPTION, null);
		Program.idle();
		assertTrue(window.isShowing());
		Program.waitStatus(Scheduler.Status.LOADED);
		// The very same simulation object stays loaded.
		assertEquals(blocked, Scheduler.getInstance().getSimulation());
	}

	private String clock() {
		return ((JLabel) Program.get(window, "labelClock")).getText();
	}

	/** Starts the loaded simulation with the Start button and waits until its clock moves. */
	private void startAndWaitForTheClock() throws Exception {
		Program.waitLoop();
		Program.click(window, "buttonStart");
		Program.until(new Callable<Object>() {
			public Object call() {
				// The clock leaves 00:00:00.000 once the run advances.
				return clock().equals("00:00:00.000") ? null : "";
			}
		});
	}

	/** Job 4: Add during a run reloads the simulation at its start, and Start runs it. */
	@Test
	public void addDuringARunReloadsAndStartRuns() throws Exception {
		// Each cycle sleeps 60 ms, so the run keeps going and the clock moves.
		Program.compile(Program.javaAgent("Busy", "addBehaviour(new CyclicBehaviour() { public void action() { try { Thread.sleep(60); } catch (InterruptedException e) { } } });"));
		start(Program.simulation("busy", -1, "Busy 0"));
		// Lets the run advance before Add is pressed.
		Thread.sleep(500);
		Program.selectAgent("Good");
		Program.clickLater(window, "buttonAddToSimulation");
		Program.click(Program.waitFor(AddAgentDialog.class), "btnOk");
		waitRows(2);
		// After the reload, 300 ms pass with the clock still at 00:00:00.000, so the reloaded
		// simulation does not start by itself.
		Thread.sleep(300);
		assertEquals("00:00:00.000", clock());
		startAndWaitForTheClock();
	}
}
