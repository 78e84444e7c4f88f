/*
 * Checks for and parses a certificate in PEM form.
 */
package io.aldaza.cryptobox;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads X.509 certificates in PEM text.
 */
class CertificateParser {

    /**
     * This only checks that both markers appear; the text between them is not validated until
     * fromPEM.
     */
    static boolean isPEM(String text) {
        return text.contains("-----BEGIN CERTIFICATE-----") && text.contains("-----END CERTIFICATE-----");
    }

    static X509Certificate fromPEM(String pem) throws CertificateException {
        // PEM is ASCII text, so its US-ASCII bytes feed the X.509 factory.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }
}
