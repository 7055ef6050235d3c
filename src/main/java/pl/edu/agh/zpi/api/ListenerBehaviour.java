/*
 * Behaviour that takes up to inboxSize messages from a MessageQueue, optionally only those whose
 * content matches the regular expression pattern, and reports itself ready once it holds any or
 * its timeout has run out.
 */
package pl.edu.agh.zpi.api;

import java.util.LinkedList;

public abstract class ListenerBehaviour extends TimeoutableBehaviour{
	
	private LinkedList<Message> receivedMessages;
	private int inboxSize;
	private String pattern;
	
	public ListenerBehaviour(long timeout, int inboxSize) {
		super(timeout);
		this.inboxSize = inboxSize;
		this.pattern = null;
	}

	public ListenerBehaviour(long timeout, int inboxSize, String pattern) {
		super(timeout);
		this.inboxSize = inboxSize;
		this.pattern = pattern;
	}

	public LinkedList<Message> getReceivedMessages() {
		return receivedMessages;
	}
	
	public int getInboxSize() {
		return inboxSize;
	}
	
	public String getPattern() {
		return pattern;
	}
	
	void consumeMessages(MessageQueue messageQueue) {
		// Replaces the previous batch; a null pattern takes every message, and an inboxSize of
		// zero or less sets no limit.
		receivedMessages = messageQueue.poll(inboxSize, pattern);
	}
	
	@Override
	boolean ready() {
		// receivedMessages is null until consumeMessages has run, so that call must come first.
		return !receivedMessages.isEmpty() || readyIn() <= 0;
	}

}
