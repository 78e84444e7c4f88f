package io.aldaza;

/**
 * Thrown when the key distribution service can't be reached or refuses a request.
 */
public class KDSException extends AldazaException {

    public KDSException(String message, Object... args) {
        // Args are format arguments, as for AldazaException.
        super(message, args);
    }
}
