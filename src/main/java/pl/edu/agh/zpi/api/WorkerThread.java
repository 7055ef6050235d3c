package pl.edu.agh.zpi.api;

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
    private boolean isAlive = true;
    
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
        this.queue = queue;
        threadId = id;
        setName("WorkerThread#" + id.getId());
    }

    /**
     * Metoda wykonująca cykl pracy wątku.
     */
    @Override
    public void run() {
        while (isAlive) {
            Agent agent = null;
            // zajmij sekcję krytyczną
            synchronized (queue) {
                // czekaj na agenta
                while ((agent = queue.pollAgent(threadId)) == null) {
                    try {
                        // czekaj na pojawienie się agentów w kolejce
                        queue.wait();
                    } catch (InterruptedException ignore) {
                    }
                }
            }

            // wykonaj agenta
            queue.agentProcessingFinished(threadId, agent.processAgent());
            // w kolejnej turze wchodzi w sekcję krytyczną
        }
    }
    
    /**
     * Metoda zabijająca wątek poprzez przestawienie flagi isAlive.
     */
    public void kill(){
    	isAlive = false;
    }
}
