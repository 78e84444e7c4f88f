package io.aldaza;

/**
 * Base of the library's checked exceptions; the message is formatted with String.format when
 * args are given.
 */
public class AldazaException extends Exception {

    public AldazaException(String message, Object... args) {
        // Without args the message is used as is, so a literal % needs no escaping.
        super(args.length == 0 ? message : String.format(message, args));
    }
}
