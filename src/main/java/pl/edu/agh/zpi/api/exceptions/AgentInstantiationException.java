/*
 * Checked exception raised when a new agent instance cannot be created; each constructor only
 * forwards its message, cause and flags to Exception.
 */
package pl.edu.agh.zpi.api.exceptions;

/**
 * Wyjątek rzucany w przypadku problemów podczas tworzenia nowej instancji agenta.
 *
 */
public class AgentInstantiationException extends Exception {
    public AgentInstantiationException() {
    }

    public AgentInstantiationException(String message) {
        super(message);
    }

    public AgentInstantiationException(Throwable cause) {
        super(cause);
    }

    public AgentInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With writableStackTrace false, no stack trace is recorded.
     */
    public AgentInstantiationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
