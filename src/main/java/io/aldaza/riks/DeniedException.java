package io.aldaza.riks;

import io.aldaza.AldazaException;

/**
 * Thrown when the owner of a key denies it.
 */
public class DeniedException extends AldazaException {

    public DeniedException(String message, Object... args) {
        // Args are format arguments, as for AldazaException.
        super(message, args);
    }
}
