/*
 * Fixed-size window hosting one VisualizationPanel, which callers reach through
 * getVisualizationPanel and which toggleDialog shows or hides on each call.
 */
package pl.edu.agh.zpi.gui;

import java.awt.BorderLayout;

import javax.swing.JDialog;

public class VisualizationDialog extends JDialog {

	private VisualizationPanel panelVisualization;

	public VisualizationDialog(MainWindow mainWindow) {
		// Non-modal, so the main window stays usable while this one is open.
		super(mainWindow, "Visualization", false);
		setSize(800, 600);
		setLocationRelativeTo(null);
		setResizable(false);

		initialize();
	}

	public void toggleDialog() {
		setVisible(!isVisible());
	}

	public VisualizationPanel getVisualizationPanel() {
		return panelVisualization;
	}
	
	private void initialize() {
		panelVisualization = new VisualizationPanel(1);

		getContentPane().add(panelVisualization, BorderLayout.CENTER);
	}
}
