package pl.edu.agh.zpi.api;

/**
* Klasa służąca do obsługi timeouta zachowania.
*/
public abstract class TimeoutableBehaviour extends Behaviour {
	/**
	 * Czas startu
	 */
    private long startTime;
    
    /**
     * Timeout
     */
    private long timeout;

    /**
     * Czas zawieszenia zachowania.
     */
    private long freezeTime;

    public long getStartTime() {
    	return startTime;
    }
    
    /**
     * Metoda zwraca wartość timeout dla danego zachowania.
     * @return wartość timeout
     */
    public long getTimeout(){
    	return timeout;
    }
    
    /**
     * Konstruktor superklasy TimeoutableBehaviour.
     * @param timeout - czasu do którego zablokowane ma być działanie aktywnego agenta - w milisekundach
     */
    TimeoutableBehaviour(long timeout) {
    	super();
    	
    	// The start time comes from the simulated clock, not from wall-clock time.
    	this.startTime = SimulationClock.getInstance().getTime(); //ustawiamy czas startowy
    	
    	// -1 is the only negative value allowed; it means no timeout.
    	if(timeout < 0 && timeout != -1)
    		throw new IllegalArgumentException("Timeout cannot be negative");
    	this.timeout = timeout; //ustawiamy timeout
    	
    	// Starts with one cycle of freeze time, so the first readiness check waits one extra
    	// cycleLength.
    	freezeTime = Scheduler.getInstance().getSimulation().getConfig().cycleLength;
    }

    /**
     * Metoda wykonywana przed metodą <b>action</b>.
     * Sprawdza czy nadszedł czas uruchomienia agenta.
     * @return <b>true</b>, jeżeli nadszedł czas uruchomienia agenta, <b>false</b> jeżeli nie.
     */
    @Override
    boolean ready() {
    	return readyIn() <= 0;
    }

    /**
     * Metoda genererująca czas pozostały do uruchomienia zachowania.
     * @return Wartość czasu pozostałego do uruchomienia zachowania
     */
    long readyIn(){
    	
    	if(timeout == -1) // brak timeoutu - zachowanie nigdy nie jest gotowe z upływu czasu
    		return Long.MAX_VALUE;
    	
    	// For example, timeout 200, 120 ms elapsed and freezeTime 50 give 200 - 120 + 50 = 130 ms
    	// left.
    	return timeout - SimulationClock.getInstance().timeElapsedSince(startTime) + freezeTime; 
    }

    /**
     * Resetuje opóźnienie (jak po podwieszeniu zachowania).
     */
    void resetDelay() {
    	startTime = SimulationClock.getInstance().getTime();
    	// cykle przespane przez agenta liczą się tylko do najbliższego wykonania
    	freezeTime = Scheduler.getInstance().getSimulation().getConfig().cycleLength;
    }

    void freeze() {
    	// Each freeze adds one cycleLength. Two freezes with cycleLength 50 raise freezeTime from
    	// 50 to 150.
    	freezeTime += Scheduler.getInstance().getSimulation().getConfig().cycleLength;
    }

	void skipFreezeTime() {
		// After this call, readiness depends only on the timeout and the elapsed time.
		freezeTime = 0;
	}
}
