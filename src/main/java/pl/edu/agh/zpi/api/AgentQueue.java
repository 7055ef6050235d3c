package pl.edu.agh.zpi.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * To jest wielowątkowa kolejka agentów.
 */
public class AgentQueue {
	/**
	 * To są agenty przygotowane do wykonania w tym cyklu.
	 */
	private Queue<Agent> currentAgentsCycle;

	/**
	 * To są agenty, które mają być wykonane w następnym cyklu.
	 */
	private Queue<Agent> futureAgentsCycle;

	/**
	 * To są agenty martwe.
	 */
	private Queue<Agent> deadAgents;

	/**
	 * Mapa agentów na bazie ich globalnych i unikatowych id's.
	 */
	private AgentIdMap agentIdMap;

	/**
	 * Znaczniki czasu rozpoczęcia przetwarzania agentów przez poszczególne wątki ({@link ThreadId} ->
	 * {@link ThreadTimestamp}).
	 */
	private HashMap<ThreadId, ThreadTimestamp> timestamps;

	/**
	 * Flaga zakończenia całego cyklu.
	 */
	private volatile boolean isCycleFinished = true;

	public AgentQueue() {
		currentAgentsCycle = new LinkedList<Agent>();
		futureAgentsCycle = new LinkedList<Agent>();
		deadAgents = new LinkedList<Agent>();

		agentIdMap = new AgentIdMap();
		timestamps = new HashMap<ThreadId, ThreadTimestamp>();
	}

	/**
	 * Zwraca agentów następnego cyklu oraz martwych agentów.
	 */
	public synchronized List<Agent> getAllAgents() {
		// The current cycle queue is left out, so agents being processed right now are not
		// included.
		List<Agent> result = new ArrayList<Agent>(futureAgentsCycle);
		result.addAll(deadAgents);
		return result;
	}

	// <<<<<<<<<<<<< QUEUE FACADE
	/**
	 * Fasada, która "boleśnie" (synchronized) sprawdza czy kolejki są puste.
	 * 
	 * @return true - kolejki puste, false - kolejki nie puste.
	 */
	public synchronized boolean isEmpty() {
		return currentAgentsCycle.isEmpty() && futureAgentsCycle.isEmpty();
	}

	/**
	 * Fasada, która "boleśnie" (synchronized) sprawdza ich ilość.
	 * 
	 * @return Suma rozmiarów kolejki bieżącego i następnego cyklu.
	 */
	public synchronized int size() {
		return currentAgentsCycle.size() + futureAgentsCycle.size();
	}

	/**
	 * Fasada, która będzie wykorzystywana przez Schedulera do iterowania po kolejce.
	 * 
	 * @return Agent, który jest obsługiwany.
	 */
	public synchronized Agent pollAgent(ThreadId thread) {
		Agent agent = currentAgentsCycle.poll();
		if (agent != null) {
			// Records when this thread picked the agent, so the scheduler can find the
			// longest-running one.
			timestamps.put(thread, new ThreadTimestamp(thread, System.currentTimeMillis(), agent));
		}
		return agent;
	}

	/**
	 * Fasada stworzona w celu pushowania Agenta do kolejki. Operuje wyłącznie na {@link #futureAgentsCycle}.
	 * 
	 * @param agent
	 *            {@link Agent} do dodania.
	 */
	public void addAgent(Agent agent) {
		// Locks this queue, as the synchronized methods that swap, fill or read futureAgentsCycle do,
		// so an agent added during a swap lands in the new future list.
		synchronized (this) {
			futureAgentsCycle.add(agent);
		}
	}

	/**
	 * Fasada stworzona w celu pushowania Agenta do kolejki. Operuje wyłącznie na {@link #deadAgents}.
	 * 
	 * @param agent
	 *            {@link Agent} do dodania.
	 */
	public void addDeadAgent(Agent agent) {
		// Also locks this queue, which getAllAgents reads under.
		synchronized (this) {
			deadAgents.add(agent);
		}
	}

	/**
	 * Zwraca najwcześniejszy znacznik czasu z {@link #timestamps}.
	 * 
	 * @return Najwcześniejszy ThreadTimestamp z mapy (lub null).
	 */
	public synchronized ThreadTimestamp getEarliestTimestamp() {
		ThreadTimestamp min = null;

		for (ThreadTimestamp t : timestamps.values()) {
			if (min == null) {
				min = t;
				continue;
			}

			if (min.getTimestamp() > t.getTimestamp()) {
				min = t;
			}
		}

		return min;
	}

	/**
	 * Kończy przetwarzanie agenta przez wątek. Jeżeli się powiodło, agent trafia do następnego cyklu. Gdy wszystko
	 * przetworzono, oznacza koniec cyklu i powiadamia czekających na {@link #timestamps}.
	 */
	public synchronized void agentProcessingFinished(ThreadId threadId, boolean isSucceeded) {
		ThreadTimestamp tt = timestamps.get(threadId);
		timestamps.remove(threadId);
		if (isSucceeded) {
			// A failed agent is not carried over and drops out of the cycle; it was already put on
			// the dead list.
			futureAgentsCycle.add(tt.getAgent());
		}

		// The cycle ends only when no thread still holds an agent and nothing is left to poll.
		if (timestamps.isEmpty() && currentAgentsCycle.isEmpty()) {
			isCycleFinished = true;

			// Waiters wait on the timestamps map, not on this queue, so they are notified on the
			// map's monitor.
			synchronized (timestamps) {
				timestamps.notify();
			}
		}
	}

	public boolean cycleFinished() {
		return isCycleFinished;
	}

	/**
	 * Przenosi agentów następnego cyklu do bieżącego, ładuje ich zasoby i przygotowuje każdego z nich do cyklu.
	 */
	public synchronized void prepareCycle() {
		// The list is swapped rather than copied, so addAgent calls from now on fill the fresh
		// future list.
		currentAgentsCycle = futureAgentsCycle;
		futureAgentsCycle = new LinkedList<Agent>();

		for (Agent agent : currentAgentsCycle) {
			agent.doLoadResources();
			agent.prepareCycle();
		}

		// An empty cycle counts as finished at once, so waiters are not blocked when no agents
		// remain.
		isCycleFinished = size() == 0;
		// Wakes worker threads waiting on this queue for agents of the new cycle.
		notifyAll();
	}

	// <<<<<<<<<<<<< GETTERY
	public HashMap<ThreadId, ThreadTimestamp> getTimestamps() {
		return timestamps;
	}

	// <<<<<<<<<<<<< SCHEDULER FACADE
	/**
	 * Fasada, która wysyła wiadomość do agenta.
	 * 
	 * @param id
	 *            id, do którego ma być wysłana wiadomość
	 * @param message
	 *            {@link Message} do wysłania.
	 * @return false: odpowiedniego agenta nie ma, true: wysłano.
	 */
	public boolean pushMessage(String id, Message message) {
		Agent agent = agentIdMap.getAgentById(id);
		if (agent == null) {
			return false;
		}

		agent.pushMessage(message);
		return true;
	}

	/**
	 * Fasada, która zabija danego agenta.
	 * 
	 * @param id
	 *            id agenta do zabicia
	 * @return false: odpowiedniego agenta nie ma, true: ustawiono sygnał.
	 */
	public boolean kill(String id) {
		Agent agent = agentIdMap.getAgentById(id);
		if (agent == null) {
			return false;
		}

		agent.setDieSignal(true);
		return true;
	}

	/**
	 * Fasada, która budzi danego agenta.
	 * 
	 * @param id
	 *            id agenta do zbudzenia
	 * @return false: odpowiedniego agenta nie ma, true: ustawiono sygnał.
	 */
	public boolean wakeUp(String id) {
		Agent agent = agentIdMap.getAgentById(id);
		if (agent == null) {
			return false;
		}

		agent.setWakeUpSignal(true);
		return true;
	}

	/**
	 * Zwraca instancję agenta na bazie klucza jego(!) id.
	 * 
	 * @param id
	 *            id agenta.
	 * @return agent instance.
	 */
	public AgentInstance getAgentInstance(String id) {
		Agent agent = agentIdMap.getAgentById(id);
		if (agent != null) {
			return agent.getAgentInstance();
		}
		return null;
	}

	// <<<<<<<<<<<<< AGENT ID MAP FACADE

	/**
	 * Patrz: {@link AgentIdMap#getUniqueId(Agent)}
	 */
	public String getUniqueId(Agent agent) {
		return agentIdMap.getUniqueId(agent);
	}

	/**
	 * Patrz: {@link AgentIdMap#registerId(Agent, String)}
	 */
	public boolean registerId(Agent agent, String id) {
		return agentIdMap.registerId(agent, id);
	}

	/**
	 * Patrz: {@link AgentIdMap#unregisterId(Agent, String)}
	 */
	public boolean unregisterId(Agent agent, String id) {
		return agentIdMap.unregisterId(agent, id);
	}

	public AgentIdMap getAgentIdMap() {
		return this.agentIdMap;
	}
}
