package pl.edu.agh.zpi.api.exceptions;

/**
 * Wyjątek rzucany w przypadku problemów z nadawaniem globalnych identyfikatorów.
 */
public class GlobalIdException extends Exception {

    /**
     * Checked, so callers must catch or declare it.
     */
    public GlobalIdException(String reason) {
        super(reason);
    }

}
