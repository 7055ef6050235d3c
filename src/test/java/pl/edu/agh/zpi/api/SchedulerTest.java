package pl.edu.agh.zpi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.edu.agh.zpi.Program;

/**
 * Runs through Scheduler, AgentQueue and WorkerThread, with agents compiled from agent text.
 */
public class SchedulerTest {

	/**
	 * All tests share the window and scheduler started once.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Program.start();
	}

	private static Agent.Status statusOf(String id) {
		// The id is a registered one such as "K" or a numbered one such as "Looper#1".
		return ((AgentQueue) Program.get(Scheduler.getInstance(), "agentQueue")).getAgentIdMap().getAgentById(id).getStatus();
	}

	/** A log line's text after the time, as Agent.formatLog writes it. */
	private static String line(String id, String text) {
		// Ids are right-aligned to 17 characters: "Survivor#1" (10) gets 7 leading spaces.
		return String.format("(%17s) %s", id, text);
	}

	/** Job 5: a run starts, logs to the console and the log file, and ends on its end condition. */
	@Test
	public void runLogsAndEndsWhenTimeElapses() throws Exception {
		// an earlier version of the agent, compiled again below: the new code runs
		Program.compile(Program.agent("Ticker", "\t\tevery_cycle\n\t\t\tlog {\"tock\"}\n\t\tend_behaviour\n"));
		Program.compile(Program.agent("Ticker", "\t\tevery_cycle\n\t\t\tlog {\"tick\"}\n\t\tend_behaviour\n"));
		String log = Program.run(Program.simulation("ticking", 500, "Ticker 0"));
		assertTrue(log.contains("SIMULATION STARTED"));
		// The first instance of a class is numbered 1.
		assertTrue(log.contains(line("Ticker#1", "tick")));
		// With a 500 ms end condition the finish line carries [00:00:00.500].
		assertTrue(log.contains("[00:00:00.500] SIMULATION FINISHED: time elapsed"));
		final JTextArea console = (JTextArea) Program.get(Program.start(), "textAreaConsole");
		// The console is filled after the log file, so it is polled.
		Program.until(new Callable<Object>() {
			public Object call() {
				return console.getText().contains("SIMULATION FINISHED") ? "" : null;
			}
		});
		assertTrue(console.getText().contains(line("Ticker#1", "tick")));
	}

	/** Job 11: agent code on a worker thread, or on a thread it starts, is refused files, sockets and exit, and the run goes on. */
	@Test
	public void sandboxRefusesFilesSocketsAndExit() throws Exception {
		Program.compile(Program.javaAgent("Intruder", "addBehaviour(new OneShotBehaviour() { public void action() { try {\n"
				+ "if (getArgs()[0].equals(\"file\")) new java.io.FileInputStream(\"/etc/hostname\").close();\n"
				+ "if (getArgs()[0].equals(\"socket\")) new java.net.Socket(\"localhost\", 1).close();\n"
				+ "if (getArgs()[0].equals(\"exit\")) System.exit(3);\n"
				+ "if (getArgs()[0].equals(\"thread\")) { Thread thread = new Thread(new Runnable() { public void run() {\n"
				+ "try { new java.io.FileInputStream(\"/etc/hostname\").close(); log(\"thread not refused\"); } catch (Exception e) { log(\"thread refused \" + e.getClass().getSimpleName()); } } });\n"
				+ "thread.start(); try { thread.join(); } catch (InterruptedException e) { } }\n"
				+ "} catch (java.io.IOException e) { log(\"not refused \" + e); } } });"));
		String log = Program.run(Program.simulation("sandbox", 500, "Intruder 0 file", "Intruder 0 socket", "Intruder 0 exit", "Intruder 0 thread"));
		// Instances 1 to 3 are refused on the worker thread and end through handlecrash.
		for (int i = 1; i <= 3; i++) {
			assertEquals(Agent.Status.DEAD_CRASHED, statusOf("Intruder#" + i));
			assertTrue(log.contains(line("Intruder#" + i, "crashed: AccessControlException")));
		}
		// The fourth is refused inside its own thread and catches it there, so it logs instead of
		// crashing.
		assertTrue(log.contains(line("Intruder#4", "thread refused AccessControlException")));
		assertTrue(log.contains("[00:00:00.500] SIMULATION FINISHED"));
	}

	/** Job 11: an agent past the max processing time ends crashed, a fresh worker takes its thread id, the rest go on. */
	@Test
	public void cycleTimeoutCrashesTheAgentAndReplacesItsWorker() throws Exception {
		Program.compile(Program.javaAgent("Looper", "addBehaviour(new OneShotBehaviour() { public void action() { while (true) { } } });"));
		Program.compile(Program.agent("Survivor", "\t\tevery_cycle\n\t\t\tlog {\"still here\"}\n\t\tend_behaviour\n"));
		String log = Program.run(Program.simulation("timeout", 1000, "Looper 0", "Survivor 0"));
		assertEquals(Agent.Status.DEAD_CRASHED, statusOf("Looper#1"));
		assertTrue(log.contains(line("Looper#1", "crashed: CycleTimeoutException")));
		// The survivor still logs in the last cycle before the 1000 ms end.
		assertTrue(log.contains("[00:00:00.950](       Survivor#1) still here"));
		Map<?, ?> workers = (Map<?, ?>) Program.get(Scheduler.getInstance(), "workers");
		for (int i = 0; i < 4; i++) {
			// Ids 0 to 3 must all map to live threads, including the replacement under Looper's
			// id.
			assertTrue(((Thread) workers.get(new ThreadId(i))).isAlive());
		}
	}

	/** A delayed cyclic behaviour keeps its period once it has run after its agent's sleep. */
	@Test
	public void delayedCyclicPeriodAfterSleep() throws Exception {
		Program.compile(Program.javaAgent("Periodic", "addBehaviour(new DelayedCyclicBehaviour(500) { public void action() { log(\"run\"); } });\n"
				+ "addBehaviour(new SleepBehaviour(1000) { public void action() { } });"));
		String log = Program.run(Program.simulation("periodic", 4000, "Periodic 0"));
		Matcher matcher = Pattern.compile("\\[00:00:(\\d\\d)\\.(\\d\\d\\d)\\]\\( *Periodic#1\\) run").matcher(log);
		LinkedList<Long> times = new LinkedList<Long>();
		while (matcher.find()) {
			// "[00:00:01.550]" becomes 1550; seconds and milliseconds only, enough for a 4 s run.
			times.add(Long.parseLong(matcher.group(1)) * 1000 + Long.parseLong(matcher.group(2)));
		}
		assertTrue(times.size() > 4);
		// The first gap is not checked; every later gap must be exactly 550 ms, e.g. 1550 then
		// 2100.
		for (int i = 2; i < times.size(); i++) {
			assertEquals(550, times.get(i) - times.get(i - 1));
		}
	}

	/** Job 10: listener with a pattern, wakeUp of an endless sleep a shorter one does not replace, kill, register of a taken id and spawn. */
	@Test
	public void agentFacade() throws Exception {
		Program.compile(Program.javaAgent("Facade", "try { final String role = getArgs()[0];\n"
				+ "if (role.equals(\"listener\")) { register(\"L\"); addBehaviour(new ListenerBehaviour(-1, 0, \"hello.*\") { public void action() {\n"
				+ "for (Message m : getReceivedMessages()) log(\"got \" + m.getContent() + \" from \" + m.getSender()); } }); }\n"
				+ "if (role.equals(\"sleeper\")) { register(\"S\"); addBehaviour(new SleepBehaviour(-1) { public void action() { log(\"woken \" + isInterrupted()); } });\n"
				+ "addBehaviour(new SleepBehaviour(50) { public void action() { log(\"slept 50\"); } }); }\n"
				+ "if (role.equals(\"victim\")) { register(\"K\"); addBehaviour(new CyclicBehaviour() { public void action() { } }); }\n"
				+ "if (role.equals(\"child\")) log(\"born 50% done\");\n"
				+ "if (role.equals(\"sender\")) { try { register(\"L\"); } catch (GlobalIdException e) { log(e.getMessage()); }\n"
				+ "send(\"L\", new Message(getId(), \"bye\")); send(\"L\", new Message(getId(), \"hello there\"));\n"
				+ "wakeUp(\"S\"); kill(\"K\");\n"
				+ "try { spawn(\"Facade\", \"child\", 0, 2); } catch (Exception e) { log(\"no spawn \" + e); } }\n"
				+ "} catch (GlobalIdException e) { log(e.getMessage()); }"));
		// The sender's 100 ms delay lets L, S and K register before it acts.
		String log = Program.run(Program.simulation("facade", 1000, "Facade 0 listener", "Facade 0 sleeper", "Facade 0 victim", "Facade 100 sender"));
		assertTrue(log.contains(line("Facade#4", "ID 'L' is occupied by another agent.")));
		assertTrue(log.contains(line("L", "got hello there from Facade#4")));
		// "bye" does not match "hello.*", so the listener never sees it.
		assertFalse(log.contains("got bye"));
		// The endless sleep ends through wakeUp, and isInterrupted reports it.
		assertTrue(log.contains(line("S", "woken true")));
		assertEquals(Agent.Status.DEAD_KILLED, statusOf("K"));
		// spawn with count 2 gives Facade#5 and #6; the "%" must come through as written.
		assertTrue(log.contains(line("Facade#5", "born 50% done")));
		assertTrue(log.contains(line("Facade#6", "born 50% done")));
	}
}
