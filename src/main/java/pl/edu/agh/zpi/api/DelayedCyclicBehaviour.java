package pl.edu.agh.zpi.api;

/**
 * Cykliczny behaviour wykonywany co zadane opóźnienie.
 */
public abstract class DelayedCyclicBehaviour extends TimeoutableBehaviour {

	public DelayedCyclicBehaviour(long delay) {
		super(delay);
	}

	/**
	 * Overriding -> defaultowo-cyklicznie.
	 */
	boolean isCyclic() {
		return true;
	}

	/**
	 * Wykonuje akcję i ustawia na nowo swój delay.
	 */
	void doAction() {
		action();
		// The timer restarts only after action() succeeds; an exception leaves the old delay.
		resetDelay();
	}

}
