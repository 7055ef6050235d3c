package pl.edu.agh.zpi.api.exceptions;

/**
 * Wyjątek rzucany w przypadku przekroczenia czasu trwania cyklu.
 */
public class CycleTimeoutException extends RuntimeException {

    /**
     * Unchecked, so it can leave methods that do not declare it.
     */
    public CycleTimeoutException(String reason) {
        super(reason);
    }
}
