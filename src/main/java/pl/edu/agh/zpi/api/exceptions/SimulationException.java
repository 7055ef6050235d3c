package pl.edu.agh.zpi.api.exceptions;

/**
 * Wyjątek rzucany w przypadku problemów pracy symulacji.
 */
public class SimulationException extends RuntimeException {

    /**
     * Unchecked; reason becomes the message returned by getMessage().
     */
    public SimulationException(String reason) {
        super(reason);
    }

}
