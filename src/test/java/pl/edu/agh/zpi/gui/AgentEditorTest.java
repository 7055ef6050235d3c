package pl.edu.agh.zpi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

import pl.edu.agh.zpi.Program;

/**
 * Jobs 2 and 3: the agent editor opened with Create, and its Rules tab.
 */
public class AgentEditorTest {
	private MainWindow window;
	private AgentEditorDialog editor;

	@Before
	public void openEditor() throws Exception {
		window = Program.start();
		Program.reset();
		// Create opens a modal dialog, which would block a waiting click.
		Program.clickLater(window, "buttonCreateAgent");
		editor = Program.waitFor(AgentEditorDialog.class);
	}

	/** Writes the agent text, saves it as NAME.agt in the agents folder and compiles it; gives the Java preview. */
	private String saveAndCompile(final String name, final String agentText) throws Exception {
		Program.edt(new Runnable() {
			public void run() {
				((JEditorPane) Program.get(editor, "agentCodeEditor")).setText(agentText);
			}
		});
		Program.clickLater(editor, "saveAgentCodeButton");
		// The chooser gets the bare name; the file is expected as NAME.agt.
		Program.choose(new File(Application.getAgentsDirectory(), name));
		Program.click(editor, "compileButton");
		return ((JEditorPane) Program.get(editor, "javaCodeViewer")).getText();
	}

	/** Closes the editor as its window's close button does; a question it asks is left open. */
	private void closeEditor() throws Exception {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Sent later, because the close may open a question that blocks the event thread.
				editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING));
			}
		});
		Program.idle();
	}

	/** The agent list entry once the list holds (or no longer holds) the agent; null while it does not. */
	private Object listed(final String name, final boolean present) throws Exception {
		return Program.until(new Callable<Object>() {
			public Object call() {
				Boolean compiled = Program.listedCompiled(name);
				// Listed: the Boolean, which is never null; not listed: "" once it is gone, null
				// to keep polling.
				return present ? compiled : compiled == null ? "" : null;
			}
		});
	}

	/** Job 2: Create, save, compile to the Java preview; listed green after the editor closes; Delete removes it. */
	@Test
	public void createSaveCompileAndDeleteAnAgent() throws Exception {
		String preview = saveAndCompile("Zeta", Program.agent("Zeta", ""));
		assertTrue(preview.contains("public class Zeta extends Agent {\npublic void init() {\n}"));
		Program.clickLater(editor, "saveAgentCodeButton");
		Program.choose(new File(Application.getAgentsDirectory(), "Zeta"));
		// Saving to the same file again asks a question, answered No here.
		Program.answer(JOptionPane.NO_OPTION, null);
		closeEditor();
		// TRUE means compiled, shown green.
		assertEquals(Boolean.TRUE, listed("Zeta", true));

		Program.selectAgent("Zeta");
		Program.clickLater(window, "buttonDeleteAgent");
		// Yes confirms the delete.
		Program.answer(JOptionPane.YES_OPTION, null);
		listed("Zeta", false);
		assertFalse(new File(Application.getAgentsDirectory(), "Zeta.agt").exists());
	}

	/** Job 2: closing with unsaved code, Yes to saving it, then cancelling the file chooser keeps the editor open. */
	@Test
	public void cancelledSaveOnCloseKeepsTheEditor() throws Exception {
		// The fresh editor holds unsaved template code, so closing asks whether to save.
		closeEditor();
		Program.answer(JOptionPane.YES_OPTION, null);
		final JFileChooser chooser = Program.waitFor(JFileChooser.class);
		Program.edt(new Runnable() {
			public void run() {
				chooser.cancelSelection();
			}
		});
		Program.idle();
		// The cancelled chooser must leave the editor open.
		assertTrue(editor.isShowing());
		closeEditor();
		// No discards the code and closes the editor.
		Program.answer(JOptionPane.NO_OPTION, null);
		Program.idle();
		assertFalse(editor.isShowing());
	}

	/** The rules the Rules tab lists once it has filled its list, with no message showing. */
	private String rulesShown() throws Exception {
		final DefaultListModel<?> rules = (DefaultListModel<?>) Program.get(editor, "rulesList");
		Program.until(new Callable<Object>() {
			public Object call() {
				// Waits until the list fills or a message shows; a message fails the assertion
				// below.
				return rules.isEmpty() && Program.showing(JOptionPane.class) == null ? null : "";
			}
		});
		// the event thread fills the list one rule at a time; read it once that is done
		Program.idle();
		assertEquals(null, Program.showing(JOptionPane.class));
		return Arrays.toString(rules.toArray());
	}

	/** Job 3: an added rule is used by the next compile; saved rules load back in order; an unreadable file gives the defaults. */
	@Test
	public void rulesAddedSavedAndLoaded() throws Exception {
		Program.clickLater(editor, "addRuleButton");
		// A rule is "pattern;replacement" with %who as a parameter: greet {"hi"} compiles to
		// log("hi");.
		Program.answer(JOptionPane.OK_OPTION, "greet %who;log(%who);");
		assertTrue(saveAndCompile("Greeter", Program.agent("Greeter", "\t\tgreet {\"hi\"}\n")).contains("public void init() {\nlog(\"hi\");\n}"));

		String saved = rulesShown();
		// An added rule goes to the end of the list.
		assertTrue(saved.endsWith(", greet %who;log(%who);]"));
		File file = new File(Application.getUserDirectory(), "rules.txt");
		Program.clickLater(editor, "saveRulesButton");
		Program.choose(file);
		Program.clickLater(editor, "loadRulesButton");
		Program.choose(file);
		assertEquals(saved, rulesShown());

		Program.clickLater(editor, "loadRulesButton");
		Program.choose(new File(Application.getUserDirectory(), "missing.txt"));
		// The unreadable file gives a message; after OK the defaults, i.e. the list without the
		// added rule.
		Program.answer(JOptionPane.OK_OPTION, null);
		assertEquals(saved.replace(", greet %who;log(%who);]", "]"), rulesShown());
		closeEditor();
	}
}
