package pl.edu.agh.zpi.api;

import pl.edu.agh.zpi.compiler.AgentBehaviourSecurityManager;

/**
 * Klasa reprezentująca wątek obsługujący kolejkę agentów.
 */
public class WorkerThread extends Thread {

    /**
     * Referencja do współdzielonej z innymi wątkami kolejki agentów.
     */
    private AgentQueue queue;
    
    /**
     * Identyfikator wątku.
     */
    private ThreadId threadId;
    
    /**
     * Atrybut przechowywujący status wątku.
     */
    private volatile boolean isAlive = true;
    
    /**
     * @return identyfikator wątku.
     */
    public ThreadId getThreadId() {
        return threadId;
    }

    /**
     * Konstruktor inicjalizujący wątek obsługi kolejki agentów.
     * @param id - identyfikator wątku
     * @param queue - referencja do kolejki agentów
     */
    public WorkerThread(ThreadId id, AgentQueue queue) {
        // wątki, które uruchomi kod agenta, dziedziczą tę grupę, więc i je sprawdza sandbox
        super(AgentBehaviourSecurityManager.AGENT_THREADS, (Runnable) null);
        this.queue = queue;
        threadId = id;
        setName("WorkerThread#" + id.getId());
    }

    /**
     * Metoda wykonująca cykl pracy wątku.
     */
    @Override
    public void run() {
        // isAlive is volatile, so a kill() from another thread is seen on the next pass of the
        // loop.
        while (isAlive) {
            // The agent is processed outside the synchronized block, so other workers can poll the
            // queue meanwhile.
            Agent agent = null;
            // zajmij sekcję krytyczną
            synchronized (queue) {
                // czekaj na agenta
                while ((agent = queue.pollAgent(threadId)) == null) {
                    try {
                        // czekaj na pojawienie się agentów w kolejce
                        queue.wait();
                    } catch (InterruptedException e) {
                        // przerwany wątek kończy pracę
                        return;
                    }
                }
            }

            // wykonaj agenta
            queue.agentProcessingFinished(threadId, agent.processAgent());
            // w kolejnej turze wchodzi w sekcję krytyczną
        }
    }
    
    /**
     * Metoda zabijająca wątek poprzez przestawienie flagi isAlive i przerwanie czekania na agentów.
     */
    public void kill(){
    	// The flag is set first, so a thread busy with an agent stops after it. interrupt() ends a
    	// thread blocked in wait().
    	isAlive = false;
    	interrupt();
    }
}
