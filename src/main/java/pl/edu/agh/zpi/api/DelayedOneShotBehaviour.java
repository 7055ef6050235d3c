package pl.edu.agh.zpi.api;

/**
 * Jednorazowy behaviour wykonywany po zadanym opóźnieniu.
 */
public abstract class DelayedOneShotBehaviour extends TimeoutableBehaviour {

	/**
	 * It is not cyclic, so it runs once when its delay ends and then leaves the queue.
	 */
	public DelayedOneShotBehaviour(long delay) {
		super(delay);
	}
}
