/*
 * Computes the HMAC-SHA1 of data under key with the JCA Mac; a missing algorithm or a rejected key
 * becomes an IllegalStateException.
 */
package io.aldaza.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;

public class HmacSHA1 {

    public static byte[] hash(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
