/*
 * Starts the GUI: it loads the default parser rules, creates the per-user working directories and
 * installs AgentBehaviourSecurityManager. It then builds the main window on the Swing event thread
 * and hands it to the Scheduler singleton. The class also holds the parser rules as shared static
 * state, which loadDefaultRules or loadRulesFromFile replace as a whole and getParserRulesContent
 * returns, and it exposes the working directory paths.
 */
package pl.edu.agh.zpi.gui;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import pl.edu.agh.zpi.api.Scheduler;
import pl.edu.agh.zpi.compiler.AgentBehaviourSecurityManager;

public class Application {
	/**
	 * Lines of the current rule set; null until one of the load methods runs, which main does
	 * first.
	 */
	private static String[] parserRulesContent = null;

	/**
	 * Each path sits under the user's home directory and ends with a separator, so callers can
	 * append a file name directly, e.g. a home of /home/u gives /home/u/versasim/agents/.
	 */
	private static String userDirectory = System.getProperty("user.home") 	
			+ File.separator + "versasim" + File.separator;
	
	private static String agentsDirectory = System.getProperty("user.home") 	
			+ File.separator + "versasim" + File.separator + "agents" + File.separator;
	
	private static String simulationsDirectory = System.getProperty("user.home") 	
			+ File.separator + "versasim" + File.separator + "simulations" + File.separator;
	
	private static String imagesDirectory = System.getProperty("user.home") 	
			+ File.separator + "versasim" + File.separator + "images" + File.separator;
	
	private static String logsDirectory = System.getProperty("user.home") 	
			+ File.separator + "versasim" + File.separator + "logs" + File.separator;
	
	private static String tempDirectory = System.getProperty("user.home") 	
			+ File.separator + "versasim" + File.separator + "temp" + File.separator;
	
	
	public static void main(String[] args) {
		loadDefaultRules();

		SecurityManager sm = new AgentBehaviourSecurityManager();

		// create versasim directory if it doesn't exist already
		File dir = new File(userDirectory);
		// mkdirs also creates missing parents, and its false result for a directory that already
		// exists is ignored, so repeated starts work.
		dir.mkdirs();
		
		dir = new File(agentsDirectory);
		dir.mkdirs();
		
		dir = new File(simulationsDirectory);
		dir.mkdirs();
		
		dir = new File(imagesDirectory);
		dir.mkdirs();
		
		dir = new File(logsDirectory);
		dir.mkdirs();
		
		// The security manager is installed only after the directory calls, so it is not yet in
		// force while they run.
		System.setSecurityManager(sm);
		
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Nimbus is used only if it is installed; otherwise, or after any of the
					// errors below, the default look and feel stays and startup continues.
					for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
						if ("Nimbus".equals(info.getName())) {
							javax.swing.UIManager.setLookAndFeel(info.getClassName());
							break;
						}
					}
	
				} catch (ClassNotFoundException ex) {
					java.util.logging.Logger.getLogger(MainWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
				} catch (InstantiationException ex) {
					java.util.logging.Logger.getLogger(MainWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
				} catch (IllegalAccessException ex) {
					java.util.logging.Logger.getLogger(MainWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
				} catch (javax.swing.UnsupportedLookAndFeelException ex) {
					java.util.logging.Logger.getLogger(MainWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
				}
				
				// A failure while building the window is logged rather than thrown, and in that
				// case no window is passed to the Scheduler.
				try {
					MainWindow mainWindow = new MainWindow();
					Scheduler.getInstance().setMainWindow(mainWindow);
				} catch (Exception e) {
					java.util.logging.Logger.getLogger(MainWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
				}
			}
		});
	}	
	
	public static String[] getParserRulesContent() {
		return parserRulesContent;
	}
	
	public static void loadDefaultRules() {
		// try-with-resources closes the stream; on a read error the rules fall back to a single
		// empty line.
		try (InputStream rules = Application.class.getResourceAsStream("/resources/parser_rules.txt")) {
			List<String> contentList = IOUtils.readLines(rules);
			parserRulesContent = contentList.toArray(new String[contentList.size()]);
		} catch (IOException e1) {
			parserRulesContent = new String[]{""};	
		}
	}
	
	/**
	 * Returns true after replacing the rules with the file's lines read in the platform charset;
	 * on a read error it restores the built-in rules and returns false, so a failed read never
	 * leaves partial rules.
	 */
	public static boolean loadRulesFromFile(File file) {
		try {
			List<String> contentList = FileUtils.readLines(file, Charset.defaultCharset());
			parserRulesContent = contentList.toArray(new String[contentList.size()]);
			return true;
		} catch (IOException e1) {
			loadDefaultRules();
			return false;
		}
	}
	
	public static String getUserDirectory() {
		return userDirectory;
	}
	
	public static String getAgentsDirectory() {
		return agentsDirectory;
	}
	
	public static String getSimulationsDirectory() {
		return simulationsDirectory;
	}
	
	public static String getImagesDirectory() {
		return imagesDirectory;
	}
	
	public static String getLogsDirectory() {
		return logsDirectory;
	}
	
	public static String getTempDirectory() {
		return tempDirectory;
	}
}
