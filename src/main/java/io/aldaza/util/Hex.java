package io.aldaza.util;

/**
 * Lower-case hexadecimal text of bytes.
 */
public class Hex {

    public static String encode(byte[] data) {
        // Two characters per byte: bytes 0x0a, 0xff give "0aff".
        return java.util.HexFormat.of().formatHex(data);
    }
}
