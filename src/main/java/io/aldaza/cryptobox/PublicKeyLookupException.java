package io.aldaza.cryptobox;

import io.aldaza.AldazaException;

/**
 * An exception that is thrown if a public key lookup fails.
 */
public class PublicKeyLookupException extends AldazaException {
    /**
     * Message and args go unchanged to AldazaException, which handles any formatting of args into
     * the message.
     */
    public PublicKeyLookupException(final String message, final Object... args) {
        super(message, args);
    }
}
