/*
 * A modal Swing dialog with three tabs (rules list, meta-language agent editor and read-only Java
 * preview) that edits a Parser's substitution rules and an agent's source, saves and loads both to
 * files, and turns the agent into Java through the Parser and DynamicCompiler. The constructor
 * builds the widgets in initialize before it creates the parser. Add, edit and delete each change
 * the list model and the parser at the same index, so list position and parser rule index must
 * stay aligned. Any edit in the agent editor clears isAgentCodeSaved, and saving or loading sets
 * it again. Compile, close, load and new-agent all check that flag, and selecting the preview tab
 * (index 2) runs a compile.
 */
package pl.edu.agh.zpi.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import pl.edu.agh.zpi.compiler.CompilerException;
import pl.edu.agh.zpi.compiler.DynamicCompiler;
import pl.edu.agh.zpi.parser.Parser;
import pl.edu.agh.zpi.parser.SyntaxErrorException;

/**
 * Dialog for editing agent code and parser rules.
 */
public class AgentEditorDialog extends JDialog {
    private JPanel contentPane;
    private JDialog jdialog;

    /**
     * Created in the constructor only after initialize returns, so every listener that uses it
     * relies on the user acting after construction.
     */
    private Parser parser;
    private String currentAgentName;
    /**
     * Starts true, is set false by any document change in the agent editor, and is set true again
     * only after a successful save or load.
     */
    private boolean isAgentCodeSaved = true;

    private JEditorPane agentCodeEditor;
    private JEditorPane javaCodeViewer;

    private JButton compileButton;

    private JButton addRuleButton;
    private JButton editRuleButton;
    private JButton deleteRuleButton;

    private JButton saveAgentCodeButton;
    private JButton loadAgentCodeButton;

    private JButton saveRulesButton;
    private JButton loadRulesButton;

    private JButton addNewAgentButton;
    
    private JTabbedPane tabs;

    private DefaultListModel<String> rulesList;
    private JList<String> rulesListContainer;

    /**
     * Index of the "Agent Editor" tab: tabs are added as Rules (0), Agent Editor (1) and Java Code
     * Preview (2).
     */
    private final int START_TAB_INDEX = 1;
    /**
     * Skeleton with init, handlecrash and finish blocks, used for a dialog opened without a path
     * and by the new-agent button.
     */
    private final String newAgentTemplate = "agent Untitled\n\tinit\n\tend_init\n\n\thandlecrash\n\tend_handlecrash\n\n\tfinish\n\tend_finish\n\nend_agent";

    /**
     * Exposes the live model behind the rules list, so changes made through it show in the list at
     * once.
     */
    public DefaultListModel<String> getRulesList() {
        return rulesList;
    }

    /**
     * Parses the editor text into Java, compiles it if a class declaration is found, shows the
     * result or error in the preview and selects the preview tab; unsaved code is saved first.
     */
    public void onClickCompileButton() {
        String codeInMetaLanguage = agentCodeEditor.getText();
        String javaCode;
        // A null editor text puts a message in the preview instead of parsing.
        if (codeInMetaLanguage == null) {
            javaCode = "Agent code is empty.";
        }
        else {
            // Only saved code is parsed; otherwise the save dialog runs and, on approval, this
            // method calls itself with the flag now true.
            if (isAgentCodeSaved) {
                try {
                    // A SyntaxErrorException from here replaces the whole preview with the error
                    // text, so no Java is shown.
                    javaCode = parser.parse(codeInMetaLanguage);
                    try {
                        // the generated class name is the third word of its declaration
                        Pattern pattern = Pattern.compile("public class \\w+ extends Agent");
                        Matcher matcher = pattern.matcher(javaCode);
                        // With no matching declaration nothing is compiled, but the generated Java
                        // still appears in the preview.
                        if (matcher.find()) {
                            // For example the match "public class Walker extends Agent" splits on
                            // spaces into public, class, Walker, ..., and index 2 gives "Walker".
                            String className = matcher.group().split(" ")[2];
                            DynamicCompiler.compile(className, javaCode);
                        }
                    }
                    catch (CompilerException e) {
                        // The compiler error goes above the generated source so both stay visible
                        // in the preview.
                        javaCode = e.toString() + "\n\n" + javaCode;
                    }
                }
                catch (SyntaxErrorException e) {
                    javaCode = e.toString();
                }
            }
            else {
            	// code has to be saved before it is compiled
            	int result = saveAgentCodeToFile();

                if (result == JFileChooser.APPROVE_OPTION) {
                    // The nested call parses, fills the preview and selects tab 2 itself.
                    onClickCompileButton();
                }
                else {
                    // On cancel the old preview stays as it is, and the tab is not switched, so its
                    // change listener does not ask again.
                    return;
                }
                // Null stops this outer call from overwriting the preview that the nested call
                // already wrote.
                javaCode = null;
            }
        }
        if (javaCode != null) {
            javaCodeViewer.setText(javaCode);
        }
        // If tab 2 is not yet selected this fires the tab change listener, which calls this method
        // again; that call re-selects tab 2, which is already selected, so no further event fires
        // and the chain ends.
        tabs.setSelectedIndex(2);
    }

    /**
     * Appends a typed rule to the end of both the list and the parser, keeping their indices
     * equal.
     */
    private void showNewRuleDialog() {
        Object[] possibilities = null;
        String s = (String)JOptionPane.showInputDialog(this,
                                                        "Write new rule:",
                                                        "New Rule",
                                                        JOptionPane.PLAIN_MESSAGE,
                                                        null,
                                                        possibilities,
                                                        "pattern ; substitute in java");
        // Cancelling gives null. An empty entry or one without the ';' separator between pattern
        // and Java substitute is dropped without a message.
        if ((s != null) && (s.length() > 0) && (s.contains(";"))) {
            rulesList.addElement(s);
            parser.addRule(s);
        }
    }

    /**
     * Replaces the selected rule with edited text in both the list and the parser; with no
     * selection (index -1) nothing happens.
     */
    private void showEditRuleDialog() {
        int index;
        if ((index = rulesListContainer.getSelectedIndex()) != -1) {
            Object[] possibilities = null;
            String currentRule = rulesList.getElementAt(index);
            String s = (String)JOptionPane.showInputDialog(
                    this,
                    "Edit following rule:",
                    "Rule Editing",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    possibilities,
                    currentRule);
            // Cancel (null) and unchanged text leave both the list and the parser untouched.
            if ((s != null) && !s.equals(currentRule)) {
                // Removing and then inserting at the same index swaps the entry in place, matching
                // parser.changeRule at that index.
                rulesList.remove(index);
                rulesList.insertElementAt(s, index);
                parser.changeRule(index, s);
            }
        }
    }

    /**
     * Deletes the selected rule from both stores after a Yes; No or closing the prompt keeps it.
     */
    private void showDeleteRuleDialog() {
        int index;
        if ((index = rulesListContainer.getSelectedIndex()) != -1) {
            int n = JOptionPane.showConfirmDialog(
                    this,
                    "Do you want to delete following rule:\n" + rulesListContainer.getSelectedValue(),
                    "Delete",
                    JOptionPane.YES_NO_OPTION);
            if (n == JOptionPane.YES_OPTION) {
                rulesList.remove(index);
                parser.removeRule(index);
            }
        }
    }
    /**
     * Returns JFileChooser's code: APPROVE_OPTION after a write, or the chooser's cancel/error
     * value. It returns CANCEL_OPTION when the user answers No to the overwrite prompt. Callers
     * treat only APPROVE_OPTION as saved.
     */
    private int saveAgentCodeToFile() {
		String metaCode = agentCodeEditor.getText();
    	JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File(Application.getAgentsDirectory()));
    	FileNameExtensionFilter filter = new FileNameExtensionFilter( "Agent Files", "agt" );
        fc.setFileFilter(filter);
        int returnVal = fc.showSaveDialog(this);
        // Only an approved chooser writes anything; other chooser results are returned as they
        // are.
        switch (returnVal) {
		case JFileChooser.APPROVE_OPTION:
			File file = fc.getSelectedFile();
			String absolutePath = file.getAbsolutePath();
			// The name is cut at its first dot and ".agt" is added in the chosen folder:
			// "walker.v2.txt" becomes "walker.agt", and plain "walker" also becomes "walker.agt".
			String[] splittedName = file.getName().split("\\.", 2);
			absolutePath = new File(file.getAbsoluteFile().getParentFile(), splittedName[0]).getPath();
			absolutePath += ".agt";
			// The overwrite check uses the built .agt path, not the exact name typed in the
			// chooser.
			if (new File(absolutePath).exists()) {
				int result = JOptionPane.showConfirmDialog(this, "Are you sure you want to overwrite this file?", "Overwrite file", JOptionPane.YES_NO_OPTION);
				// closing the prompt goes on to overwrite
				if (result == JOptionPane.NO_OPTION) {
					return JFileChooser.CANCEL_OPTION;
				}
			}
			// No exception is caught here, so the flag and title below change only if this call
			// returns normally.
			parser.writeCodeToFile(absolutePath, metaCode);
			
			String fileName = file.getName();
			String[] splt = fileName.split("\\.", 2);
			// The agent name is the part before the first dot, the same base name used for the
			// file written.
			currentAgentName = splt[0];
			isAgentCodeSaved = true;
			setTitle("Agent Editor: " + currentAgentName);
			break;

		}
        return returnVal;
    }


    /**
     * Lets the user pick an agent file, starting in the agents directory with an .agt filter, and
     * loads it into the editor.
     */
    private void loadAgentCodeFromFile() {
    	JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File(Application.getAgentsDirectory()));
    	FileNameExtensionFilter filter = new FileNameExtensionFilter( "Agent Files", "agt" );
        fc.setFileFilter(filter);
        int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION){
			File file = fc.getSelectedFile();
			try {
				// On FileNotFoundException only an error message is shown; the editor text, name
				// and flag stay as they were.
				String agentCode = parser.loadCodeFromFile(file.getPath());
				// setText fires the document listener and clears the flag, so the flag must be set
				// true after this line, not before.
				agentCodeEditor.setText(agentCode);
				// Splitting on every dot and taking element 0 gives the text before the first dot,
				// e.g. "walker.agt" gives "walker".
				String[] splittedName = file.getName().split("\\.");
				currentAgentName = splittedName[0];
				isAgentCodeSaved = true;
				setTitle("Agent Editor: " + currentAgentName);
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(this, "Unable to load the agent from file\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
    }
    
    /**
     * The same load without a chooser, for a path given by the caller; the constructor uses it
     * when a path is passed in.
     */
    private void loadAgentCodeFromFile(String path) {
			File file = new File(path);
			try {
				String agentCode = parser.loadCodeFromFile(file.getPath());
				agentCodeEditor.setText(agentCode);
				String[] splittedName = file.getName().split("\\.");
				currentAgentName = splittedName[0];
				isAgentCodeSaved = true;
				setTitle("Agent Editor: " + currentAgentName);
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(this, "Unable to load the agent from file\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
    }
    
    /**
     * Writes every rule to a file picked in a chooser, with no starting folder or filter. It
     * returns -1 for an empty list or a declined overwrite, and 0 otherwise, including when the
     * chooser is cancelled.
     */
    public int saveRulesToFile() {
    	String rules = "";
    	// Each rule ends with a newline, so rules "a;b" and "c;d" give "a;b\nc;d\n".
    	for ( int i = 0; i < rulesList.size(); i++) {
    		rules += rulesList.get(i) + "\n";
    	}

    	// An empty list gives an empty string, which leads to the warning branch.
    	if (rules != null && !rules.equals("")) {
	    	JFileChooser fc = new JFileChooser();
	        int returnVal = fc.showSaveDialog(this);
	        if (returnVal == JFileChooser.APPROVE_OPTION) {
	        	File file = fc.getSelectedFile();
	        	if (file.exists()) {
	        		int result = JOptionPane.showConfirmDialog(this, "Are you sure you want to overwrite this file?", "Overwrite?", JOptionPane.YES_NO_OPTION);
	        		if (result == JOptionPane.NO_OPTION) {
	        			// Closing the overwrite prompt is not NO_OPTION, so it goes on to write
	        			// the file.
	        			return -1;
	        		}        		
	        	}
	        	parser.writeCodeToFile(file.getPath(), rules);
	        }
	        // Reached both after a write and after the chooser is cancelled, so 0 alone does not
	        // show that a file was written.
	        return 0;
    	}
    	else {
    		JOptionPane.showMessageDialog(this, "There are no rules!", "Warning", JOptionPane.WARNING_MESSAGE);
    		return -1;
    	}
    }
    
    /**
     * The same as the chooser version, but writes to the given path; it returns 0 only after a
     * write and -1 for an empty list or a declined overwrite.
     */
    public int saveRulesToFile(String path) {
    	String rules = "";
    	for ( int i = 0; i < rulesList.size(); i++) {
    		rules += rulesList.get(i) + "\n";
    	}

    	if (rules != null && !rules.equals("")) {
	        // the file is the one at the path given, not one picked in a chooser
	        File file = new File(path);
	        	if (file.exists()) {
	        		int result = JOptionPane.showConfirmDialog(this, "Are you sure you want to overwrite this file?", "Overwrite?", JOptionPane.YES_NO_OPTION);
	        		if (result == JOptionPane.NO_OPTION) {
	        			return -1;
	        		}        		
	        	}
	        	parser.writeCodeToFile(file.getPath(), rules);
	        return 0;
    	}
    	else {
    		JOptionPane.showMessageDialog(this, "There are no rules!", "Warning", JOptionPane.WARNING_MESSAGE);
    		return -1;
    	}
    }
          
    /**
     * Replaces all rules with the content read from a chosen file; cancelling the chooser leaves
     * the rules unchanged.
     */
    public void loadRulesFromFile() {
	    JFileChooser fc = new JFileChooser();
	    int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION){
		    File file = fc.getSelectedFile();
		    // Both stores are emptied before reading, so after a failed read none of the old rules
		    // remain in either.
		    parser.removeAllRules();
		    rulesList.removeAllElements();
		    // A false result means reading failed.
		    if (!Application.loadRulesFromFile(file)) {
		    	JOptionPane.showMessageDialog(this, "There was an error reading rules from file. Default rules will be loaded.");
		    }
		    // The parser is rebuilt from the content Application now holds, whether or not the
		    // read succeeded, with this dialog passed along.
		    parser.loadRules(Application.getParserRulesContent(), this);
        }
    }
           
	/**
	 * Create this dialog.
	 */
	public AgentEditorDialog(MainWindow mainwindow, String path) {
		// Modal dialog owned by the main window; a null path opens the template instead of a file.
		super(mainwindow, "Agent Editor", true);
		
		// The widgets must exist before the parser is loaded. initialize ends on tab 1, so the
		// preview listener does not compile while the parser is still null.
		initialize(path);
		parser = new Parser();
		parser.loadRules(Application.getParserRulesContent(), this);

		// Loading a file sets the flag true. The template's setText leaves it false, so a new
		// agent counts as unsaved.
		if (path != null){
			loadAgentCodeFromFile(path);
		}
		else {
			agentCodeEditor.setText(newAgentTemplate);
		}
		
		// Because the dialog is modal, this call blocks and the constructor returns only after the
		// dialog is disposed.
		setVisible(true);
	}
	
	/**
	 * Initialize all graphics.
	 */
	private void initialize(String path) {
		String title = "Agent Editor: ";
		setResizable(false);
				
		// The title shows the full path at first; save and load later replace it with the file's
		// base name.
		title += (path == null ? "new Agent" : path);
			 	
		jdialog = this;	
		// The window is not closed by default, so the closing handler below decides whether and
		// when to dispose it.
		jdialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setTitle(title);
		setBounds(100, 50, 860, 700);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            	if (isAgentCodeSaved == false) {
	            	int n = JOptionPane.showConfirmDialog(
		    			e.getWindow(),
		    		    "Current agent file has unsaved changes. Do you want to save it?",
		    		    "Unsaved changes",
		    		    JOptionPane.YES_NO_CANCEL_OPTION);
	                switch (n) {
					case JOptionPane.YES_OPTION: 
						// a save that is cancelled keeps the dialog open
						if (saveAgentCodeToFile() != JFileChooser.APPROVE_OPTION)
							return;
						break;
					case JOptionPane.NO_OPTION:	
						/* do nothing */
						break;
					// Covers Cancel and closing the prompt; both keep the dialog open with its
					// unsaved code.
					default:
						return;
					}
					jdialog.dispose();
	            }	                
                else {
                	jdialog.dispose();
                }
            	
            }
       });
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		contentPane.add(tabbedPane, BorderLayout.CENTER);
		tabs = tabbedPane;
		
		JPanel rulesPanel = new JPanel();
		tabbedPane.addTab("Rules", null, rulesPanel, null);
		// Null layout: every component is placed with setBounds, which is why the dialog is not
		// resizable.
		rulesPanel.setLayout(null);
		
		JButton addButton = new JButton("");
		addButton.setToolTipText("Add new rule");
		addButton.setIcon(new ImageIcon(getClass().getResource("/resources/add.png")));
		addRuleButton = addButton;
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if (source == addRuleButton) {
					showNewRuleDialog();
				}
			}
		});
		addButton.setBounds(12, 12, 42, 42);
		rulesPanel.add(addButton);
		
		JButton editButton = new JButton("");
		editButton.setIcon(new ImageIcon(getClass().getResource("/resources/edit.png")));
		editButton.setToolTipText("Edit selected rule");
		editRuleButton = editButton;
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if (source == editRuleButton) {
					showEditRuleDialog();
				}
			}
		});
		editButton.setBounds(12, 66, 42, 42);
		rulesPanel.add(editButton);
		
		JButton deleteButton = new JButton("");
		deleteButton.setIcon(new ImageIcon(getClass().getResource("/resources/delete.png")));
		deleteButton.setToolTipText("Delete selected rule");
		deleteRuleButton = deleteButton;
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if (source == deleteRuleButton) {
					showDeleteRuleDialog();
				}
			}
		});
		deleteButton.setBounds(12, 120, 42, 42);
		rulesPanel.add(deleteButton);

        JButton saveRulesBtn = new JButton("");
        saveRulesBtn.setIcon(new ImageIcon(getClass().getResource("/resources/save.png")));
        saveRulesBtn.setToolTipText("Save rules to file");
        saveRulesButton = saveRulesBtn;
        saveRulesBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == saveRulesButton) {
                    saveRulesToFile();
                }
            }
        });
        saveRulesBtn.setBounds(12, 195, 42, 42);
        rulesPanel.add(saveRulesBtn);

        JSeparator rulesSeparator = new JSeparator();
        rulesSeparator.setBounds(12, 174, 42, 9);
        rulesPanel.add(rulesSeparator);

        JButton loadRulesBtn = new JButton("");
        loadRulesBtn.setIcon(new ImageIcon(getClass().getResource("/resources/load.png")));
        loadRulesBtn.setToolTipText("Load rules from file");
        loadRulesButton = loadRulesBtn;
        loadRulesBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == loadRulesButton) {
                    loadRulesFromFile();
                }
            }
        });
        loadRulesBtn.setBounds(12, 249, 42, 42);
        rulesPanel.add(loadRulesBtn);

        DefaultListModel<String> listModel = new DefaultListModel<String>();
		rulesList = listModel;
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(66, 12, 759, 614);
		rulesPanel.add(scrollPane);

		JList<String> rulesView = new JList<String>(listModel);
		rulesView.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {

			}
		});

		scrollPane.setViewportView(rulesView);
		rulesListContainer = rulesView;
		// Single selection makes getSelectedIndex name the one rule that edit and delete act on.
		rulesView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rulesView.setFont(new Font("Courier New", Font.PLAIN, 12));
	        
	    JPanel agentPanel = new JPanel();
		tabbedPane.addTab("Agent Editor", null, agentPanel, null);
		agentPanel.setLayout(null);

        JButton compileBtn = new JButton("");
        compileBtn.setIcon(new ImageIcon(getClass().getResource("/resources/compile.png")));
        compileBtn.setToolTipText("Compile current metalanguage code");
        compileButton = compileBtn;
        compileBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                if (source == compileButton) {
                    onClickCompileButton();
                }
            }
        });
        compileBtn.setBounds(12, 12, 42, 42);
        agentPanel.add(compileBtn);

        JSeparator agentSeparator = new JSeparator();
        agentSeparator.setBounds(12, 66, 42, 2);
        agentPanel.add(agentSeparator);

        JButton saveAgentBtn = new JButton("");
        saveAgentBtn.setIcon(new ImageIcon(getClass().getResource("/resources/save.png")));
        saveAgentBtn.setToolTipText("Save current agent");
        saveAgentCodeButton = saveAgentBtn;
        saveAgentBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	Object source = e.getSource();
                if (source == saveAgentCodeButton) {
                    // The return value is not needed here, because the save method updates the
                    // title and flag itself.
                    saveAgentCodeToFile();
                }
            }
        });
        saveAgentBtn.setBounds(12, 134, 42, 42);
        agentPanel.add(saveAgentBtn);

        JButton loadAgentBtn = new JButton("");
        loadAgentBtn.setToolTipText("Load agent from file");
        loadAgentBtn.setIcon(new ImageIcon(getClass().getResource("/resources/load.png")));
        loadAgentCodeButton = loadAgentBtn;
        loadAgentBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	if (e.getSource() == loadAgentCodeButton) {
            		// The same save/discard/cancel prompt as on close. Cancel, or a save that is
            		// cancelled, aborts loading.
            		if (isAgentCodeSaved == false) {
		            	int choice = JOptionPane.showConfirmDialog(jdialog,
			    		    "Current agent file has unsaved changes. Do you want to save it?",
			    		    "Unsaved changes",
			    		    JOptionPane.YES_NO_CANCEL_OPTION);
		                
		                switch (choice) {
						case JOptionPane.YES_OPTION: 
							// a save that is cancelled keeps the code
							if (saveAgentCodeToFile() != JFileChooser.APPROVE_OPTION)
								return;
							break;
						case JOptionPane.NO_OPTION:	
							/* do nothing */ 
							break;
						default:	
							return;
						}
		                // Cancelling the chooser here keeps the current code, and its flag stays
		                // false if the user chose No.
		                loadAgentCodeFromFile();
            		}
            		else {
            			loadAgentCodeFromFile();
            		}          	
            	}
            }
        });
        loadAgentBtn.setBounds(12, 188, 42, 42);
        agentPanel.add(loadAgentBtn);

        JButton newAgentBtn = new JButton("");
        newAgentBtn.setToolTipText("Creating new agent from template");
        newAgentBtn.setIcon(new ImageIcon(getClass().getResource("/resources/add.png")));
        addNewAgentButton = newAgentBtn;
        newAgentBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	if (e.getSource() == addNewAgentButton) {
            		if (isAgentCodeSaved == false) {
		            	int choice = JOptionPane.showConfirmDialog(jdialog,
			    		    "Current agent file has unsaved changes. Do you want to save it?",
			    		    "Unsaved changes",
			    		    JOptionPane.YES_NO_CANCEL_OPTION);
		                
		                switch (choice) {
						case JOptionPane.YES_OPTION: 
							// a save that is cancelled keeps the code
							if (saveAgentCodeToFile() != JFileChooser.APPROVE_OPTION)
								return;
							break;
						case JOptionPane.NO_OPTION:
							/* do nothing */
							break;
						default:
							return;
						}
		                // setText fires the document listener, so the fresh template is marked
		                // unsaved and a compile will ask to save it first.
		                agentCodeEditor.setText(newAgentTemplate);
		    			jdialog.setTitle("Agent Editor: new Agent");
            		}	
            		else {
						agentCodeEditor.setText(newAgentTemplate);
						jdialog.setTitle("Agent Editor: new Agent");
            		}
            	}            		
            }
        });
        newAgentBtn.setBounds(12, 80, 42, 42);
        agentPanel.add(newAgentBtn);

        JScrollPane agentScrollPane = new JScrollPane();
        agentScrollPane.setBounds(66, 12, 759, 614);
        agentPanel.add(agentScrollPane);

        JEditorPane agentEditorPane = new JEditorPane();
        agentScrollPane.setViewportView(agentEditorPane);
        agentEditorPane.setFont(new Font("Courier New", Font.PLAIN, 12));
        Document doc = agentEditorPane.getDocument();
        // All three events, including attribute-only changedUpdate, mark the code unsaved.
        doc.addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				isAgentCodeSaved = false;
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				isAgentCodeSaved = false;
				
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				isAgentCodeSaved = false;
			}
		});
        agentCodeEditor = agentEditorPane;
        // The 4-column tab width applies only if the pane's document is a PlainDocument.
        if(doc instanceof PlainDocument) {
              doc.putProperty(PlainDocument.tabSizeAttribute, 4);
        }
        
        
		/////////////////////////////////////////////////////////////////////////////////////
        ///////////////////////////////  JAVA CODE PREVIEW  /////////////////////////////////
		/////////////////////////////////////////////////////////////////////////////////////
        
        JPanel javaPanel = new JPanel();
		tabbedPane.addTab("Java Code Preview", null, javaPanel, null);
		tabbedPane.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Only the preview tab reacts; selecting it by click or by code compiles the
				// current agent.
				switch (((JTabbedPane)e.getSource()).getSelectedIndex()) {
				case 2:
					onClickCompileButton();
					break;
				}
			}
		});
		javaPanel.setLayout(null);
        
        JScrollPane javaScrollPane = new JScrollPane();
        javaScrollPane.setBounds(12, 16, 813, 610);
        javaPanel.add(javaScrollPane);
        
        JEditorPane javaPane = new JEditorPane();
        Document pd = javaPane.getDocument();
        if(pd instanceof PlainDocument) {
              pd.putProperty(PlainDocument.tabSizeAttribute, 4);
        }
        javaScrollPane.setViewportView(javaPane);
        javaPane.setFont(new Font("Courier New", Font.PLAIN, 12));
        // Read-only, so the preview changes only through onClickCompileButton.
        javaPane.setEditable(false);
        javaCodeViewer = javaPane;
        // Selecting index 1 fires the change listener with index 1, which does nothing, so no
        // compile runs before the parser exists.
        tabbedPane.setSelectedIndex(START_TAB_INDEX);
        
	}
}
