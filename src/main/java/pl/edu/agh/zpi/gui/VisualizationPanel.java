package pl.edu.agh.zpi.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import pl.edu.agh.zpi.api.AbstractVisualMarker;

/**
 * Map of the simulation world; zoom 2 draws the 800 x 600 world at half size.
 */
public class VisualizationPanel extends JPanel {

	private int zoom;
	private List<AbstractVisualMarker> visualMarkers = new LinkedList<AbstractVisualMarker>();

	/**
	 * Zoom must be at least 1; with 0 the integer division below throws.
	 */
	public VisualizationPanel(int zoom) {
		this.zoom = zoom;
		// Sized here, because MainWindow places the panel in a null layout.
		Dimension size = new Dimension(AbstractVisualMarker.getVisualizationPanelWidth() / zoom,
				AbstractVisualMarker.getVisualizationPanelHeight() / zoom);
		setSize(size);
		setPreferredSize(size);
	}

	/**
	 * Markers come sorted by z-index (see GuiUpdate) and are painted in that order.
	 */
	public void updateVisualMarkers(List<AbstractVisualMarker> visualMarkers) {
		this.visualMarkers = visualMarkers;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Scales a copy, so the caller's Graphics keeps its own transform; the copy is disposed
		// after painting.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.scale(1.0 / zoom, 1.0 / zoom);
		// List order is paint order, so later markers cover earlier ones.
		for (AbstractVisualMarker marker : visualMarkers) {
			marker.draw(g2);
		}
		g2.dispose();
	}
}
