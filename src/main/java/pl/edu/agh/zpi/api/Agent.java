package pl.edu.agh.zpi.api;

import java.awt.Image;
import java.io.IOException;
import java.util.LinkedList;

import pl.edu.agh.zpi.api.exceptions.AgentInstantiationException;
import pl.edu.agh.zpi.api.exceptions.CycleTimeoutException;
import pl.edu.agh.zpi.api.exceptions.GlobalIdException;
import pl.edu.agh.zpi.compiler.DynamicCompiler;

/**
 * Klasa bazowa dla agentów. Funkcje init i finish są wykonywane ONCE per agent instance.
 */
public abstract class Agent {
	/**
	 * To jest flaga, która mówi o tym, czy agent ma się zbudzić. Ustawiana przez fasadę {@link #wakeUp(String)}. Setter jest
	 * {@link #setWakeUpSignal(boolean)}.
	 */
	private volatile boolean wakeUpSignal = false;

	/**
	 * To jest flaga, która mówi o tym, czy agent ma zostać zabity. Setter jest {@link #setDieSignal(boolean)}.
	 */
	private volatile boolean dieSignal = false;

	/**
	 * To jest status, w którym AKTUALNIE znajduje się agent. Więcej informacji w dokumentacji {@link Status}.
	 */
	private Status status;

	/**
	 * To jest czas symulacji, w którym agent ma się zbudzić (lub wystartować); -1 oznacza sen bez limitu.
	 */
	long timeoutExpiry;

	/**
	 * Wspólny loader obrazków.
	 */
	private static ImageLoader imageLoader = new ImageLoader();

	/**
	 * Opis instancji agenta ustawiany w {@link #instatiateAgent(String, String, long)}.
	 */
	private AgentInstance agentInstance;

	/**
	 * To są argumenty przekazywane do agenta, w sumie wykorzystywane w {@link Agent#init()}.
	 */
	private String[] args;

	/**
	 * To jest unikatowy id mu nadane przez {@link Scheduler}.
	 */
	private String id;

	/**
	 * To jest id, które ustawił sobie sam agent przez fasadę {@link #register(String)}.
	 */
	private String globalId;

	/**
	 * To jest prezentacja tego co wizualnego sobie ustawił agent.
	 */
	private AbstractVisualMarker visualMarker;

	/**
	 * To jest kolejka behaviourów. Więcej informacji w dokumentacji {@link BehaviourQueue}
	 */
	private BehaviourQueue behaviourQueue;

	/**
	 * To jest kolejka message'y. Więcej informacji w dokumentacji {@link MessageQueue}
	 */
	private MessageQueue messageQueue;

	/**
	 * Czy zasoby agenta zostały już załadowane.
	 */
	private boolean resourcesLoaded;

	/**
	 * To są statusy w w jakim mogą być agenty. Aby sens był w miarę umiarkowanie zachowany powinno być to w wycinkach mniej
	 * więcej takich:
	 * 
	 * starts -> (ewentualnie delayed -> alive) alive -> (wait -> asleep -> (ewentualnie wakes up) -> alive) -> [...] -> killed
	 * lub finished lub crashed
	 */
	public enum Status {
		/**
		 * Agent wykonuje się na CPU.
		 */
		ALIVE,
		/**
		 * Agent śpi.
		 */
		ASLEEP,
		/**
		 * Agent czeka na opóźniony start.
		 */
		DELAYED,
		/**
		 * Agent zakończył wykonywanie normalnie.
		 */
		DEAD_FINISHED,
		/**
		 * Agenta zabito przez {@link Agent#kill(String)}.
		 */
		DEAD_KILLED,
		/**
		 * Agent zrobił błąd i się wywalił.
		 */
		DEAD_CRASHED;

		/**
		 * Ta metoda transformuje status w łatwo "przetworzony" na ekranie String.
		 * 
		 * @param agent
		 *            specyficzny agent
		 * @return opis statusu do wyświetlenia.
		 */
		public String toString(Agent agent) {
			// Stays null when the expiry has passed and is not -1, so the branches below then
			// print "starts" or "wakes up" instead of a count.
			String timeLeft = null;

			if (agent.timeoutExpiry - SimulationClock.getInstance().getTime() > 0) {
				// Remaining simulation time, e.g. expiry 150 at clock 100 gives "50".
				timeLeft = "" + (agent.timeoutExpiry - SimulationClock.getInstance().getTime());
			}
			// Checked after the countdown because -1 minus the clock is never positive, so the two
			// branches never overwrite each other.
			if (agent.timeoutExpiry == -1) {
				timeLeft = "infinitely";
			}

			switch (this) {
				case DELAYED:
					if (timeLeft == null) {
						return "starts";
					}
					return "delayed (" + timeLeft + ")";
				case ALIVE:
					return "";
				case ASLEEP:
					if (timeLeft == null) {
						return "wakes up";
					}
					return "asleep (" + timeLeft + ")";
				case DEAD_FINISHED:
					return "dead (finished)";
				case DEAD_KILLED:
					return "dead (killed)";
				case DEAD_CRASHED:
					return "dead (crashed)";
				default:
					return "";
			}
		}
	}

	public Agent() {
		behaviourQueue = new BehaviourQueue();
		messageQueue = new MessageQueue();
		// The unique id is registered while the subclass constructor has not yet run, but
		// getSimpleName only needs the runtime class, so the "Class#n" name is still correct.
		id = Scheduler.getInstance().getUniqueId(this);
	}

	// <<<<<<<<<<<< EXECUTION FACADE
	/**
	 * Przygotowuje kolejki wiadomości i behaviourów do następnego cyklu. Jeżeli agent ma spać, ustawia status
	 * {@link Status#ASLEEP} i czas zbudzenia.
	 */
	void prepareCycle() {
		// Messages are prepared before behaviours because prepareCycle on the behaviour queue lets
		// listeners consume from this queue.
		messageQueue.prepareCycle();
		// Reading the wake-up flag also clears it, so each wakeUp call interrupts at most one
		// sleep check.
		boolean asleep = behaviourQueue.prepareCycle(getWakeUpSignal(), messageQueue);
		if (asleep) {
			status = Status.ASLEEP;
			// Absolute expiry time, or -1 when the sleep has no limit; a displayed status uses it
			// for the countdown.
			timeoutExpiry = behaviourQueue.howLongShouldSleep();
		}
	}

	/**
	 * Wykonuje wszystkie gotowe na teraz behaviourów z aktualnej kolejki. Obsługuje flagę {@link #dieSignal}.
	 * 
	 * @return true - jeżeli się powiodło, false - jeżeli agent "is dead".
	 */
	boolean processAgent() {
		// An empty queue means no sleep and no pending behaviours, so the agent ends as finished
		// even when it was never killed.
		if (behaviourQueue.isEmpty()) {
			status = Status.DEAD_FINISHED;
			doFinish();
			return false;
		}
		// Checked only once per cycle, before running anything, so a kill sent during the loop
		// below takes effect next cycle.
		if (getDieSignal()) {
			status = Status.DEAD_KILLED;
			doFinish();
			return false;
		}

		try {
			Behaviour currentBehaviour = null;

			// Runs until the current list is empty; cyclic behaviours are pushed to the future
			// list, so they run again next cycle rather than looping forever here.
			while ((currentBehaviour = behaviourQueue.poll()) != null) {
				status = Status.ALIVE;
				currentBehaviour.doAction();

				if (currentBehaviour.isCyclic()) {
					behaviourQueue.push(currentBehaviour);
				}
			}
		} catch (Exception e) {
			// Any exception from one behaviour ends the whole agent; the remaining behaviours of
			// this cycle are skipped.
			status = Status.DEAD_CRASHED;
			doHandleCrash(e);
			return false;
		} catch (ThreadDeath e) {
			// The scheduler stopped this worker: the cycle took longer than maxAgentProcessingTime,
			// or a simulation is being loaded, which leaves this agent behind.
			if (Scheduler.getInstance().simulationStarted()) {
				status = Status.DEAD_CRASHED;
				doHandleCrash(new CycleTimeoutException("Cycle computation took too long"));
			}
			throw e;
		}

		return true;
	}

	/**
	 * Ta metoda jest zamykająca agenta, wykonuje wszystko to co musi być zrobione po śmierci.
	 */
	void doFinish() {
		// The agent is moved to the dead list before finish() runs, so an exception in finish
		// cannot keep it alive.
		Scheduler.getInstance().addDeadAgent(this);
		try {
			finish();
		} catch (Exception e) {
			// Błędy z finish() są ignorowane.
		}
	}

	/**
	 * Ta metoda jest obsługująca błędy, wykonuje wszystko to co musi być zrobione po wywaleniu się.
	 */
	void doHandleCrash(Exception handledException) {
		Scheduler.getInstance().addDeadAgent(this);
		try {
			// finish is skipped when handleCrash itself throws, since both share one try block.
			handleCrash(handledException);
			finish();
		} catch (Exception caughtException) {
			// Błędy z obsługi awarii są ignorowane.
		}
	}

	/**
	 * Ładuje zasoby agenta, jeżeli nie zostały jeszcze załadowane.
	 */
	void doLoadResources() {
		try {
			// The flag is set only after loadResources returns, so a failing load is retried on
			// the next cycle.
			if (!resourcesLoaded) {
				loadResources();
				resourcesLoaded = true;
			}
		} catch (Exception caughtException) {
			// Błędy ładowania zasobów są ignorowane.
		}
	}

	/**
	 * Metoda getterowa na(!) {@link #wakeUpSignal}. Robi coś takiego, że jak ją się wywoła, wtedy czyści ten wsakaźnik.
	 */
	synchronized boolean getWakeUpSignal() {
		boolean value = wakeUpSignal;
		// Read-and-clear holds the same lock as the setter, so a signal set meanwhile is not lost.
		wakeUpSignal = false;
		return value;
	}

	/**
	 * Metoda setterowa na {@link #wakeUpSignal}.
	 */
	synchronized void setWakeUpSignal(boolean wakeUpSignal) {
		this.wakeUpSignal = wakeUpSignal;
	}

	/**
	 * Metoda getterowa na(!) {@link #dieSignal}. Robi coś takiego, że jak ją się wywoła, wtedy czyści ten wsakaźnik.
	 */
	synchronized boolean getDieSignal() {
		boolean value = dieSignal;
		dieSignal = false;
		return value;
	}

	/**
	 * Metoda setterowa na {@link #dieSignal}.
	 */
	synchronized void setDieSignal(boolean dieSignal) {
		this.dieSignal = dieSignal;
	}

	/**
	 * Metoda pushująca wiadomość do {@link #messageQueue}.
	 */
	void pushMessage(Message message) {
		this.messageQueue.push(message);
	}

	/**
	 * Setter na {@link #args}
	 */
	void setArgs(String[] args) {
		this.args = args;
	}

	/**
	 * Setter na {@link #agentInstance}
	 */
	void setAgentInstance(AgentInstance agentInstance) {
		this.agentInstance = agentInstance;
	}

	/**
	 * Getter na {@link #agentInstance}
	 */
	AgentInstance getAgentInstance() {
		return agentInstance;
	}

	/**
	 * Formatuje logowane informacje.
	 * 
	 * @param msg
	 *            wiadomość do wysłania
	 * @param printTime
	 *            flaga czy to ma drukować czas
	 * @param printInfo
	 *            flaga czy to ma drukować info
	 * @return gotowe do wykorzystania Stringi
	 */
	String formatLog(String msg, boolean printTime, boolean printInfo) {
		String time = "";
		if (printTime) {
			time = String.format("[%s]", SimulationClock.getInstance().getPrintableTime());
		}

		String info = "";
		if (printInfo) {
			// The id is right-aligned in a 17-character field so log columns line up for ids up to
			// that length.
			info = String.format("(%17s) ", getId());
		}

		return time + info + msg;
	}

	// <<<<<<<<<<<< INITIALIZATION METHODS
	/**
	 * Tworzy agenta z podanej klasy i dodaje mu behaviour wywołujący {@link #init()} (od razu lub po opóźnieniu).
	 * 
	 * @param agentClassName
	 *            nazwa klasy, na bazie której ma być utworzony agent.
	 * @param argsString
	 *            argumenty agenta (oddzielone spacjami).
	 * @param delay
	 *            opóźnienie startu agenta; wartość &lt;= 0 oznacza start natychmiastowy.
	 * @return stworzoną instancję agenta lub null, jeżeli klasa nie jest agentem.
	 * @throws AgentInstantiationException
	 *             {@link AgentInstantiationException}
	 */
	static final Agent instatiateAgent(String agentClassName, String argsString, long delay) throws ClassNotFoundException,
			AgentInstantiationException {
		Object instance;

		try {
			// ClassNotFoundException is passed through to the caller unchanged, unlike the three
			// errors wrapped below.
			instance = DynamicCompiler.getCompiledInstance(agentClassName);
		} catch (InstantiationException e) {
			throw new AgentInstantiationException(e);
		} catch (IllegalAccessException e) {
			throw new AgentInstantiationException(e);
		} catch (NoClassDefFoundError e) {
			throw new AgentInstantiationException(e);
		}

		if (instance instanceof Agent) {
			final Agent agent = ((Agent) instance);
			agent.setAgentInstance(new AgentInstance(agentClassName, delay, argsString));

			// Split on single spaces, so "a  b" yields an empty middle argument; null gives one
			// empty argument, never an empty array.
			agent.setArgs(argsString == null ? new String[] { "" } : argsString.split(" "));

			Behaviour behaviour = null;
			if (delay <= 0) {
				behaviour = new OneShotBehaviour() {
					public void action() {
						agent.init();
					}
				};

				// An immediate start is shown as ALIVE at once; init still runs only when the
				// scheduler processes the agent.
				agent.status = Status.ALIVE;
			} else {
				behaviour = new DelayedOneShotBehaviour(delay) {
					public void action() {
						agent.status = Status.ALIVE;
						agent.init();
					}
				};
				((TimeoutableBehaviour) behaviour).skipFreezeTime();

				agent.status = Status.DELAYED;
				// Stored as an absolute time, e.g. clock 100 and delay 30 give expiry 130, which a
				// displayed status counts down.
				agent.timeoutExpiry = SimulationClock.getInstance().getTime() + delay;
			}

			agent.addBehaviour(behaviour);

			return agent;
		}

		// A class that compiles but does not extend Agent yields null rather than an exception;
		// spawn passes that null on to the scheduler.
		return null;
	}

	// <<<<<<<<<<<< FACADE
	/**
	 * Fasada, która dodaje behaviour do kolejki, co się dzieje w takiej kolejce opisane jest w documentacji do
	 * {@link BehaviourQueue}.
	 * 
	 * @param behaviour
	 *            {@link Behaviour} który ma być dodany do kolejki.
	 */
	public final void addBehaviour(Behaviour behaviour) {
		behaviourQueue.push(behaviour);
	}

	/**
	 * Fasada, która ustawia remove flagę na behaviourze.
	 * 
	 * @param behaviour
	 *            {@link Behaviour} który ma mieć ustawiony check.
	 */
	public final void removeBehaviour(Behaviour behaviour) {
		// Only marks the behaviour; it leaves the queue the next time future behaviours are
		// prepared.
		behaviour.remove();
	}

	/**
	 * Fasada, która rejestruje agenta w {@link Scheduler#registerId(Agent, String)}.
	 * 
	 * @param id
	 *            unikatowe id nadawane agentowi (można wysłać wiadomość).
	 * @throws GlobalIdException
	 *             gdy id jest zajęte przez innego agenta.
	 */
	public final void register(String id) throws GlobalIdException {
		if (!Scheduler.getInstance().registerId(this, id)) {
			throw new GlobalIdException("ID '" + id + "' is occupied by another agent.");
		}
		// globalId is set only after the scheduler accepts the id, so a taken id leaves the
		// previous one in place.
		globalId = id;
	}

	/**
	 * Fasada, która kasuje zarejestrowanie agenta w {@link Scheduler#unregisterId(Agent, String)}.
	 * 
	 * @throws GlobalIdException
	 *             GlobalIdException
	 */
	public final void unregister() throws GlobalIdException {
		Scheduler.getInstance().unregisterId(this, globalId);
		// Cleared unconditionally, even when globalId was already null.
		globalId = null;
	}

	/**
	 * Fasada, która wysyła wiadomość do drugiego agenta w {@link Scheduler#pushMessage(String, Message)}.
	 * 
	 * @param id
	 *            docelowy id do wysłania wiadomości
	 * @param message
	 *            {@link Message} do wysłania (free format).
	 * @return true - powodzenie, false - id nie istnieje.
	 */
	public final boolean send(String id, Message message) {
		return Scheduler.getInstance().pushMessage(id, message);
	}

	/**
	 * Fasada, która odbiera co najwyżej maxNumber wiadomości (leci {@link #receive(int, String)}).
	 * 
	 * @param maxNumber
	 *            maksymalna liczba wiadomości do pobrania
	 * @return lista message'y
	 */
	public final LinkedList<Message> receive(int maxNumber) {
		return receive(maxNumber, null);
	}

	/**
	 * Fasada, która odbiera co najwyżej maxNumber wiadomości pasujących do wzorca.
	 * 
	 * @param maxNumber
	 *            maksymalna liczba wiadomości do pobrania
	 * @param pattern
	 *            wzorzec wiadomości (null - dowolne)
	 * @return lista message'y
	 */
	public final LinkedList<Message> receive(int maxNumber, String pattern) {
		// A null pattern matches any message.
		return messageQueue.poll(maxNumber, pattern);
	}

	/**
	 * Fasada, która budzi agenta przez {@link Scheduler#wakeUp(String)}.
	 * 
	 * @param id
	 *            id do wybudzenia
	 * @return true - powodzenie, false - id nie istnieje.
	 */
	public final boolean wakeUp(String id) {
		return Scheduler.getInstance().wakeUp(id);
	}

	/**
	 * Fasada, która zabija agenta przez {@link Scheduler#kill(String)}.
	 * 
	 * @param id
	 *            id do zabicia
	 * @return true - powodzenie, false - id nie istnieje.
	 */
	public final boolean kill(String id) {
		return Scheduler.getInstance().kill(id);
	}

	/**
	 * Fasada, która dodaje nowych agentów do schedulera przez {@link Scheduler#addAgent(Agent)}. Korzysta z
	 * {@link Agent#instatiateAgent(String, String, long)}.
	 * 
	 * @param agentClassName
	 *            nazwa klasy, na bazie której ma być utworzony agent.
	 * @param argsString
	 *            argumenty agenta (do transferu).
	 * @param delay
	 *            czas po którym agent ma wywołać init.
	 * @param number
	 *            liczba instancji agentów.
	 * @throws AgentInstantiationException
	 *             {@link AgentInstantiationException}
	 */
	public static final void spawn(String agentClassName, String argsString, long delay, int number)
			throws ClassNotFoundException, AgentInstantiationException {
		for (int i = 0; i < number; i++) {
			// One instantiation per copy, each with its own unique id; a number of 0 or less
			// spawns nothing.
			Scheduler.getInstance().addAgent(instatiateAgent(agentClassName, argsString, delay));
		}
	}

	/**
	 * Zwraca {@link #args}.
	 * 
	 * @return argumenty agenta.
	 */
	public final String[] getArgs() {
		return args;
	}

	/**
	 * Fasada ułatwiająca komunikację z logiem.
	 * 
	 * @param msg
	 *            wiadomość do wysłania
	 */
	public final void consoleLog(String msg) {
		consoleLog(msg, true, true);
	}

	/**
	 * Fasada ułatwiająca komunikację z logiem.
	 * 
	 * @param msg
	 *            wiadomość do wysłania
	 * @param printTime
	 *            flaga czy to ma drukować czas
	 * @param printInfo
	 *            flaga czy to ma drukować info
	 */
	public final void consoleLog(String msg, boolean printTime, boolean printInfo) {
		Scheduler.getInstance().consoleLog(formatLog(msg, printTime, printInfo));
	}

	/**
	 * Fasada ułatwiająca komunikację z logiem.
	 * 
	 * @param msg
	 *            wiadomość do wysłania
	 */
	public final void fileLog(String msg) {
		fileLog(msg, true, true);
	}

	/**
	 * Fasada ułatwiająca komunikację z logiem.
	 * 
	 * @param msg
	 *            wiadomość do wysłania
	 * @param printTime
	 *            flaga czy to ma drukować czas
	 * @param printInfo
	 *            flaga czy to ma drukować info
	 */
	public final void fileLog(String msg, boolean printTime, boolean printInfo) {
		Scheduler.getInstance().fileLog(formatLog(msg, printTime, printInfo));
	}

	/**
	 * Fasada ułatwiająca komunikację z logiem.
	 * 
	 * @param msg
	 *            wiadomość do wysłania
	 */
	public final void log(String msg) {
		consoleLog(msg, true, true);
		fileLog(msg, true, true);
	}

	/**
	 * Fasada ułatwiająca komunikację z logiem.
	 * 
	 * @param msg
	 *            wiadomość do wysłania
	 * @param printTime
	 *            flaga czy to ma drukować czas
	 * @param printInfo
	 *            flaga czy to ma drukować info
	 */
	public final void log(String msg, boolean printTime, boolean printInfo) {
		consoleLog(msg, printTime, printInfo);
		fileLog(msg, printTime, printInfo);
	}

	/**
	 * Fasada ułatwiająca ustawienie wizualnego markera. Ta metoda rejestruje taką markera w
	 * {@link Scheduler#registerVisualMarker(Agent, AbstractVisualMarker)} po tym jak wywołuje
	 * {@link Scheduler#unregisterVisualMarker(Agent)}.
	 * 
	 * @param visualMarker
	 *            przykładowy {@link AbstractVisualMarker}
	 */
	public final void setVisualMarker(AbstractVisualMarker visualMarker) {
		// The old marker is unregistered first so an agent never has two registered markers;
		// passing null just removes it.
		Scheduler.getInstance().unregisterVisualMarker(this);

		this.visualMarker = visualMarker;
		if (visualMarker != null) {
			Scheduler.getInstance().registerVisualMarker(this, visualMarker);
		}
	}

	/**
	 * Geter na {@link #visualMarker}.
	 */
	public final AbstractVisualMarker getVisualMarker() {
		return visualMarker;
	}

	/**
	 * Zwraca globalne id, jeżeli jest ustawione, w przeciwnym razie unikatowe id.
	 * 
	 * @return "id" agenta.
	 */
	public final String getId() {
		// Messages, kills and wake-ups address agents by either id, since both are in the same
		// map.
		if (globalId != null) {
			return globalId;
		}
		return id;
	}

	/**
	 * @return unikatowe id agenta nadane przez scheduler.
	 */
	public final String getUniqueId() {
		return id;
	}

	/**
	 * @return globalne id agenta (lub null).
	 */
	public final String getGlobalId() {
		return globalId;
	}

	public final Status getStatus() {
		return status;
	}

	public final String getPrintableStatus() {
		// Null until a status is assigned; instatiateAgent always sets one before returning.
		return status.toString(this);
	}

	public long getTimeoutExpiry() {
		return timeoutExpiry;
	}

	/**
	 * Funkcje init i finish są wykonywane ONCE per agent instance.
	 */
	// <<<<<<<<<<<< INITIALIZATION METHODS
	public abstract void init();

	/**
	 * Wywoływana, gdy agent się wywali (przez {@link #doHandleCrash(Exception)}); potem wywoływane jest {@link #finish()}.
	 * 
	 * @param caughtException
	 *            - złapany wyjątek.
	 */
	public abstract void handleCrash(Exception caughtException);

	/**
	 * @see #init()
	 */
	public abstract void finish();

	/**
	 * Ładuje zasoby agenta.
	 */
	public void loadResources() {
		/*
		 * Domyślnie nie musi robić nic.
		 */
	}

	public final Image loadImage(String path) throws IOException {
		return imageLoader.loadImage(path);
	}
}
