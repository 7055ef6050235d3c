package pl.edu.agh.zpi.api;

import java.io.Serializable;

/**
 * To jest klasa wykorzystywana gdy {@link Agent} mają być odtworzeni z listy transmitowanych agentów. Na wprowadzenie tego
 * typu struktury powinniśmy umożliwić jej serializację.
 */
public class AgentInstance implements Serializable {
	private static final long serialVersionUID = 2417334784987488409L;

	/**
	 * To jest klasa agenta.
	 */
	public String agentClassName;
	
	/**
	 * To są argumenty agenta.
	 */
	public String argsString;
	
	/**
	 * To jest delay agenta.
	 */
	public long delay;

	/**
	 * Konstruktor.
	 * 
	 * @param agentClassName
	 *            nazwa klasy agenta
	 * @param delay
	 *            opóźnienie startu agenta
	 * @param argsString
	 *            argumenty agenta (null zamieniane na pusty String)
	 */
	public AgentInstance(String agentClassName, long delay, String argsString) {
		this.agentClassName = agentClassName;
		this.delay = delay;
		// Null args become "" so equals can compare them without a null check.
		this.argsString = argsString == null ? "" : argsString;
	}

	/**
	 * Porównuje klasę, argumenty i opóźnienie agenta.
	 */
	public boolean equals(Object obj) {
		// null or another type is never equal; hashCode below matches
		if (!(obj instanceof AgentInstance))
			return false;
		AgentInstance ai = (AgentInstance) obj;

		if (!ai.agentClassName.equals(agentClassName))
			return false;
		if (!ai.argsString.equals(argsString))
			return false;
		if (ai.delay != delay)
			return false;

		return true;
	}

	/**
	 * Skrót z tych samych pól, które porównuje {@link #equals(Object)}.
	 */
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Zwraca "klasa opóźnienie argumenty".
	 */
	public String toString() {
		// Class name, then delay, then arguments, e.g. "Walker 5 a b".
		return String.format("%s %d %s", agentClassName, delay, argsString);
	}

}
