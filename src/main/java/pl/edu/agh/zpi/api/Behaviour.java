package pl.edu.agh.zpi.api;

/**
 * Abstrakcyjna klasa bazowa dla behaviourów. Zawsze, gdy user wykorzystuje behaviour to pierwsze co musi zrobić to
 * nadziedziczyć w taki lub inny sposób (inna podklasa) nią.
 */
public abstract class Behaviour {

	/**
	 * Flaga oznaczająca, że behaviour ma zostać usunięty z kolejki.
	 */
	private boolean removeFlag = false;

	/**
	 * Package-private, so only subclasses in this package can extend it directly.
	 */
	Behaviour() {
	}

	/**
	 * Wykonuje akcję behaviouru.
	 */
	void doAction() {
		action();
	}

	/**
	 * @return czy behaviour ma zostać usunięty.
	 */
	boolean shouldRemove() {
		return removeFlag;
	}

	/**
	 * Oznacza behaviour do usunięcia.
	 */
	void remove() {
		// Only sets a flag; the queue drops the behaviour on its next pass.
		removeFlag = true;
	}
	
	/**
	 * @return czy behaviour jest gotowy do wykonania (domyślnie zawsze).
	 */
	boolean ready() {
		// Default behaviours run in the first cycle after they are added.
		return true;
	}

	/**
	 * @return czy behaviour ma wracać do kolejki po wykonaniu (domyślnie nie).
	 */
	boolean isCyclic() {
		return false;
	}

	/**
	 * Akcja wykonywana przez behaviour.
	 */
	public abstract void action();
}
