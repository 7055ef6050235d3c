/*
 * Modal dialog for editing a SimulationConfig: the constructor seeds field values from the old
 * config, initialize builds absolutely positioned controls and addListeners wires them to this
 * object. stateChanged keeps the speed spinner and slider in step and ties each end-condition
 * spinner to its checkbox, while actionPerformed either builds a new config from the controls or
 * just closes. showDialog blocks until then and returns the new config, or the old one when the
 * user cancels or closes the window. Once a simulation has started, the thread count, processing
 * time and cycle length are locked.
 */
package pl.edu.agh.zpi.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pl.edu.agh.zpi.api.SimulationClock;
import pl.edu.agh.zpi.api.SimulationConfig;

public class SettingsDialog extends JDialog implements ActionListener, ChangeListener {

	private JPanel panel;
	private JLabel labelThreads;
	private JLabel labelMaxTime;
	private JLabel labelCycles;
	private JLabel labelSpeed;
	private JLabel labelEndConditions;

	private JSpinner threads;
	private JSpinner maxTime;
	private JSpinner cycles;
	private JSpinner speed;
	private JSlider speedSlider;
	
	private JCheckBox checkBoxQuantityDrops;
	private JCheckBox checkBoxTimeElapses;
	private JCheckBox checkBoxQuantityRises;
	private JSpinner spinnerTimeElapses;
	private JSpinner spinnerQuantityDrops;
	private JSpinner spinnerQuantityRises;
	
	private JButton buttonAccept;
	private JButton buttonCancel;
	
	private ImageIcon iconAccept;
	private ImageIcon iconCancel;

	/**
	 * Overwritten by the main constructor before initialize reads them as spinner start values.
	 */
	private int threadValue = 4;
	private int maxTimeValue = 100;
	private int cyclesValue = 50;
	private double speedValue = 2.0;
	
	private long finishWhenTimeElapsesValue = 1;
	private int finishWhenAgentQuantityDropsToValue = 0;
	private int finishWhenAgentQuantityRisesToValue = -1;

	/**
	 * Returned by showDialog; it starts as the old config and is replaced only on Accept.
	 */
	private SimulationConfig newConfig;
	
	private SpinnerModel modelThreads;
	private SpinnerModel modelMaxTime;
	private SpinnerModel modelCycles;
	private SpinnerModel modelSpeed;
	
	private JSpinner.DateEditor editorTimeElapsed;
	private SpinnerDateModel modelTimeElapses;
	
	private SpinnerModel modelQuantityDrops;
	private SpinnerModel modelQuantityRises;
	

	public SettingsDialog(MainWindow mainWindow, SimulationConfig oldConfig,
			boolean simulationStarted) {
		super(mainWindow, "Settings", true);
		
		newConfig = oldConfig;
		threadValue = oldConfig.threadNumber;
		maxTimeValue = (int) oldConfig.maxAgentProcessingTime;
		cyclesValue = (int) oldConfig.cycleLength;
		speedValue = oldConfig.maxSpeed;
		// The clamps keep start values inside the spinner ranges, since SpinnerNumberModel throws
		// IllegalArgumentException for a value outside its bounds; e.g. a rises-to value of -1
		// starts its spinner at 1, and a negative time starts the date spinner at 0 ms.
		finishWhenTimeElapsesValue = Math.max(0, oldConfig.finishWhenTimeElapses);
		finishWhenAgentQuantityDropsToValue = Math.max(0, oldConfig.finishWhenAgentQuantityDropsTo);
		finishWhenAgentQuantityRisesToValue = Math.max(1, oldConfig.finishWhenAgentQuantityRisesTo);

		// initialize must run before addListeners and the calls below, which all dereference the
		// components it creates.
		initialize();
		addListeners();
		
		// An end condition counts as active when its stored value differs from
		// SimulationClock.INFINITY; setSelected also fires stateChanged when it changes the box,
		// which applies the same enabled state.
		spinnerTimeElapses.setEnabled(oldConfig.finishWhenTimeElapses != SimulationClock.INFINITY); 
		checkBoxTimeElapses.setSelected(oldConfig.finishWhenTimeElapses != SimulationClock.INFINITY);
		spinnerQuantityDrops.setEnabled(oldConfig.finishWhenAgentQuantityDropsTo != SimulationClock.INFINITY); 
		checkBoxQuantityDrops.setSelected(oldConfig.finishWhenAgentQuantityDropsTo != SimulationClock.INFINITY);
		spinnerQuantityRises.setEnabled(oldConfig.finishWhenAgentQuantityRisesTo != SimulationClock.INFINITY); 
		checkBoxQuantityRises.setSelected(oldConfig.finishWhenAgentQuantityRisesTo != SimulationClock.INFINITY);
		disable(simulationStarted);
		
	}

	/**
	 * Builds no components and leaves newConfig null, so showDialog on an instance made this way
	 * returns null.
	 */
	public SettingsDialog() {
		super();
	}

	public void addListeners() {
		speed.addChangeListener(this);
		speedSlider.addChangeListener(this);
		buttonAccept.addActionListener(this);
		buttonCancel.addActionListener(this);
		checkBoxTimeElapses.addChangeListener(this);
		checkBoxQuantityDrops.addChangeListener(this);
		checkBoxQuantityRises.addChangeListener(this);
	}

	/**
	 * Returns 1 after disabling the thread, processing-time and cycle controls and their labels,
	 * or 0 without changing anything; speed and end conditions stay editable either way.
	 */
	public int disable(boolean simalationStarted) {
		if (simalationStarted) {
			threads.setEnabled(false);
			maxTime.setEnabled(false);
			cycles.setEnabled(false);
			labelThreads.setEnabled(false);
			labelCycles.setEnabled(false);
			labelMaxTime.setEnabled(false);
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * The dialog is modal, so setVisible returns only after dispose, when newConfig holds the
	 * result.
	 */
	public SimulationConfig showDialog() {
		setVisible(true);
		return newConfig;
	}

	private void initialize() {
		setResizable(false);
		panel = new JPanel();
		panel.setBorder(null);
		getContentPane().add(panel, java.awt.BorderLayout.CENTER);
		panel.setLayout(null);

		setBounds(100, 100, 440, 425);

		labelThreads = new JLabel("NUMBER OF THREADS ");
		labelMaxTime = new JLabel("MAX PROCCESSING TIME [ms]");
		labelCycles = new JLabel("CYCLE LENGTH [ms]");
		labelSpeed = new JLabel("MAXIMUM SPEED");
		threads = new JSpinner();
		maxTime = new JSpinner();
		cycles = new JSpinner();
		speed = new JSpinner();
		
		iconAccept = new ImageIcon(getClass().getResource("/resources/accept.png"));
		buttonAccept = new JButton(iconAccept);
		buttonAccept.setToolTipText("OK");
		
		iconCancel = new ImageIcon(getClass().getResource("/resources/cancel.png"));
		buttonCancel = new JButton(iconCancel);
		buttonCancel.setToolTipText("CANCEL");
		
		// The slider holds ten times the speed as an int, so its range 1..10000 matches the speed
		// spinner's 0.1..1000, and a speed of 2.0 starts it at 20.
		speedSlider = new JSlider(JSlider.HORIZONTAL, 1, 10000, (int) Math.round(10 * speedValue));
		Hashtable<Integer, JLabel> hashtable = new Hashtable<Integer, JLabel>();
		hashtable.put(new Integer(1), new JLabel("0.1"));
		hashtable.put(new Integer(10000), new JLabel("1000"));
		speedSlider.setLabelTable(hashtable);
		speedSlider.setPaintLabels(true);
		
		labelEndConditions = new JLabel("FINISH SIMULATION WHEN:");
		checkBoxQuantityDrops = new JCheckBox("Agent quantity drops to");
		checkBoxTimeElapses = new JCheckBox("Time elapses");
		checkBoxQuantityRises = new JCheckBox("Agent quantity rises to");
		spinnerTimeElapses = new JSpinner();
		spinnerQuantityDrops = new JSpinner();
		spinnerQuantityRises = new JSpinner();
		
		// The Accept handler casts spinner values to Integer, or to Double for speed, which
		// matches the number types passed to these models.
		modelThreads = new SpinnerNumberModel(threadValue, 1, 50, 1);
		modelMaxTime = new SpinnerNumberModel(maxTimeValue, 1, 10000, 1);
		modelCycles = new SpinnerNumberModel(cyclesValue, 1, 60000, 1);
		modelSpeed = new SpinnerNumberModel(speedValue, 0.1, 1000.0, 0.1);
		
		modelTimeElapses = new SpinnerDateModel();
		modelTimeElapses.setCalendarField(Calendar.MILLISECOND);
	
		modelQuantityDrops = new SpinnerNumberModel(finishWhenAgentQuantityDropsToValue, 0, 1000000, 1);
		modelQuantityRises = new SpinnerNumberModel(finishWhenAgentQuantityRisesToValue, 1, 1000000, 1);
		
		threads.setModel(modelThreads);
		maxTime.setModel(modelMaxTime);
		
		cycles.setModel(modelCycles);
		speed.setModel(modelSpeed);
		
		spinnerTimeElapses.setModel(modelTimeElapses);
		editorTimeElapsed = new JSpinner.DateEditor(spinnerTimeElapses,"HH:mm:ss.SSS");
		editorTimeElapsed.getTextField().setHorizontalAlignment(JTextField.RIGHT);
		// The Date spinner holds the duration in ms, shown in UTC so that it reads as HH:mm:ss.SSS
		// in any time zone.
		editorTimeElapsed.getFormat().setTimeZone(TimeZone.getTimeZone("UTC"));
		// Set before the editor is installed; getTime on this Date later returns the duration in
		// ms, e.g. 00:01:30.000 reads back as 90000.
		spinnerTimeElapses.setValue(new Date(finishWhenTimeElapsesValue));
		spinnerTimeElapses.setEditor(editorTimeElapsed);
		
		spinnerQuantityDrops.setModel(modelQuantityDrops);
		spinnerQuantityRises.setModel(modelQuantityRises);

		labelThreads.setBounds(20, 10, 300, 25);
		labelMaxTime.setBounds(20, 50, 300, 25);
		labelCycles.setBounds(20, 90, 300, 25);
		labelSpeed.setBounds(20, 130, 300, 25);
		
		threads.setBounds(338, 10, 82, 25);
		maxTime.setBounds(338, 50, 82, 25);
		cycles.setBounds(338, 90, 82, 25);
		speed.setBounds(338, 130, 82, 25);
		speedSlider.setBounds(12, 157, 410, 40);

		buttonAccept.setBounds(175, 351, 42, 42);
		buttonCancel.setBounds(225, 351, 42, 42);
		
		labelEndConditions.setBounds(22, 206, 398, 25);
		checkBoxQuantityDrops.setBounds(20, 276, 180, 18);
		checkBoxTimeElapses.setBounds(20, 236, 169, 18);
		checkBoxQuantityRises.setBounds(20, 316, 169, 18);
		spinnerTimeElapses.setBounds(256, 232, 164, 25);
		spinnerQuantityDrops.setBounds(338, 272, 82, 25);
		spinnerQuantityRises.setBounds(338, 312, 82, 25);

		panel.add(labelThreads);
		panel.add(labelMaxTime);
		panel.add(labelCycles);
		panel.add(labelSpeed);

		panel.add(threads);
		panel.add(maxTime);
		panel.add(cycles);
		panel.add(speed);
		panel.add(speedSlider);

		panel.add(buttonAccept);
		panel.add(buttonCancel);
		
		panel.add(labelEndConditions);
		panel.add(checkBoxQuantityDrops);
		panel.add(checkBoxTimeElapses);
		panel.add(checkBoxQuantityRises);
		panel.add(spinnerTimeElapses);
		panel.add(spinnerQuantityDrops);
		panel.add(spinnerQuantityRises);

		getContentPane().add(panel);

		// Centres the dialog on screen, replacing the 100,100 position from setBounds while
		// keeping its size.
		setLocationRelativeTo(null);
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o.equals(buttonAccept)) {
			threadValue = (Integer) threads.getValue();
			maxTimeValue = (Integer) maxTime.getValue();
			cyclesValue = (Integer) cycles.getValue();
			speedValue = (Double) speed.getValue();
			
			// Unticked conditions are stored as -1 instead of their spinner value.
			if (checkBoxTimeElapses.isSelected())
				finishWhenTimeElapsesValue = ((Date) spinnerTimeElapses.getValue()).getTime();
			else
				finishWhenTimeElapsesValue = -1L; 
			
			if (checkBoxQuantityDrops.isSelected())
				finishWhenAgentQuantityDropsToValue = (Integer) spinnerQuantityDrops.getValue();
			else
				finishWhenAgentQuantityDropsToValue = -1;
			
			if (checkBoxQuantityRises.isSelected())
				finishWhenAgentQuantityRisesToValue = (Integer) spinnerQuantityRises.getValue();
			else
				finishWhenAgentQuantityRisesToValue = -1;

			// A fresh config object is built, so the old config passed in is never modified.
			newConfig = new SimulationConfig(threadValue, maxTimeValue,
					cyclesValue, speedValue, finishWhenTimeElapsesValue,
					finishWhenAgentQuantityDropsToValue,
					finishWhenAgentQuantityRisesToValue);
			dispose();
		} else if (o.equals(buttonCancel)) {
			dispose();
		}
	}

	public void stateChanged(ChangeEvent e) {
		Object o = e.getSource();
		if (o.equals(speedSlider)) {
			// Slider 25 sets the speed to 2.5; the spinner's resulting event sets the slider back
			// to 25, an unchanged value that fires no further event, which ends the round trip.
			speed.setValue(new Double(speedSlider.getValue()) / 10);
		} else if (o.equals(speed)) {
			// e.g. speed 2.5 gives slider 25; rounded, so 0.7 + 0.1 (0.7999...) gives 8, not 7.
			double d = new Double(speed.getValue().toString()) * 10;
			speedSlider.setValue((int) Math.round(d));
		} else if (o.equals(checkBoxTimeElapses)) {
			// Each end-condition spinner is enabled only while its checkbox is ticked, matching
			// Accept, which reads a spinner only when its box is ticked.
			spinnerTimeElapses.setEnabled(checkBoxTimeElapses.isSelected());
		} else if (o.equals(checkBoxQuantityDrops)) {
			spinnerQuantityDrops.setEnabled(checkBoxQuantityDrops.isSelected());
		} else if (o.equals(checkBoxQuantityRises)) {
			spinnerQuantityRises.setEnabled(checkBoxQuantityRises.isSelected());
		}
	}

}
