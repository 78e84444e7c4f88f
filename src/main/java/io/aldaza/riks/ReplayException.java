/*
 * Signals that a nonce was reused, always with one fixed message.
 */
package io.aldaza.riks;

import io.aldaza.AldazaException;

class ReplayException extends AldazaException {

    ReplayException() {
        super("Nonce has already been used.");
    }

}
