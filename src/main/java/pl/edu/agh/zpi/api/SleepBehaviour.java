package pl.edu.agh.zpi.api;

/**
 * Klasa służąca do uśpienia agenta na zadany czas.
 * Klasa ta jest wykorzystywana za pomocą metody Agent.addSleepBehaviour().
 */
public abstract class SleepBehaviour extends TimeoutableBehaviour {

	/**
	 * Atrybut informuje o przerwaniu.
	 */
	private boolean interrupted;
	
	/**
	 * Metoda zwraca informacje, czy Agent został przerwany przed
	 * upływem ustalonego timeoutu.
	 * @return Wartość informująca o przerwaniu
	 */
	public boolean isInterrupted() {
		return interrupted;
	}

	/**
	 * Konstruktor klasy usypiającej.
	 * @param timeout - czas po którym obudzony zostanie agent
	 */
	public SleepBehaviour(long timeout) {
		super(timeout);
		interrupted = false;
	}

	/**
	 * Package-private, so only code in this package can wake the agent early.
	 */
	void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	@Override
	boolean ready() {
		// An interruption makes the behaviour ready at once, even with timeout -1, where readyIn()
		// returns Long.MAX_VALUE.
		return interrupted || readyIn() <= 0;
	}
}
