package io.aldaza.util;

/**
 * Base64 with the standard alphabet and padding.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String encoded) {
        // Characters outside the standard alphabet, such as - and _, make this throw
        // IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(encoded);
    }
}
