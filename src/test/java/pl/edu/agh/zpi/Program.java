package pl.edu.agh.zpi;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListModel;

import org.apache.commons.io.FileUtils;

import pl.edu.agh.zpi.api.AgentInstance;
import pl.edu.agh.zpi.api.Scheduler;
import pl.edu.agh.zpi.api.Simulation;
import pl.edu.agh.zpi.api.SimulationConfig;
import pl.edu.agh.zpi.compiler.DynamicCompiler;
import pl.edu.agh.zpi.gui.Application;
import pl.edu.agh.zpi.gui.MainWindow;
import pl.edu.agh.zpi.parser.Parser;

/**
 * Test helper: the program started once through Application.main (user.home is under target/), and
 * ways to drive its windows from the test thread.
 */
public class Program {
	/**
	 * First %s is the agent name, the second the init lines, each ending in a newline; handlecrash
	 * logs "crashed: " plus the exception's simple name, which the tests look for.
	 */
	public static final String AGENT_TEMPLATE = "agent %s\n\tinit\n%s\tend_init\n\n\thandlecrash\n\t\tlog {\"crashed: \" + caughtException.getClass().getSimpleName()}\n\tend_handlecrash\n\n\tfinish\n\tend_finish\n\nend_agent\n";

	private static MainWindow window;

	/**
	 * Starts the program once; before that, puts one agent in the template's form and one with a
	 * line that no rule matches into versasim/agents.
	 */
	public static synchronized MainWindow start() throws Exception {
		// Only the first call starts the program; every test class then shares this window and the
		// scheduler's state.
		if (window == null) {
			// Clears the user directory, so a run starts with only these two agents.
			FileUtils.deleteDirectory(new File(Application.getUserDirectory()));
			FileUtils.write(new File(Application.getAgentsDirectory(), "Good.agt"), agent("Good", ""), "UTF-8");
			FileUtils.write(new File(Application.getAgentsDirectory(), "Bad.agt"), agent("Bad", "\t\tno rule matches this\n"), "UTF-8");
			Application.main(new String[0]);
			window = (MainWindow) until(new Callable<Object>() {
				public Object call() {
					for (Frame frame : Frame.getFrames()) {
						// The window counts as ready only once isAgentCompiled is set, since
						// listedCompiled reads it.
						if (frame instanceof MainWindow && frame.isShowing() && get(frame, "isAgentCompiled") != null) {
							return frame;
						}
					}
					return null;
				}
			});
		}
		return window;
	}

	/** Agent text in the form of the editor's template, with the given lines in init. */
	public static String agent(String name, String initLines) {
		return String.format(AGENT_TEMPLATE, name, initLines);
	}

	/** Agent text whose init is Java copied as it is. */
	public static String javaAgent(String name, String initJava) {
		return agent(name, "\t\tjava_start\n" + initJava + "\n\t\tjava_end\n");
	}

	/** A simulation of the agent lines ("Class delay arguments"), 20 cycles a second, ending when the time elapses. */
	public static Simulation simulation(String name, long timeElapses, String... agentLines) {
		LinkedList<AgentInstance> agents = new LinkedList<AgentInstance>();
		for (String line : agentLines) {
			// At most three parts, so arguments keep their spaces: "Good 100 a b" gives class
			// Good, delay 100 and arguments "a b". A line without a delay throws.
			String[] words = line.split(" ", 3);
			agents.add(new AgentInstance(words[0], Long.parseLong(words[1]), words.length > 2 ? words[2] : ""));
		}
		return new Simulation(name, new SimulationConfig(4, 100, 50, 1, timeElapses, -1, -1), agents);
	}

	/** Parses and compiles agent text as the program does for the agent list. */
	public static void compile(String agentText) throws Exception {
		Parser parser = new Parser();
		parser.loadRules(Application.getParserRulesContent());
		String javaCode = parser.parse(agentText);
		// The class name is the word after the first "public class ", e.g. "Zeta" from "public
		// class Zeta extends Agent".
		DynamicCompiler.compile(javaCode.split("public class ")[1].split(" ")[0], javaCode);
	}

	public static Object get(Object owner, String name) {
		// getDeclaredField sees only one class's own fields, so superclasses are searched too; the
		// lowest declaring class wins.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		// No class in the hierarchy declares the field.
		throw new IllegalArgumentException(name);
	}

	/** Whether the agent list shows the agent as compiled (green) or not (red); null while it is not listed. */
	public static Boolean listedCompiled(String name) {
		ListModel<?> list = ((JList<?>) get(window, "listAvailableAgents")).getModel();
		for (int i = 0; i < list.getSize(); i++) {
			if (list.getElementAt(i).equals(name)) {
				// Relies on isAgentCompiled being indexed in the same order as the list model.
				return ((Boolean[]) get(window, "isAgentCompiled"))[i];
			}
		}
		return null;
	}

	public static void selectAgent(final String name) throws Exception {
		edt(new Runnable() {
			public void run() {
				((JList<?>) get(window, "listAvailableAgents")).setSelectedValue(name, false);
			}
		});
	}

	public static Scheduler.Status status() {
		return (Scheduler.Status) get(Scheduler.getInstance(), "status");
	}

	/** Stops what runs through the main window's Stop button and waits for the reloaded simulation. */
	public static void reset() throws Exception {
		final AbstractButton stop = (AbstractButton) get(window, "buttonStop");
		edt(new Runnable() {
			public void run() {
				// Enabled first, because doClick on a disabled button fires no action.
				stop.setEnabled(true);
				stop.doClick();
			}
		});
		waitStatus(Scheduler.Status.LOADED);
	}

	/** Loads the simulation into the scheduler, starts it and waits until an end condition ends it. */
	public static String run(Simulation simulation) throws Exception {
		// Starts each run from a stopped scheduler with the simulation reloaded.
		reset();
		Scheduler.getInstance().loadSimulation(simulation);
		// Start is sent only once the loop waits, or the signal could be lost.
		waitLoop();
		Scheduler.getInstance().startButtonClicked();
		waitStatus(Scheduler.Status.FINISHED);
		return log(simulation.getName());
	}

	/**
	 * Waits until the scheduler's loop waits for a signal: it looks at the status before it
	 * waits, so a start signalled before that would be missed.
	 */
	public static void waitLoop() throws Exception {
		// a loop just notified may still show as waiting
		Thread.sleep(200);
		until(new Callable<Object>() {
			public Object call() {
				for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					// Recognised by a waiting thread whose third stack frame is a method named
					// loop.
					if (thread.getKey().getState() == Thread.State.WAITING && thread.getValue().length > 2 && thread.getValue()[2].getMethodName().equals("loop")) {
						return thread;
					}
				}
				return null;
			}
		});
	}

	public static void waitStatus(final Scheduler.Status status) throws Exception {
		until(new Callable<Object>() {
			public Object call() {
				return status() == status ? status : null;
			}
		});
	}

	/** The newest log file of the simulation. */
	public static String log(String simulationName) throws Exception {
		File newest = null;
		for (File file : new File(Application.getLogsDirectory()).listFiles()) {
			// The "-" keeps "talk" from matching "talker-..." files; with equal times the file
			// listed later wins.
			if (file.getName().startsWith(simulationName + "-") && (newest == null || file.lastModified() >= newest.lastModified())) {
				newest = file;
			}
		}
		return FileUtils.readFileToString(newest, "UTF-8");
	}

	/** Polls for up to 60 s until the call gives something other than null. */
	public static Object until(Callable<Object> condition) throws Exception {
		// 600 tries with 100 ms sleeps, about 60 s in all.
		for (int i = 0; i < 600; i++) {
			Object result = condition.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	public static void edt(Runnable runnable) throws Exception {
		// invokeAndWait throws if called on the event thread itself, so call this only from the
		// test thread.
		EventQueue.invokeAndWait(runnable);
	}

	/** Clicks later, on the event thread, so that a modal dialog it opens does not block the test. */
	public static void clickLater(Object owner, String buttonField) {
		final AbstractButton button = (AbstractButton) get(owner, buttonField);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	public static void click(Object owner, String buttonField) throws Exception {
		clickLater(owner, buttonField);
		// idle blocks until the click is handled, so use this only for buttons that open no modal
		// dialog.
		idle();
	}

	/** Waits until the event thread has handled what was queued before. */
	public static void idle() throws Exception {
		// Runs after everything queued before it, so returning means those events are done.
		edt(new Runnable() {
			public void run() {
			}
		});
	}

	/** Waits for a showing window of the type, or holding a component of the type. */
	@SuppressWarnings("unchecked")
	public static <T> T waitFor(final Class<T> type) throws Exception {
		return (T) until(new Callable<Object>() {
			public Object call() {
				return showing(type);
			}
		});
	}

	/** A showing window of the type, or a component of the type in a showing window; else null. */
	public static Object showing(Class<?> type) {
		for (Window window : Window.getWindows()) {
			if (window.isShowing()) {
				// A window is matched before its children; the first match in getWindows order is
				// returned.
				Object found = type.isInstance(window) ? window : find(window, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Depth first; the first match in component order wins.
	 */
	public static Object find(Container container, Class<?> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return component;
			}
			if (component instanceof Container) {
				Object found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Answers the option pane that shows with the option, after typing the input, if any. */
	public static void answer(final int option, final String input) throws Exception {
		final JOptionPane pane = waitFor(JOptionPane.class);
		edt(new Runnable() {
			public void run() {
				if (input != null) {
					// Input is set before the value, since setting the value ends the pane's
					// dialog.
					pane.setInputValue(input);
				}
				pane.setValue(option);
			}
		});
	}

	/** Picks the file in the file chooser that shows. */
	public static void choose(final File file) throws Exception {
		final JFileChooser chooser = waitFor(JFileChooser.class);
		edt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}
}
