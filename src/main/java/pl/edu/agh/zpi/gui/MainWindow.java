package pl.edu.agh.zpi.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

import org.apache.commons.io.FileUtils;

import pl.edu.agh.zpi.api.Agent;
import pl.edu.agh.zpi.api.AgentInstance;
import pl.edu.agh.zpi.api.Message;
import pl.edu.agh.zpi.api.Scheduler;
import pl.edu.agh.zpi.api.Simulation;
import pl.edu.agh.zpi.api.SimulationConfig;
import pl.edu.agh.zpi.api.exceptions.AgentInstantiationException;
import pl.edu.agh.zpi.compiler.CompilerException;
import pl.edu.agh.zpi.compiler.DynamicCompiler;
import pl.edu.agh.zpi.parser.Parser;
import pl.edu.agh.zpi.parser.SyntaxErrorException;

/**
 * Main application frame. It keeps its own copy of the scheduler status, and every update method
 * enables or disables controls based on that copy, so the copy must be reassigned after each
 * scheduler call that returns a status.
 */
public class MainWindow extends JFrame {
	
	// Error dialog messages
	private static final String ERROR_MESSAGE_WHILE_UPDATING_AGENTS = "Error while updating agents";
	private static final String IOEXCEPTION_DIALOG_TITLE = "Error";

	/**
	 * Reference to the frame that anonymous listeners use as the parent for dialogs, because
	 * inside them "this" means the listener.
	 */
	private MainWindow thisWindow;
	private VisualizationDialog visualizationDialog;
	
	// simulation is loaded inside Scheduler but we want to check it's state here
	// so we can disable some buttons according to it
	private Scheduler.Status simulationStatus = Scheduler.Status.LOADED;
	
	// array holding information about agent compilation status - [compiled?]
	private Boolean isAgentCompiled[];
	
	// map nmae of the agent (displayed in top-left agents list)
	// to file's name it is stored in
	private Map<String, String> agentNameToFile;

	private JPanel mainPanel;

	private VisualizationPanel panelVisualization;
	
	// table of agents in simulation and corresponding
	// scroll pane
	private final AgentTableModel agentTableModel = new AgentTableModel();
	private final JTable tableAgentsInSimulation = new JTable(agentTableModel);
	private JScrollPane scrollPaneAgentsInSimulation;
	
	// stores which row from the table above is selected
	// if nothing is selected then it's -1
	private int selectedIndexInTable = -1;
	
	// elements required for agent list
	private JList<String> listAvailableAgents;
	private JScrollPane scrollPaneAvailableAgents;

	// elements required for console
	private JTextArea textAreaConsole;
	private JScrollPane scrollPaneConsole;
	
	// text labels located above their respective blocks of elements
	private JLabel labelAvailableAgents;
	private JLabel labelExistingAgents;
	private JLabel labelVisualization;
	private JLabel labelClock;
	private JLabel labelSimulationName;
	
	
	// left-middle block of buttons (the one under agent's list)
	private JButton buttonWake;
	private JButton buttonKill;
	private JButton buttonSend;
	
	private JButton buttonCreateAgent;
	private JButton buttonAddToSimulation;
	private JButton buttonEditAgent;
	private JButton buttonDeleteAgent;
	
	private JButton buttonStart;
	private JButton buttonPause;
	private JButton buttonStop;
	private JButton buttonSettings;
	private JButton buttonExternalVisualization;
	
	private JButton buttonDeleteFromSimulation;
	
	// actual images for the buttons (they have image/text format,
	// though they don't have text)
	private ImageIcon imageWake;
	private ImageIcon imageKill;
	private ImageIcon imageSend;
	
	private ImageIcon imageCreate;
	private ImageIcon imageAdd;
	private ImageIcon imageEdit;
	private ImageIcon imageDelete;
	
	private ImageIcon imageStart;
	private ImageIcon imagePause;
	private ImageIcon imageStop;
	private ImageIcon imageSettings;
	private ImageIcon imageExternalVisualization;
	
	private ImageIcon imageDeleteFromSimulation;
	
	// elements of the menu bar
	private JMenuBar menuBar;
	private JMenu menuFile;
	private JMenu menuTutorial;
	private JMenuItem menuItemTutorial;
	private JMenuItem menuItemNew;
	private JMenuItem menuItemOpen;
	private JMenuItem menuItemSave;
	private JMenuItem menuItemSaveAs;
	private JMenuItem menuItemQuit;
		
	// constructor - makes what is necessary (title, initialization,
	// adding listeners, showing window)
	public MainWindow() {
		// The title starts as "untitled.sim", but every later setTitle call passes only the bare
		// simulation name.
		super("Versa Sim - untitled.sim");
		thisWindow = this;
		// The fields used by the update methods are created here, so initialize() must run before
		// addListeners() and updateButtons().
		initialize();
		addListeners();
		// This runs before isAgentCompiled is filled. It is safe only because nothing is selected
		// in the agent list yet: getSelectedIndex() returns -1, so the array is never read.
		updateButtons();
		// The agent list is filled only after the window is shown. A compile failure here shows
		// its dialog over the visible frame and may then end the process.
		setVisible(true);
		try {
			updateAvailableAgentsList();
		} catch (IOException e) {
			showErrorDialog(IOEXCEPTION_DIALOG_TITLE, ERROR_MESSAGE_WHILE_UPDATING_AGENTS, e);
		}
	}
	
	// initializes/creates/adds visual elements
	private void initialize() {
		
		setResizable(false);
		setSize(1024, 700);
		setLocationRelativeTo(null);
		// closing is handled by closeWindow(), so the user can still cancel it
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		visualizationDialog = new VisualizationDialog(thisWindow);

		// we choose to manually set position and dimensions of every
		// element (for the simplicity of a program) so we don't use
		// any layout manager 
		mainPanel = new JPanel();
		mainPanel.setBorder(null);
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		// With a null layout nothing sizes components automatically. Every component added to
		// mainPanel needs explicit bounds or it will not appear.
		mainPanel.setLayout(null);
		
		// NOTE: menu
		menuBar = new JMenuBar();
		menuFile = new JMenu("File");
		menuFile.setPreferredSize(new Dimension(50, 20));
		menuBar.add(menuFile);
		menuItemNew = new JMenuItem("New simulation");
		menuFile.add(menuItemNew);
		menuItemOpen = new JMenuItem("Open");
		menuFile.add(menuItemOpen);
		menuItemSave = new JMenuItem("Save");
		menuFile.add(menuItemSave);
		menuItemSaveAs = new JMenuItem("Save as ...");
		menuFile.add(menuItemSaveAs);
		menuFile.addSeparator();
		menuItemQuit = new JMenuItem("Quit");
		menuFile.add(menuItemQuit);
		menuTutorial = new JMenu("Tutorial");		
		menuBar.add(menuTutorial);
		menuItemTutorial = new JMenuItem("Deploy example simulation");
		menuTutorial.add(menuItemTutorial);
		setJMenuBar(menuBar);

		// NOTE: labels
		labelExistingAgents = new JLabel("AGENTS IN SIMULATION");
		labelExistingAgents.setHorizontalAlignment(SwingConstants.CENTER);
		labelExistingAgents.setBounds(210, 73, 390, 14);
		mainPanel.add(labelExistingAgents);
		
		labelVisualization = new JLabel("VISUALIZATION (zoom 2x)");
		labelVisualization.setHorizontalAlignment(SwingConstants.CENTER);
		labelVisualization.setBounds(610, 73, 400, 14);
		mainPanel.add(labelVisualization);
		
		labelAvailableAgents = new JLabel("AVAILABLE AGENTS");
		labelAvailableAgents.setHorizontalAlignment(SwingConstants.CENTER);
		labelAvailableAgents.setBounds(10, 73, 190, 14);
		mainPanel.add(labelAvailableAgents);

		// NOTE: top buttons
		imageStart = new ImageIcon(getClass().getResource("/resources/start.png"));
		buttonStart = new JButton(imageStart);
		buttonStart.setToolTipText("Start simulation");
		buttonStart.setBounds(10, 11, 42, 42);
		mainPanel.add(buttonStart);

		imagePause = new ImageIcon(getClass().getResource("/resources/pause.png"));
		buttonPause = new JButton(imagePause);
		buttonPause.setToolTipText("Pause simulation");
		buttonPause.setBounds(60, 11, 42, 42);
		mainPanel.add(buttonPause);

		imageStop = new ImageIcon(getClass().getResource("/resources/stop.png"));
		buttonStop = new JButton(imageStop);
		buttonStop.setToolTipText("Stop (reset) simulation");
		buttonStop.setBounds(110, 11, 42, 42);
		mainPanel.add(buttonStop);
		
		imageSettings = new ImageIcon(getClass().getResource("/resources/settings.png"));
		buttonSettings = new JButton(imageSettings);
		buttonSettings.setToolTipText("Simulation settings");
		buttonSettings.setBounds(160, 11, 42, 42);
		mainPanel.add(buttonSettings);
		
		// NOTE: left-middle buttons
		imageCreate = new ImageIcon(getClass().getResource("/resources/agentCreate.png"));
		buttonCreateAgent = new JButton(imageCreate);
		buttonCreateAgent.setToolTipText("Open new agent in editor");
		buttonCreateAgent.setBounds(10, 400, 42, 42);
		mainPanel.add(buttonCreateAgent);

		imageEdit = new ImageIcon(getClass().getResource("/resources/agentEdit.png"));
		buttonEditAgent = new JButton(imageEdit);
		buttonEditAgent.setToolTipText("Open selected agent in editor");
		buttonEditAgent.setBounds(60, 400, 42, 42);
		mainPanel.add(buttonEditAgent);

		imageDelete = new ImageIcon(getClass().getResource("/resources/agentDelete.png"));
		buttonDeleteAgent = new JButton(imageDelete);
		buttonDeleteAgent.setToolTipText("Completely delete selected agent");
		buttonDeleteAgent.setBounds(110, 400, 42, 42);
		mainPanel.add(buttonDeleteAgent);

		imageAdd = new ImageIcon(getClass().getResource("/resources/agentAdd.png"));
		buttonAddToSimulation = new JButton(imageAdd);
		buttonAddToSimulation.setToolTipText("Add instance(s) of selected agent to simulation");
		buttonAddToSimulation.setBounds(160, 400, 42, 42);
		mainPanel.add(buttonAddToSimulation);

		imageDeleteFromSimulation = new ImageIcon(getClass().getResource("/resources/delete.png"));
		buttonDeleteFromSimulation = new JButton(imageDeleteFromSimulation);
		buttonDeleteFromSimulation.setToolTipText("Delete selected agent from simulation");
		buttonDeleteFromSimulation.setBounds(306, 400, 42, 42);
		mainPanel.add(buttonDeleteFromSimulation);
		
		imageWake = new ImageIcon(getClass().getResource("/resources/wake.png"));
		buttonWake = new JButton(imageWake);
		buttonWake.setToolTipText("Send wake up signal to selected agent");
		buttonWake.setBounds(360, 400, 42, 42);
		mainPanel.add(buttonWake);

		imageKill = new ImageIcon(getClass().getResource("/resources/kill.png"));
		buttonKill = new JButton(imageKill);
		buttonKill.setToolTipText("Send kill signal to selected agent");
		buttonKill.setBounds(412, 400, 42, 42);
		mainPanel.add(buttonKill);
		
		imageSend = new ImageIcon(getClass().getResource("/resources/send.png"));
		buttonSend = new JButton(imageSend);
		buttonSend.setToolTipText("Send message to selected agent");
		buttonSend.setBounds(464, 400, 42, 42);
		mainPanel.add(buttonSend);
		
		imageExternalVisualization = new ImageIcon(getClass().getResource("/resources/showWindow.png"));
		buttonExternalVisualization = new JButton(imageExternalVisualization);
		buttonExternalVisualization.setToolTipText("Toggle external visualization window on/off");
		buttonExternalVisualization.setBounds(789, 400, 42, 42);
		mainPanel.add(buttonExternalVisualization);
		
		// NOTE: table
		tableAgentsInSimulation.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPaneAgentsInSimulation = new JScrollPane(tableAgentsInSimulation);
		scrollPaneAgentsInSimulation.setViewportView(tableAgentsInSimulation);
		scrollPaneAgentsInSimulation.setBounds(210, 89, 390, 300);
		scrollPaneAgentsInSimulation.setBorder(new MatteBorder(1, 1, 1, 1, new Color(0, 0, 0)));
		mainPanel.add(scrollPaneAgentsInSimulation);

		// NOTE: agent list
		listAvailableAgents = new JList<String>();
		listAvailableAgents.setToolTipText("Available agents");
		scrollPaneAvailableAgents = new JScrollPane(listAvailableAgents);
		scrollPaneAvailableAgents.setViewportView(listAvailableAgents);
		scrollPaneAvailableAgents.setBounds(10, 89, 190, 300);
		scrollPaneAvailableAgents.setBorder(new MatteBorder(1, 1, 1, 1, new Color(0, 0, 0)));
		mainPanel.add(scrollPaneAvailableAgents);
		
		// NOTE: visualization
		panelVisualization = new VisualizationPanel(2);
		panelVisualization.setLocation(610, 89);
		mainPanel.add(panelVisualization);

		// NOTE: console
		textAreaConsole = new JTextArea();
		textAreaConsole.setRows(6);
		textAreaConsole.setBackground(Color.darkGray);
		textAreaConsole.setForeground(Color.white);
		textAreaConsole.setLineWrap(true);
		textAreaConsole.setWrapStyleWord(true);
		textAreaConsole.setFont(new Font("Courier New", Font.PLAIN, 14));
		textAreaConsole.setEditable(false);
		// setting autoscroll
		DefaultCaret caret = (DefaultCaret) textAreaConsole.getCaret();
		// ALWAYS_UPDATE makes the caret follow appended text even when the append is not made on
		// the event thread, so the console keeps scrolling to the newest output.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollPaneConsole = new JScrollPane(textAreaConsole);
		scrollPaneConsole.setViewportView(textAreaConsole);
		scrollPaneConsole.setBounds(10, 453, 1000, 217);
		// The BorderLayout constraint is ignored here because mainPanel has a null layout. The
		// setBounds call above is what places the console.
		mainPanel.add(scrollPaneConsole, BorderLayout.CENTER);
		
		// NOTE: clock
		labelClock = new JLabel("00:00:00.000");
		labelClock.setHorizontalAlignment(SwingConstants.TRAILING);
		labelClock.setBounds(820, 11, 190, 42);
		labelClock.setFont(new Font("Serif", Font.PLAIN, 28));
		mainPanel.add(labelClock);
		
		// NOTE: separator (horizontal black bar, below the name
		// of the simulation)
		JSeparator separator = new JSeparator();
		separator.setBounds(0, 64, 1018, 1);
		mainPanel.add(separator);
		
		// NOTE: simulation's name
		labelSimulationName = new JLabel("untitled");
		labelSimulationName.setFont(new Font("Serif", Font.BOLD, 34));
		labelSimulationName.setHorizontalAlignment(SwingConstants.CENTER);
		labelSimulationName.setBounds(250, 11, 468, 42);
		mainPanel.add(labelSimulationName);
	}
	
	// takes all buttons created in initialize() and assigns to 
	// them ActionListener
	private void addListeners() {
		
		// NOTE: some explanation - listeners marked as '{true}' are the ones
		// for which the function triggered is kind of independent from the rest of GUI
		// and which actually have anything to do with it - things such as closing the program,
		// showing tutorial dialog window etc. so they are labeled with {true}
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing (WindowEvent e) {
				closeWindow();
			}
		} /* {true} */ );
		
		// NOTE: buttonWake and buttonKill and buttonSend -----------------------
		
		buttonDeleteFromSimulation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Deletion rebuilds the simulation without the selected instance and loads it into
				// the scheduler again. The button is enabled only while the scheduler is not
				// RUNNING or PAUSED.
				int row = tableAgentsInSimulation.getSelectedRow();
				if (row > -1) {
					Agent a = agentTableModel.getAgent(row);
					if (a != null) {
						// The instance is looked up by the agent's unique id. The wake, kill and
						// send actions below address agents by getId() instead.
						AgentInstance agentInstance = Scheduler.getInstance().getAgentInstance(a.getUniqueId());
						Simulation oldSimulation = Scheduler.getInstance().getSimulation();
						LinkedList<AgentInstance> agentInstances = oldSimulation.getAgentInstances();
						agentInstances.remove(agentInstance);
						oldSimulation.setAgentInstances(agentInstances);
						try {
							// Reloading returns a new status, which replaces the local copy so the
							// buttons match it on their next update.
							simulationStatus = Scheduler.getInstance().loadSimulation(oldSimulation);
						} catch (ClassNotFoundException e) {			
							showClassNotFoundError(e);							
						} catch (AgentInstantiationException e) {
							showAgentInstantiationError(e);							
						}						
					}
				}				
			}			
		});
		
		buttonWake.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				int row = tableAgentsInSimulation.getSelectedRow();
				if (row > -1) {
					Agent a = agentTableModel.getAgent(row);
					if (a != null) {
						Scheduler.getInstance().wakeUp(a.getId());
					}
				}
			}		
		});
		
		buttonKill.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				int row = tableAgentsInSimulation.getSelectedRow();
				if (row > -1) {
					Agent a = agentTableModel.getAgent(row);
					if (a != null) {
						Scheduler.getInstance().kill(a.getId());
					}
				}
			}		
		});
		
		buttonSend.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The dialog opens before the selection is checked. A null result means the dialog
				// was dismissed, and then nothing is sent.
				SendMessageDialog dialog = new SendMessageDialog(thisWindow);
				String messageText = dialog.showDialog();
				if (messageText != null) {
					int row = tableAgentsInSimulation.getSelectedRow();
					if (row > -1) {
						Agent a = agentTableModel.getAgent(row);
						if (a != null) {
							// Messages typed here always carry "GUI" as their sender.
							Scheduler.getInstance().pushMessage(a.getId(), new Message("GUI", messageText));
						}
					}
				}				
			}			
		});
				
		// NOTE: buttonCreateAgent ----------------------------------------------
		buttonCreateAgent.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The editor dialog is expected to block until closed. The list is refreshed
				// afterwards so new or renamed agent files appear.
				new AgentEditorDialog(thisWindow, null);
				try {
					updateAvailableAgentsList();
				} catch (IOException e) {
					showErrorDialog(IOEXCEPTION_DIALOG_TITLE, ERROR_MESSAGE_WHILE_UPDATING_AGENTS, e);
				}
			}			
		});
		
		// NOTE: buttonEditAgent ------------------------------------------------
		buttonEditAgent.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				String agentName = listAvailableAgents.getSelectedValue();
				// The list shows class names, not file names, so the file is found through
				// agentNameToFile. The button is enabled only while a list entry is selected.
				new AgentEditorDialog(thisWindow, Application.getAgentsDirectory() + agentNameToFile.get(agentName));
				try {
					updateAvailableAgentsList();
				} catch (IOException e) {
					showErrorDialog(IOEXCEPTION_DIALOG_TITLE, ERROR_MESSAGE_WHILE_UPDATING_AGENTS, e);
				}
			}
		});
		
		// NOTE: buttonDeleteAgent -------------------------------------------------------
		buttonDeleteAgent.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				String agentName = listAvailableAgents.getSelectedValue();
				int n = JOptionPane.showConfirmDialog(
					thisWindow,
					"Are you sure you want to completely remove '" + agentName + "' from your filesystem?",
					"Confirm",
					JOptionPane.YES_NO_OPTION
				);
				// Closing the dialog returns -1, which skips the deletion.
				if (n == JOptionPane.YES_OPTION) {
					try {
						// File.delete() reports failure through its return value, not an
						// exception. The list is rebuilt afterwards either way.
						new File(Application.getAgentsDirectory() + agentNameToFile.get(agentName)).delete();
						updateAvailableAgentsList();
					} catch (Exception e) {
						showErrorDialog("Error", "Cannot remove selected agent.", e);
					}
				}
			}			
		});
		
		// NOTE: buttonAddToSimulation ------------------------------------------------
		buttonAddToSimulation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				AddAgentDialog dialog = new AddAgentDialog(thisWindow);
				// A null result means the dialog was cancelled. Otherwise the dialog's result is
				// read by position: args[0] is the Integer number of instances, args[1] a Long and
				// args[2] a String, all passed to every new AgentInstance.
				Object[] args = dialog.showDialog();
				if (args != null) {
					Simulation oldSimulation = Scheduler.getInstance().getSimulation();
					LinkedList<AgentInstance> agentInstances = oldSimulation.getAgentInstances();
					// Each instance gets the same class name, taken from the current list
					// selection. If args[0] is 0, nothing is added, but the simulation is still
					// reloaded.
					for (int i = 0; i<(Integer) args[0]; i++) {
						agentInstances.add(new AgentInstance(listAvailableAgents.getSelectedValue(), (Long) args[1], (String) args[2]));
					}
					oldSimulation.setAgentInstances(agentInstances);
					try {
						simulationStatus = Scheduler.getInstance().loadSimulation(oldSimulation);
						updateSimulationButtons();
					} catch (ClassNotFoundException e) {
						showClassNotFoundError(e);						
					} catch (AgentInstantiationException e) {
						showAgentInstantiationError(e);
					}
				}
			}			
		});
			
		// NOTE: buttonStart, buttonPause, buttonStop, buttonSettings
	
		buttonStart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Starting is refused when the table is empty, so the scheduler is never started
				// with no agents.
				if (tableAgentsInSimulation.getModel().getRowCount() > 0) {
					simulationStatus = Scheduler.getInstance().startButtonClicked();
					updateButtons();
				} else {
					JOptionPane.showMessageDialog(thisWindow, "There has to be at least one agent in simulation!");
				}
			}
			
		});
		
		buttonPause.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				simulationStatus = Scheduler.getInstance().pauseButtonClicked();
				updateButtons();
			}
			
		});
		
		buttonStop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				simulationStatus = Scheduler.getInstance().stopButtonClicked();
				updateButtons();
			}
			
		});
		
		buttonSettings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// if simulation hasn't started yet - we can change more parameters
				boolean simulationStarted = Scheduler.getInstance().simulationStarted();
				SimulationConfig oldConfig = Scheduler.getInstance().getSimulation().getConfig();
				SettingsDialog settingsDialog = new SettingsDialog(thisWindow, oldConfig, simulationStarted);
				SimulationConfig newConfig = settingsDialog.showDialog();
				// Whatever the dialog returns is stored as the new config.
				Scheduler.getInstance().getSimulation().setConfig(newConfig);
			}
			
		});
		
		buttonExternalVisualization.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				visualizationDialog.toggleDialog();
			}			
		});
		
		// NOTE: menu
		menuItemNew.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					openNewSimulation();
				} catch (ClassNotFoundException e1) {
					showClassNotFoundError(e1);
				} catch (AgentInstantiationException e1) {
					showAgentInstantiationError(e1);
				}
			}
		});
		
		menuItemOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					openExisitngSimulation();
				} catch (ClassNotFoundException e1) {
					showClassNotFoundError(e1);
				} catch (AgentInstantiationException e1) {
					showAgentInstantiationError(e1);
				}
			}
		});
		
		menuItemSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveCurrentSimulation(false);
			}
		});
		
		menuItemSaveAs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveCurrentSimulation(true);
			}
		});
		
		menuItemQuit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		} /* {true} */ );
		
		menuItemTutorial.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deployExampleSimulation();
			}			
		});
		
		// NOTE: list of available agents -----------------------------------------
		listAvailableAgents.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent listSelectionEvent) {
				// Fires on every selection change, so the Edit, Delete and Add buttons follow the
				// selected entry and its compile state.
				updateAvailableAgentsButtons();
			}
		});
		
		// NOTE: table of agents in simulation -----------------------------------------
		tableAgentsInSimulation.getSelectionModel().addListSelectionListener(new ListSelectionListener() {	
			@Override
			public void valueChanged(ListSelectionEvent event) {
				// in case when table was changed and nothing selected, set 
				// selectedIndexInTable as last selected row (but only if selectedIndexInTable
				// wasn't already set) 
				if((selectedIndexInTable == -1) && (tableAgentsInSimulation.getSelectedRow() > -1)) {
					selectedIndexInTable = tableAgentsInSimulation.getSelectedRow();
				}
				updateAgentsInSimulationButtons();
			}		
		});
	}
	
	// calls all update functions for buttons
	private void updateButtons() {
		updateMenuButtons();
		updateSimulationButtons();
		updateAvailableAgentsButtons();
		updateAgentsInSimulationButtons();
	}
	
	// updates state of menu items
	private void updateMenuButtons() {
		// buttons clickable only when simulation doesn't run
		if ((simulationStatus == Scheduler.Status.LOADED || simulationStatus == Scheduler.Status.RESET)) {
			menuItemNew.setEnabled(true);
			menuItemOpen.setEnabled(true);
			menuItemSave.setEnabled(true);
			menuItemSaveAs.setEnabled(true);
			menuItemTutorial.setEnabled(true);
		} else {
			menuItemNew.setEnabled(false);
			menuItemOpen.setEnabled(false);
			menuItemSave.setEnabled(false);
			menuItemSaveAs.setEnabled(false);
			menuItemTutorial.setEnabled(false);
		}
	}
	
	// updates state of block of Start, Pause, Stop and Settings buttons
	private void updateSimulationButtons() {
		// Status to button mapping. LOADED or RESET allows Start and Settings. RUNNING allows
		// everything except Start. PAUSED allows Start to resume. FINISHED allows only Stop, which
		// resets the run. Any other status leaves the buttons unchanged.
		if ((simulationStatus == Scheduler.Status.LOADED || simulationStatus == Scheduler.Status.RESET)) {
			buttonStart.setEnabled(true);
			buttonPause.setEnabled(false);
			buttonStop.setEnabled(false);
			buttonSettings.setEnabled(true);			
		} else if (simulationStatus == Scheduler.Status.RUNNING) {
			buttonStart.setEnabled(false);
			buttonPause.setEnabled(true);
			buttonStop.setEnabled(true);
			buttonSettings.setEnabled(true);			
		} else if (simulationStatus == Scheduler.Status.PAUSED) {
			buttonStart.setEnabled(true);
			buttonPause.setEnabled(false);
			buttonStop.setEnabled(true);
			buttonSettings.setEnabled(true);			
		} else if (simulationStatus == Scheduler.Status.FINISHED) {
			buttonStart.setEnabled(false);
			buttonPause.setEnabled(false);
			buttonStop.setEnabled(true);
			buttonSettings.setEnabled(false);			
		}
	}
	
	// updates state of block of buttons under list of available agents
	private void updateAvailableAgentsButtons() {
		// Agent files may be changed only while no run is active.
		if ((simulationStatus == Scheduler.Status.LOADED ||simulationStatus == Scheduler.Status.RESET)) {
			// buttons clickable only when simulation doesn't run
			buttonCreateAgent.setEnabled(true);
			buttonEditAgent.setEnabled(listAvailableAgents.getSelectedIndex() > -1);
			buttonDeleteAgent.setEnabled(listAvailableAgents.getSelectedIndex() > -1);			
		} else {
			buttonCreateAgent.setEnabled(false);
			buttonEditAgent.setEnabled(false);
			buttonDeleteAgent.setEnabled(false);			
		}
		// add to simulation is active whenever anything in list is selected and it's compiled
		buttonAddToSimulation.setEnabled(listAvailableAgents.getSelectedIndex() > -1 && isAgentCompiled[listAvailableAgents.getSelectedIndex()]);
	}
	
	// updates state of block of buttons under list of agents existing in simulation
	private void updateAgentsInSimulationButtons() {		
		// Wake, kill and send need live agents, so they are active only while RUNNING or PAUSED.
		// In that state they use the stored selectedIndexInTable rather than the table's current
		// selection.
		if (simulationStatus == Scheduler.Status.RUNNING || simulationStatus == Scheduler.Status.PAUSED) {
			// below three ONLY active when any line is selected, delete button can't be active
			// because it would mean changes simulation while it's running
			buttonDeleteFromSimulation.setEnabled(false);
			buttonKill.setEnabled(selectedIndexInTable > -1);
			buttonWake.setEnabled(selectedIndexInTable > -1);
			buttonSend.setEnabled(selectedIndexInTable > -1);
		} else {
			// Outside a run, Delete follows the table's current selection directly.
			buttonDeleteFromSimulation.setEnabled(tableAgentsInSimulation.getSelectedRow() > -1);
			// we disable communication buttons when simulation didn't start yet or it's finished
			buttonKill.setEnabled(false);
			buttonWake.setEnabled(false);
			buttonSend.setEnabled(false);
		}
	}
	
	// IMPORTANT: method called when agents order in simulation has to be changed
	// SELECTION: the row returned by the table model for the previously selected one gets selected
	// LIST OF PARAMETERS: new agents list
	// RETURN VALUES: none
	private void updateAgentsInSimulationTable(List<Agent> agents) {
		int oldIndex = tableAgentsInSimulation.getSelectedRow();
		int newIndex = agentTableModel.updateAgents(agents, oldIndex);
		if(newIndex > -1) {
			tableAgentsInSimulation.setRowSelectionInterval(newIndex, newIndex);
		}
		// Always overwritten, including with -1. This resets the value that the selection listener
		// only fills while it is -1.
		selectedIndexInTable = newIndex;
	}
	
	// function filling list of available agents and updating their state
	@SuppressWarnings("unchecked")
	private void updateAvailableAgentsList() throws IOException {
		// The map and both lists are rebuilt from scratch on each call, so removed files
		// disappear. If two files produce the same class name, the later file wins in the map, but
		// both appear in the list.
		agentNameToFile = new HashMap<String, String>();
		File directory = new File(Application.getAgentsDirectory());
		// listFiles() returns null when the directory does not exist or cannot be read, and the
		// loop below uses files.length directly.
		File[] files = directory.listFiles();
		
		List<String> agents = new LinkedList<String>();
		List<Boolean> agentCompiled = new LinkedList<Boolean>();
		
		for(int j = 0; j < files.length; j++){
			File path = files[j];
			// Only files ending in ".agt" are listed. Others in the directory are skipped without
			// notice.
			if (path.getName().endsWith(".agt")) {
				// we prepare string by correcting line breaks (to Unix version)
				// and by extracting class name
				String s = FileUtils.readFileToString(path, Charset.defaultCharset());
				// Windows line endings are converted to "\n" before parsing, so the parser sees
				// the same line breaks on every platform.
				s = s.replaceAll("\r\n", "\n");
				// If parsing fails or no class header is found, the agent is listed under its file
				// name, extension included.
				String className = path.getName();
				try {
					// we parse the thing (possible parse error)
					Parser parser = new Parser();
					parser.loadRules(Application.getParserRulesContent());
					String javaCode = parser.parse(s);
					// The generated code is expected to contain a header such as "public class
					// Farmer extends Agent". Splitting that match on spaces gives ["public",
					// "class", "Farmer", ...], so index 2 is "Farmer".
					Pattern pattern = Pattern.compile("public class \\w+ extends Agent");
					Matcher matcher = pattern.matcher(javaCode);
					// we change the class name (if possible)
					if(matcher.find()){
						className = matcher.group().split(" ")[2];
					}
					// we compile (possible compile error)
					DynamicCompiler.compile(className, javaCode);
					// All three branches add to agents, agentNameToFile and agentCompiled
					// together. This keeps the list index and isAgentCompiled aligned.
					agents.add(className);
					agentNameToFile.put(className, path.getName());
					agentCompiled.add(new Boolean(true));
				} catch (SyntaxErrorException e) {
					agents.add(className);
					agentNameToFile.put(className, path.getName());
					agentCompiled.add(new Boolean(false));
				} catch (CompilerException e){
					agents.add(className);
					agentNameToFile.put(className, path.getName());
					agentCompiled.add(new Boolean(false));
				} catch (Exception e) {
					// any other failure means compilation is not available at all
					showErrorDialog("Agent compilation failed",
							"Agent compilation was not possible. This is probably because the application\nwas started using JRE. JDK is REQUIRED for this application to run properly. VersaSim will now terminate.",
							e);
					// Any other exception ends the whole process, even partway through the
					// directory.
					System.exit(1);
				}
			}
		}
		// we automatically update state of list
		isAgentCompiled = agentCompiled.toArray(new Boolean[0]);
		listAvailableAgents.setListData(agents.toArray(new String[0]));
		// Green marks a compiled agent and red one that failed to parse or compile. The renderer
		// reads the field, not a captured copy, so it always uses the latest array.
		listAvailableAgents.setCellRenderer(new DefaultListCellRenderer() {	
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (isAgentCompiled[index]) {
					c.setBackground(new Color(180, 255, 180));
				} else {
					c.setBackground(new Color(255, 180, 180));
				}
				return c;
            }
        });
	}
	
	// updates entire GUI (main window and visualization dialog)
	public void updateSimulationState(GuiUpdate update, String consoleOutput) {	
		
		if (update.simulationStatus == Scheduler.Status.FINISHED) {
			simulationStatus = update.simulationStatus;
			updateButtons();
		}
		
		labelClock.setText(update.simulationTime);
		
		updateAgentsInSimulationTable(update.agents);
		
		panelVisualization.updateVisualMarkers(update.visualMarkers);
		visualizationDialog.getVisualizationPanel().updateVisualMarkers(update.visualMarkers);
		
		// The console is cleared before appending, so with resetConsole the new output replaces
		// the old text.
		if (update.resetConsole) {
			textAreaConsole.setText("");
		}
		textAreaConsole.append(consoleOutput);
		// The caret is moved to the end only when the console lacks focus, so a user selecting
		// text there is not scrolled away.
		if (!textAreaConsole.hasFocus()) {
			textAreaConsole.setCaretPosition(textAreaConsole.getDocument().getLength());
		}
	}
	
	private void showErrorDialog(String title, String message, Exception exception) {
		// The exception's message is shown on a second line, after the given message.
		JOptionPane.showMessageDialog(this, message + "\n" + exception.getMessage(), title, JOptionPane.ERROR_MESSAGE);
	}
	
	// LABELED: {menu}, {listener}
	// OPEN NEW SIMULATION
	private void openNewSimulation() throws ClassNotFoundException, AgentInstantiationException{
		Simulation simulation = Scheduler.getInstance().getSimulation();
		if (simulation.isSaved()) {
			newSimulation();
		} else {
			// The three-option dialog also returns CANCEL_OPTION or CLOSED_OPTION. Neither is
			// handled, so the current simulation stays open.
			int s = JOptionPane.showConfirmDialog(this, "Do You want to save current simulation?");
			// for YES we save simulation
			if (s == JOptionPane.YES_OPTION) {
				// A null file name is passed to saveToFile. A failed save shows a dialog and keeps
				// the current simulation open.
				if (saveSimulation(simulation, null))
					newSimulation();			
			// for NO discard current simulation - just continue
			} else if (s == JOptionPane.NO_OPTION) {
				newSimulation();
			}
		}
	}
	
	// LABELED: {menu}, {listener}
	// OPEN EXISTING SIMULATION
	public void openExisitngSimulation() throws ClassNotFoundException, AgentInstantiationException {
		Simulation simulation = Scheduler.getInstance().getSimulation();
		if (simulation.isSaved()) {
			loadSimulation();
		} else {
			int s = JOptionPane.showConfirmDialog(this, "Do You want to save current simulation?");
			// for YES we save simulation
			if (s == JOptionPane.YES_OPTION) {
				// As in openNewSimulation, a failed save keeps the current simulation open.
				if (saveSimulation(simulation, null))
					loadSimulation();
			// for NO discard current simulation - just continue
			} else if (s == JOptionPane.NO_OPTION) {
				loadSimulation();
			}
		}
	}
	
	// LABELED: {menu}, {listener}
	// SAVE CURRENT SIMULATION
	// saveAs = true, we want to set other file name
	private void saveCurrentSimulation(boolean saveAs) {
		Simulation simulation = Scheduler.getInstance().getSimulation();
		if (saveAs) {
			String s = null;
			JFileChooser chooser = new JFileChooser(Application.getSimulationsDirectory());
			FileNameExtensionFilter filter = new FileNameExtensionFilter( "Simulation", "sim");
			chooser.setFileFilter(filter);
			int returnVal = chooser.showSaveDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// file name (with extension)
				s = chooser.getSelectedFile().getName();
			}
			if (s != null) {
				// delete extension
				String newName = s;
				// Only a ".sim" at the end is cut. For example, "farm.sim" becomes "farm", and
				// "a.sim.bak" stays "a.sim.bak".
				int pos = newName.lastIndexOf(".sim");
				if (pos > -1 && pos == newName.length() - 4) {
					newName = s.substring(0, pos);
				}
				simulation.setName(newName);
				labelSimulationName.setText(newName);
				setTitle(newName);
				saveSimulation(simulation, s);
			}
		} else {
			// Plain Save targets "<simulations dir><name>.sim". Any existing file is deleted
			// before writing, and both branches then save the same way.
			File f = new File(Application.getSimulationsDirectory() + simulation.getName() + ".sim");
			boolean exist = f.exists();
			if (exist) {
				f.delete();
				saveSimulation(simulation, null);
			} else {
				saveSimulation(simulation, null);
			}
		}
	}
	
	// LABELED: listener {true}
	// CLOSE WINDOW
	private void closeWindow() {
		Simulation simulation = Scheduler.getInstance().getSimulation();
		if (simulation.isSaved()) {
			System.exit(0);
		} else {
			int s = JOptionPane.showConfirmDialog(this, "Do You want to save current simulation?");
			// for YES we save simulation
			if (s == JOptionPane.YES_OPTION) {
				// On YES the run is stopped and the buttons updated before saving, then the
				// process exits once the save succeeds; a failed save keeps the
				// window open, as do Cancel and closing the dialog.
				simulationStatus = Scheduler.getInstance().stopButtonClicked();
				updateButtons();
				if (saveSimulation(simulation, null))
					System.exit(0);
			// for NO discard current simulation - just continue
			} else if (s == JOptionPane.NO_OPTION) {
				System.exit(0);
			}
		}
	}
	
	// NEWSIMULATION
	private void newSimulation() throws ClassNotFoundException, AgentInstantiationException {
		Simulation sim = new Simulation("untitled");
		labelSimulationName.setText(sim.getName());
		setTitle(sim.getName());
		// Loading the empty simulation replaces the scheduler's simulation; the status returned
		// replaces the local one.
		simulationStatus = Scheduler.getInstance().loadSimulation(sim);
	}
	
	// LOAD SIMULATION FROM FILE
	private void loadSimulation() throws ClassNotFoundException, AgentInstantiationException {
		String s = null;
		JFileChooser chooser = new JFileChooser(Application.getSimulationsDirectory());
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Simulation", "sim");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Only the file name is kept and is resolved against the simulations directory. A file
			// picked elsewhere is read from that directory instead.
			s = chooser.getSelectedFile().getName();
		}
		if (s != null) {
           // we try to interpret content of file as Simulation object
			try {
				Simulation loaded = Simulation.readFromFile(Application.getSimulationsDirectory() + s);
				simulationStatus = Scheduler.getInstance().loadSimulation(loaded);
				labelSimulationName.setText(loaded.getName());
				setTitle(loaded.getName());
			} catch (Exception e) {
				showErrorDialog(IOEXCEPTION_DIALOG_TITLE, "Unable to load the simulation from file", e);
			}
		}
	}
	
	// returns whether the simulation was saved; a failure is shown in a dialog
	private boolean saveSimulation(Simulation simulation, String filename) {
		try {
			simulation.saveToFile(filename);
			return true;
		} catch (Exception e) {
			showErrorDialog(IOEXCEPTION_DIALOG_TITLE, "Unable to save the file", e);
			return false;
		}
	}
	
	private void showClassNotFoundError(Exception e){
		// The exception message is shown twice, as the message and again on the line appended by
		// showErrorDialog.
		showErrorDialog(IOEXCEPTION_DIALOG_TITLE, e.getMessage(), e);
	}
	private void showAgentInstantiationError(Exception e){
		showErrorDialog(IOEXCEPTION_DIALOG_TITLE, e.getMessage(), e);
	}
	
	// deploys example simulation
	// WHAT IT DOES: it takes the simulation, its agents etc from /resources/example
	// and places them in run path - rewriting anything that may have existed there
	private void deployExampleSimulation(){
		try {
			// copyResourceToFile swallows its own errors, so a missing resource is skipped and the
			// remaining copies still run. Existing files at the targets are replaced.
			copyResourceToFile("/resources/example/agents/Wilk.agt", Application.getAgentsDirectory() + "Wilk.agt");	
			copyResourceToFile("/resources/example/agents/Rolnik.agt", Application.getAgentsDirectory() + "Rolnik.agt");
			copyResourceToFile("/resources/example/agents/Krolik.agt", Application.getAgentsDirectory() + "Krolik.agt");
			copyResourceToFile("/resources/example/agents/GlupiKrolik.agt", Application.getAgentsDirectory() + "GlupiKrolik.agt");
			copyResourceToFile("/resources/example/simulations/Rolnik, wilk i kroliki.sim", Application.getSimulationsDirectory() + "Rolnik, wilk i kroliki.sim");
			// we first create folder for pictures and then copy each picture
			new File(Application.getImagesDirectory() + "RWiK_obrazki").mkdir();
			String imagePath = Application.getImagesDirectory() + "RWiK_obrazki" + File.separator;
			copyResourceToFile("/resources/example/images/RWiK_obrazki/farmer_samoboj.png", imagePath + "farmer_samoboj.png");	
			copyResourceToFile("/resources/example/images/RWiK_obrazki/farmer.png", imagePath + "farmer.png");
			copyResourceToFile("/resources/example/images/RWiK_obrazki/krolik.png", imagePath + "krolik.png");
			copyResourceToFile("/resources/example/images/RWiK_obrazki/rip_k.png", imagePath + "rip_k.png");
			copyResourceToFile("/resources/example/images/RWiK_obrazki/rip_w.png", imagePath + "rip_w.png");
			copyResourceToFile("/resources/example/images/RWiK_obrazki/rip_r.png", imagePath + "rip_r.png");
			copyResourceToFile("/resources/example/images/RWiK_obrazki/wilk_jedzenie.png", imagePath + "wilk_jedzenie.png");
			copyResourceToFile("/resources/example/images/RWiK_obrazki/wilk_sen.png", imagePath + "wilk_sen.png");
			// we have to update list of agents
			updateAvailableAgentsList();
			// and open example simulation
			Simulation loaded = Simulation.readFromFile(Application.getSimulationsDirectory() + "Rolnik, wilk i kroliki.sim");
			labelSimulationName.setText(loaded.getName());
			setTitle(loaded.getName());
			try {
				// The label and title are already set to the loaded name before this load is
				// attempted, even when it fails.
				simulationStatus = Scheduler.getInstance().loadSimulation(loaded);
			} catch (ClassNotFoundException e) {			
				showClassNotFoundError(e);							
			} catch (AgentInstantiationException e) {
				showAgentInstantiationError(e);							
			}
		} catch (IOException e1){
			showErrorDialog(IOEXCEPTION_DIALOG_TITLE, "Unable to deploy the example simulation", e1);
		}
	}
	
	/**
	 * Returns true when the copy succeeded and false on any exception, including a resource that
	 * is not found. The callers ignore the result.
	 */
	private boolean copyResourceToFile(String resource, String filepath){
		try {
			// The absolute resource path is resolved through Application's class loader.
			FileUtils.copyInputStreamToFile(Application.class.getResourceAsStream(resource), new File(filepath));
			return true;
		} catch (Exception e1){
			return false;
		}
	}
}
