package pl.edu.agh.zpi.api;

/**
 * Klasa przechowująca znacznik czasu skojarzony z daną nicią i agentem.
 */ 
public class ThreadTimestamp {
    
    /**
     * No field is final. The setters let each value change after construction, and nothing here
     * rejects null.
     */
    private ThreadId threadId;
    private long timestamp;
    private Agent agent;

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}
	
    public ThreadId getThreadId() {
        return threadId;
    }
    
    public void setThreadId(ThreadId threadId) {
        this.threadId = threadId;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * Konstruktor klasy znacznikowej, ustawiający parametry nici.
     * @param threadId - identyfikator nici.
     * @param timestamp - znacznik czasu
     * @param agent - agent
     */
    public ThreadTimestamp(ThreadId threadId, long timestamp, Agent agent) {
        this.threadId = threadId;
        this.timestamp = timestamp;
        this.agent = agent;
    }
}
