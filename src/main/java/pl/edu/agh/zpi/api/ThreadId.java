package pl.edu.agh.zpi.api;

/**
 * Identyfikator wątku roboczego; klucz map wątków i znaczników czasu, nowy wątek przejmuje id zastąpionego.
 */
public class ThreadId {
	private int id;

	public ThreadId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal by id alone, so a new ThreadId(i) finds the map entry of the worker that holds id
		// i.
		return obj instanceof ThreadId && ((ThreadId) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
