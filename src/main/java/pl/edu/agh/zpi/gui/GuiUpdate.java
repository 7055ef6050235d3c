/*
 * Carries one snapshot of simulation state from the Scheduler to the GUI in public final fields.
 */
package pl.edu.agh.zpi.gui;

import java.util.Collections;
import java.util.List;

import pl.edu.agh.zpi.api.AbstractVisualMarker;
import pl.edu.agh.zpi.api.Agent;
import pl.edu.agh.zpi.api.Scheduler;

/**
 * This class wrap informations sent by Scheduler to graphical interface.
 *
 */
public class GuiUpdate {

	public final Scheduler.Status simulationStatus;
	public final String simulationTime;
	public final boolean resetConsole;
	public final List<Agent> agents;
	public final List<AbstractVisualMarker> visualMarkers;

	public GuiUpdate(Scheduler.Status simulationStatus, String simulationTime,
			boolean resetConsole, List<Agent> agents,
			List<AbstractVisualMarker> visualMarkers) {

		this.simulationStatus = simulationStatus;
		this.simulationTime = simulationTime;
		this.resetConsole = resetConsole;
		this.agents = agents;
		this.visualMarkers = visualMarkers;
		// Sorts the caller's marker list in place by the markers' natural order, so the GUI
		// receives them already ordered; a null list would throw here.
		Collections.sort(this.visualMarkers);
	}
}
