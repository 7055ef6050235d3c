package pl.edu.agh.zpi.api;

/**
 * To jest cykliczny behaviour.
 */
public abstract class CyclicBehaviour extends Behaviour {
	/**
	 * Fasada, która defaultowo-cyklicznie powiela behaviour.
	 */
	boolean isCyclic() {
		// processAgent pushes it back after every run, so it repeats until removed or the agent
		// dies.
		return true;
	}
}
