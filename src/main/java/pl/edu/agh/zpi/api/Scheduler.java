/*
 * Runs the simulation on a SwingWorker background thread, where loop reads a volatile status that
 * the GUI button methods set under the Scheduler's lock. While RUNNING, each pass has worker
 * threads process one cycle of an AgentQueue, then advances SimulationClock, checks the end
 * conditions, flushes the log and publishes a GuiUpdate. The waiting states block on the
 * Scheduler's monitor and are woken by notify from the start, pause, resume, stop and load
 * methods. loadSimulation rebuilds the queue, markers and workers, and RESET makes the loop reload
 * the current simulation. Agents reach the queue, ids, messages and logs through the forwarding
 * methods.
 */
package pl.edu.agh.zpi.api;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingWorker;

import pl.edu.agh.zpi.api.exceptions.AgentInstantiationException;
import pl.edu.agh.zpi.gui.Application;
import pl.edu.agh.zpi.gui.GuiUpdate;
import pl.edu.agh.zpi.gui.MainWindow;

/**
 * publish in updateGUI queues GuiUpdates from the loop thread; SwingWorker hands them to process
 * on the event dispatch thread.
 */
public class Scheduler extends SwingWorker<Object, GuiUpdate> {
	

	//singleton design pattern
	private static final Scheduler INSTANCE = new Scheduler();

	public static Scheduler getInstance() {
		return INSTANCE;
	}

	//gui related fields
	private MainWindow mainWindow;
	
	
	//simulation-wide only fields
	private Simulation simulation;
	private AgentQueue agentQueue;
	private LogBuffer logBuffer;
	/**
	 * Worker threads keyed by ThreadId; a worker stopped over a timed-out agent is replaced under
	 * the same id.
	 */
	private HashMap<ThreadId,WorkerThread> workers;
	
	/**
	 * Replaced on each load; access is guarded by locking the map itself.
	 */
	private HashMap<Agent, AbstractVisualMarker> visualMarkers;

	
	//synchronized fields
	private volatile Status status = Status.LOADED;
	
	/**
	 * RESET is not a resting state: the loop answers it by reloading the current simulation, which
	 * sets LOADED.
	 */
	public enum Status { LOADED, RUNNING, PAUSED, FINISHED, RESET }
	
	
	//GUI related methods
	
	public void setMainWindow(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
		simulation = new Simulation("untitled");
		// Starts doInBackground, and with it loop, which waits in LOADED until a start.
		execute();
	}
	
	
	//simulation-managing-related methods
	
	public synchronized Status loadSimulation(Simulation simulation) throws ClassNotFoundException, AgentInstantiationException {
		// Kept so that a failed spawn can load the replaced simulation again.
		Simulation previous = this.simulation;
		status = Status.LOADED;
		SimulationClock.getInstance().reset();
		// Old workers are stopped before agentQueue is replaced, since each keeps the queue it was
		// created with.
		killExisitingWorkers();
		this.simulation = simulation;
		this.visualMarkers = new HashMap<>();
		
		agentQueue = new AgentQueue();
		
		try {
			for(AgentInstance agentInstance : simulation.getAgentInstances())
				Agent.spawn(agentInstance.agentClassName, agentInstance.argsString, agentInstance.delay, 1);
		} catch (ClassNotFoundException | AgentInstantiationException e) {
			// the simulation it was to replace is loaded again
			if(previous != simulation)
				loadSimulation(previous);
			// Rethrown after the restore; when the current simulation itself is being reloaded,
			// nothing is restored.
			throw e;
		}
		
		workers = new HashMap<ThreadId, WorkerThread>();
		// One worker per configured thread, numbered from 0 to threadNumber-1.
		for(int i=0; i<simulation.getConfig().threadNumber; i++) {
			ThreadId tid = new ThreadId(i);
			startNewWorker(tid);
		}

		// update config on GUI
		updateGUI(true);
		
		// Wakes a loop waiting in PAUSED or FINISHED, so that it sees LOADED and waits there
		// instead.
		notify();
		
		return Status.LOADED;
	}
	
	public synchronized Simulation getSimulation() {
		return simulation;
	}

	private void startNewWorker(ThreadId tid) {
		WorkerThread wt = new WorkerThread(tid, agentQueue);
		workers.put(tid, wt);
		wt.start();
	}


	private void killExisitingWorkers() {
		if(workers != null)
			for(WorkerThread workerThread : workers.values()) {
				workerThread.stop();
			}
	}

	private synchronized void startSimulation() {
		// A timestamp to the second in the name gives each start its own log file.
		String timestamp = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss").format(Calendar.getInstance().getTime());

		// process checks for null because no LogBuffer exists before the first start.
		logBuffer = new LogBuffer(Application.getLogsDirectory() + simulation.getName() + "-" + timestamp + ".log");
		consoleLog("[" + SimulationClock.getInstance().getPrintableTime() + "] SIMULATION STARTED");
		fileLog("["+SimulationClock.getInstance().getPrintableTime()+"] SIMULATION STARTED");
		// Set before notify under the same lock, so the woken loop, rechecking under that lock,
		// sees RUNNING.
		status = Status.RUNNING;
		notify();
	}
	private synchronized void pauseSimulation() {
		status = Status.PAUSED;
		notify();
	}
	private synchronized void resumeSimulation() {
		status = Status.RUNNING;
		notify();
	}
	private synchronized void stopSimulation() {
		status = Status.RESET;
		notify();
	}

	static int dupa = 0;
	
	/**
	 * Never returns normally; each pass branches on status, and an exception from a reload ends
	 * doInBackground.
	 */
	public void loop() throws ClassNotFoundException, AgentInstantiationException {
		
		while(true) {
			
			// Taken at the top so that the cycle's own processing time counts toward the pacing
			// below.
			long startTime = System.currentTimeMillis();
			
			if(status == Status.LOADED) {
			synchronized (this) {
				try {
					// checked again under the lock, so a start signalled since the check above is not missed
					if(status == Status.LOADED)
						wait();
				} catch (InterruptedException ignore) {}
			}
			} else if (status == Status.RUNNING) {

				//populate agents for current task
				AgentQueue cycleQueue = agentQueue;
				prepareCycle();					
				// The worker threads process the agents; this thread only waits until the queue
				// reports the cycle finished.
				waitUntilCycleFinishes();		
				// A simulation loaded during the cycle stands loaded, at its start.
				if(cycleQueue != agentQueue)
					continue;
				// The clock changes only here, so time stays constant while a cycle is processed.
				SimulationClock.getInstance().tick();		
				String endSimulationMessage = checkEndConditions();
				if(endSimulationMessage != null) {
					consoleLog("["+SimulationClock.getInstance().getPrintableTime()+"] SIMULATION FINISHED: " + endSimulationMessage);
					fileLog("["+SimulationClock.getInstance().getPrintableTime()+"] SIMULATION FINISHED: " + endSimulationMessage);
					// The next pass publishes the final state once and then waits for a stop or a
					// load.
					this.status = Status.FINISHED;
				}

				// Log lines are written every cycle, including the one that finishes the run.
				logBuffer.flushToFile();

				updateGUI(false);																// update GUI

				
				long finishTime = System.currentTimeMillis();
				// Pacing: with cycleLength 20 and maxSpeed 2, a cycle lasts at least 10 ms of wall
				// time, and any remainder is slept away.
				long expectedFinishTime = startTime + 
						(long)(simulation.getConfig().cycleLength/simulation.getConfig().maxSpeed);	// set expected finish time
				startTime = System.currentTimeMillis();
				if(finishTime < expectedFinishTime) {					// sleep for specified time
					try {
						Thread.sleep(expectedFinishTime - finishTime);
					} catch (InterruptedException e) {
					}
				}
				
			} else if(status == Status.PAUSED) {

				synchronized (this) {
					try {
						if(status == Status.PAUSED)
							wait();
					} catch (InterruptedException ignore) {}		// don't update GUI as simulation is paused
				}

			} else if (status == Status.FINISHED){
				
				synchronized (this) {
					try {
						// Runs on every pass through FINISHED, so the GUI receives the finished
						// status.
						updateGUI(false);												// update GUI
						
						// wait until stopped from outside
						if(status == Status.FINISHED)
							wait();
					} catch (InterruptedException ignore) {}
				}
				
			} else {
				
				// Rebuilds the run from the simulation's AgentInstances and returns to LOADED.
				loadSimulation(simulation);
				
			}

		}
	}
	
	private void prepareCycle() {
		agentQueue.prepareCycle();
	}
	
	/**
	 * Returns a string describing how and why the simulation has ended.
	 * Returns null if the simulation should not end.
	 * 
	 * @return string describing how and why simulation has ended, null if simulation should not end
	 */
	private String checkEndConditions() {
		
		// Checked in the order time, drop, rise, and the first match wins; INFINITY (-1) turns a
		// condition off. With finishWhenAgentQuantityDropsTo 0, the run ends once
		// agentQueue.size() is 0 or less.
		if(getSimulation().getConfig().finishWhenTimeElapses != SimulationClock.INFINITY &&
				SimulationClock.getInstance().getTime() >= getSimulation().getConfig().finishWhenTimeElapses)
			return "time elapsed";
		else if(getSimulation().getConfig().finishWhenAgentQuantityDropsTo != SimulationClock.INFINITY &&
				agentQueue.size() <= getSimulation().getConfig().finishWhenAgentQuantityDropsTo)
			return "number of agents dropped to "+getSimulation().getConfig().finishWhenAgentQuantityDropsTo + " or less";
		else if(getSimulation().getConfig().finishWhenAgentQuantityRisesTo != SimulationClock.INFINITY &&
				agentQueue.size() >= getSimulation().getConfig().finishWhenAgentQuantityRisesTo)
			return "number of agents rose to "+getSimulation().getConfig().finishWhenAgentQuantityRisesTo + " or more";
		else
			return null;
	}
	
	/**
	 * Sleeps on the queue's timestamps object until the cycle ends, waking at the earliest
	 * deadline, which is the earliest timestamp plus maxAgentProcessingTime.
	 */
	private void waitUntilCycleFinishes() {
		long timeToSleep;
		ThreadTimestamp tt = null;
		while(!agentQueue.cycleFinished()){
			// Example: a timestamp 1000 ms old with maxAgentProcessingTime 30000 gives 29000 ms of
			// sleep.
			tt = agentQueue.getEarliestTimestamp();
			
			if(tt == null)
				timeToSleep = simulation.getConfig().maxAgentProcessingTime;
			else 
				timeToSleep = tt.getTimestamp() - System.currentTimeMillis() + simulation.getConfig().maxAgentProcessingTime;
				
			// Only zero or below when tt is non-null, because a null tt yields the positive maximum;
			// at zero the deadline has come, and wait(0) would not return.
			if(timeToSleep <= 0) {
				// The agent gets its CycleTimeoutException in Agent.processAgent, on the stopped worker.
				workers.get(tt.getThreadId()).stop();
				workers.remove(tt.getThreadId());
				// The queue is told the agent finished unsuccessfully, and a fresh worker takes
				// the same ThreadId, so the cycle can still complete.
				agentQueue.agentProcessingFinished(tt.getThreadId(), false);
				startNewWorker(tt.getThreadId());
			} else {				
				try {
					Object timestamps = agentQueue.getTimestamps();
					synchronized (timestamps) {
						// A bounded wait, so the deadline is checked again even if no notify
						// comes.
						timestamps.wait(timeToSleep);
					}
				} catch (InterruptedException ignore) {
				}
			}
		}
		
	}
	

	/**
	 * These forwarders act on whichever agentQueue is current, so after a load they reach the new
	 * queue.
	 */
	public void addAgent(Agent agent) {
		agentQueue.addAgent(agent);
	}
	
	public void addDeadAgent(Agent agent)
	{
		agentQueue.addDeadAgent(agent);
	}
	
	public String getUniqueId(Agent agent) {
		return agentQueue.getUniqueId(agent);
	}
	
	public boolean registerId(Agent agent, String id) {
		return agentQueue.registerId(agent, id);
	}
	
	public boolean unregisterId(Agent agent, String id) {
		
		return agentQueue.unregisterId(agent, id);
	}
	
	public boolean pushMessage(String to, Message message) {
		return agentQueue.pushMessage(to, message);
	}
	
	public boolean kill(String id) {
		return agentQueue.kill(id);
	}

	public boolean wakeUp(String id) {
		return agentQueue.wakeUp(id);
	}
	

	public void consoleLog(String text) {
		// Goes to the current run's LogBuffer; process drains it into the GUI.
		logBuffer.pushConsoleLog(text);
	}

	public void fileLog(String text) {
		logBuffer.pushFileLog(text);
	}
	
	public void registerVisualMarker(Agent agent, AbstractVisualMarker visualMarker) {
		synchronized (visualMarkers) {
			// A null marker removes the agent's marker, the same as unregisterVisualMarker.
			if(visualMarker == null)
				visualMarkers.remove(agent);
			else
				visualMarkers.put(agent, visualMarker);
		}
	}

	public synchronized void unregisterVisualMarker(Agent agent) {
		synchronized (visualMarkers) {
			visualMarkers.remove(agent);
		}
	}
	
	public Status startButtonClicked() {
		// LOADED starts a run and PAUSED resumes it; any other state is left unchanged, and the
		// status after the change is returned.
		if(status == Status.LOADED)
			startSimulation();
		else if(status == Status.PAUSED)
			resumeSimulation();
		return status;
	}

	public Status pauseButtonClicked() {
		// Pausing takes effect only from RUNNING.
		if(status == Status.RUNNING)
			pauseSimulation();
		return status;
	}

	public Status stopButtonClicked() {
		// Works from any state; the loop then reloads the current simulation.
		stopSimulation();
		return status;
	}
	
	public boolean simulationStarted() {
		// True for every other state, PAUSED and FINISHED included.
		return status != Status.LOADED;
	}
	
	public AgentInstance getAgentInstance(String uniqueId) {
		return agentQueue.getAgentInstance(uniqueId);
	}
	
	
	// SwingWorker implementation
	
	@Override
	protected Object doInBackground() throws ClassNotFoundException, AgentInstantiationException {
		loop();
		return new Object();
	}
	
	@Override
	protected void process(List<GuiUpdate> updates) {
		// Updates arrive coalesced, and only the newest is shown; the drained console output still
		// holds every line since the last call.
		GuiUpdate update = updates.get(updates.size()-1);
		mainWindow.updateSimulationState(update, (logBuffer == null ? "" : logBuffer.getConsoleOutput()));
	}

	private void updateGUI(boolean reset) {
		String simulationTime = SimulationClock.getInstance().getPrintableTime();
		List<Agent> agents = agentQueue.getAllAgents();
		// The marker values are copied into a new list, so the GUI gets a snapshot rather than the
		// live map.
		List<AbstractVisualMarker> markers = new LinkedList<>(visualMarkers.values());
		publish(new GuiUpdate(status, simulationTime, reset, agents, markers));
	}
	
}
