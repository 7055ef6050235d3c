package pl.edu.agh.zpi.api;

import java.util.LinkedList;

/**
 * This class stores messages sent to agent
 *
 */
public class MessageQueue {
	/**
	 * Messages pushed during a cycle go to futureMessages and only become visible after
	 * prepareCycle, so each agent sees a stable inbox for the whole cycle.
	 */
	LinkedList<Message> currentMessages = new LinkedList<Message>();
	LinkedList<Message> futureMessages = new LinkedList<Message>();
	
	public synchronized void prepareCycle() {
		// Synchronized with push, so a message pushed during this swap is not lost.
		currentMessages.addAll(futureMessages);
		futureMessages = new LinkedList<Message>();
	}
	
	public void push(Message message) {
		synchronized (this) {
			futureMessages.addLast(message);
		}
	}
	
	/**
	 * Removes and returns up to maxNumber messages in arrival order; a null pattern takes any
	 * message, otherwise the whole content must match the regex. A maxNumber of zero or below
	 * never triggers the limit, so every match is taken.
	 */
	public LinkedList<Message> poll(int maxNumber, String pattern) {
		LinkedList<Message> result = new LinkedList<Message>();
		
		for(int i=0; i< currentMessages.size(); i++){
			if (pattern == null) {
				// i-- keeps the index on the element that slid into the removed slot.
				result.addLast(currentMessages.remove(i--));
			} else {
				if (currentMessages.get(i).getContent().matches(pattern)) {
					result.addLast(currentMessages.remove(i--));
				}
			}
			if (maxNumber > 0 && result.size() == maxNumber) {
				break;
			}
		}
		
		return result;
	}
}
