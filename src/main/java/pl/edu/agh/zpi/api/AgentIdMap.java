package pl.edu.agh.zpi.api;

import java.util.HashMap;

/**
 * To jest mapa id/agent. Ona obsługuje unikatowe id każdego agenta.
 */
public class AgentIdMap {

	/**
	 * To jest bezpośrednie mapowanie agenta do id.
	 */
	private HashMap<String, Agent> agentsById;

	/**
	 * Liczniki id agentów według nazwy klasy.
	 */
	private HashMap<String, Integer> countersByType = new HashMap<String, Integer>();

	public AgentIdMap() {
		agentsById = new HashMap<String, Agent>();
	}

	/**
	 * Generuje i rejestruje unikatowe id dla agenta w postaci NazwaKlasy#numer.
	 * 
	 * @param agent
	 *            agent do zmapowania
	 * @return nadane id.
	 */
	public String getUniqueId(Agent agent) {
		// Locked on the id map, so that two agents of the same class cannot build the same number at
		// once and no other registration comes between the check and the registration below.
		synchronized (agentsById) {
			String agentClassName = agent.getClass().getSimpleName();
			Integer counter = countersByType.get(agentClassName);
			// The first agent of a class gets number 1, and taken numbers are skipped upward.
			if (counter == null) {
				counter = Integer.valueOf(1);
			}

			String result = String.format("%s#%d", agentClassName, counter);
			while (getAgentById(result) != null) {
				counter++;
				result = String.format("%s#%d", agentClassName, counter);
				// The counter is stored only when a collision pushed it up, so an unused number is
				// tried again next time.
				countersByType.put(agentClassName, counter);
			}

			// A global id registered by hand as "Class#n" also takes that number, since the loop
			// checks the shared map.
			registerId(agent, result);
			return result;
		}
	}

	/**
	 * Fasada zwracająca specyficznego agenta na bazie mapowanego id.
	 * 
	 * @param id
	 *            id jako indeks da agenta
	 * @return Specyficzny {@link Agent}
	 */
	public Agent getAgentById(String id) {
		synchronized (agentsById) {
			return agentsById.get(id);
		}
	}

	/**
	 * Rejestruje agenta pod podanym id, jeżeli jest wolne.
	 * 
	 * @param agent
	 *            {@link Agent} do zarejestrowania
	 * @param id
	 *            id do zarejestrowania
	 * @return true: sukces false: nieudana operacja (ID jest zajęte przez innego agenta)
	 */
	public boolean registerId(Agent agent, String id) {
		synchronized (agentsById) {
			// Reentrant lock; the nested call in getAgentById takes the same monitor.
			if (getAgentById(id) == null) {
				agentsById.put(id, agent);
				return true;
			}

			return false;
		}
	}

	/**
	 * Usuwa rejestrację podanego id.
	 * 
	 * @param agent
	 *            {@link Agent} do wyregistrowania
	 * @param id
	 *            id do usunięcia
	 * @return true: sukces false: nieudana operacja
	 */
	public boolean unregisterId(Agent agent, String id) {
		synchronized (agentsById) {
			// Any agent may remove any id; the agent argument is not compared with the mapped one.
			if (agentsById.get(id) == null) {
				return false;
			}

			agentsById.remove(id);
			return true;
		}
	}

}
