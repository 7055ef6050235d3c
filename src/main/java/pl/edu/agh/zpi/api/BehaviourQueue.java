package pl.edu.agh.zpi.api;

import java.util.LinkedList;

/**
 * To jest system zarządzana behaviourami i dbanie o ich sleepowanie.
 */
public class BehaviourQueue {
	/**
	 * Behaviour gotowe do wykonania w bieżącym cyklu.
	 */
	LinkedList<Behaviour> currentBehaviours;
	
	/**
	 * Behaviour oczekujące na kolejne cykle.
	 */
	LinkedList<Behaviour> futureBehaviours;

	/**
	 * Aktualny behaviour usypiający agenta (lub null).
	 */
	SleepBehaviour sleepBehaviour;

	BehaviourQueue() {
		currentBehaviours = new LinkedList<Behaviour>();
		futureBehaviours = new LinkedList<Behaviour>();
		sleepBehaviour = null;
	}

	/**
	 * @return czy jest pusta.
	 */
	boolean isEmpty() {
		// A pending sleep counts as content, so a sleeping agent with no other behaviours is not
		// finished.
		return sleepBehaviour == null && currentBehaviours.isEmpty() && futureBehaviours.isEmpty();
	}

	/**
	 * Ta metoda mówi, do kiedy powinien być uśpiony agent, na bazie {@link SleepBehaviour}.
	 * 
	 * @return Czas zbudzenia agenta; 0 gdy nie śpi, -1, czyli sen bezczasowy.
	 */
	long howLongShouldSleep() {
		if (sleepBehaviour == null) {
			return 0;
		}
		if (sleepBehaviour.getTimeout() == -1) {
			return -1;
		}

		// Converts the remaining wait into an absolute simulation time.
		return SimulationClock.getInstance().getTime() + sleepBehaviour.readyIn();
	}

	/**
	 * Fasada buforowania kolejki. Kopiuje future behaviorsy do current.
	 * 
	 * @param wakeUp
	 *            flaga budzenia.
	 * @param messageQueue
	 *            kolejka wiadomości w oczekiwaniu.
	 * @return boolean czy ma spać.
	 */
	boolean prepareCycle(boolean wakeUp, MessageQueue messageQueue) {
		if (sleepBehaviour != null) {
			// The wake-up flag is passed each cycle, so false clears an earlier interrupt.
			sleepBehaviour.setInterrupted(wakeUp);

			if (sleepBehaviour.ready()) {
				prepareBehaviours(messageQueue);
				// Put first so the sleep behaviour's own action runs before the others released
				// this cycle.
				currentBehaviours.addFirst(sleepBehaviour);
				sleepBehaviour = null;

				return false;
			}

			// Timed behaviours are frozen so their delays do not run down while the agent sleeps.
			for (Behaviour behaviour : futureBehaviours) {
				if (behaviour instanceof TimeoutableBehaviour) {
					((TimeoutableBehaviour) behaviour).freeze();
				}
			}

			return true;
		}

		prepareBehaviours(messageQueue);
		return false;
	}

	/**
	 * Przenosi gotowe behaviour z {@link #futureBehaviours} do {@link #currentBehaviours}, usuwając oznaczone do usunięcia.
	 * Listenery najpierw pobierają wiadomości z kolejki.
	 */
	void prepareBehaviours(MessageQueue messageQueue) {
		currentBehaviours.clear();
		// remove(i--) keeps the index in step after a removal, so no element is skipped.
		for (int i = 0; i < futureBehaviours.size(); i++) {
			final Behaviour behaviour = futureBehaviours.get(i);

			if (behaviour.shouldRemove()) {
				futureBehaviours.remove(i--);
				continue;
			}

			/*
			 * Listener consumes messages before its readiness is checked, within the same loop.
			 */

			if (behaviour instanceof ListenerBehaviour) {
				((ListenerBehaviour) behaviour).consumeMessages(messageQueue);
			}

			if (behaviour.ready()) {
				currentBehaviours.add(futureBehaviours.remove(i--));
			}
		}
	}

	/**
	 * Dodaje behaviour do kolejki. {@link SleepBehaviour} zastępuje obecny, jeżeli ma dłuższy timeout.
	 * 
	 * @param behaviour
	 *            {@link Behaviour} do wrzucenia do kolejki.
	 */
	void push(Behaviour behaviour) {
		if (behaviour instanceof SleepBehaviour) {
			SleepBehaviour newSleepBehaviour = (SleepBehaviour) behaviour;

			if (sleepBehaviour != null) {
				// Only one sleep is kept: the longer timeout wins, and an equal one keeps the old
				// object. Compared unsigned, an endless sleep (-1) is the longest.
				if (Long.compareUnsigned(sleepBehaviour.getTimeout(), newSleepBehaviour.getTimeout()) < 0) {
					sleepBehaviour = newSleepBehaviour;
				}
			} else {
				sleepBehaviour = newSleepBehaviour;
			}
		} else {
			futureBehaviours.addLast(behaviour);
		}
	}

	/**
	 * @return pierwszy behaviour <u>na current kolejce</u> (lub null).
	 */
	Behaviour poll() {
		if (currentBehaviours.size() == 0) {
			return null;
		}
		return currentBehaviours.removeFirst();
	}
}
