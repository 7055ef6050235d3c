package pl.edu.agh.zpi.api;

/**
 * Should be used to supply time parameter in simulation
 * It's time is advanced each cycle by value in simulation config
 *
 */
public class SimulationClock {
	private static SimulationClock singleton = new SimulationClock();
	/**
	 * Sentinel meaning no limit for the end conditions in the config.
	 */
	public static final long INFINITY=-1;
	
	private SimulationClock() { }

	public static SimulationClock getInstance() {
		return singleton;
	}
	
	private long time = 0;
	
	public long getTime() {
		return time;
	}

	public String getPrintableTime() {
		// Time is in simulation milliseconds: 3723004 prints as 01:02:03.004.
		long hours = time / (60*60*1000);
		long minutes = (time % (60*60*1000)) / (60*1000);
		long seconds = (time % (60*1000)) / (1000);
		long millis = time % 1000;

		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
	}
	
	public void tick() {
		// Advances by cycleLength of the current simulation, read at each tick.
		time += Scheduler.getInstance().getSimulation().getConfig().cycleLength;
	}
	
	public void reset() {
		time = 0;
	}
	
	public long timeElapsedSince(long since) {
		return time - since;
	}
}
