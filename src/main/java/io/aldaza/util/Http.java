package io.aldaza.util;

/**
 * HTTP message bodies.
 */
public class Http {

    /**
     * Removes the chunked transfer coding from a body that ends in the last chunk "0\r\n\r\n";
     * any other body is returned unchanged.
     */
    public static String decode(String body) {
        // A body with trailer fields after the last chunk does not end this way and is returned as
        // it is.
        if (!body.endsWith("0\r\n\r\n")) {
            return body;
        }
        StringBuilder decoded = new StringBuilder();
        int position = 0;
        while (true) {
            int lineEnd = body.indexOf("\r\n", position);
            String size = body.substring(position, lineEnd).split(";")[0].trim();
            int length = Integer.parseInt(size, 16);
            if (length == 0) {
                return decoded.toString();
            }
            decoded.append(body, lineEnd + 2, lineEnd + 2 + length);
            // Skips the data and its CRLF. For "5\r\nhello\r\n0\r\n\r\n" the next size line starts
            // at 10.
            position = lineEnd + 2 + length + 2;
        }
    }
}
