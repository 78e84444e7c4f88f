/*
 * HTTP client for the KDS key endpoint. The constructor builds an HTTPS client whose only trust
 * anchor is the given root. registerAddress PUTs new public keys under an address and lookup GETs
 * them back. Both go through send, which adds the API key and a timeout and turns I/O failures
 * into KDSException.
 */
package io.aldaza.cryptobox;

import io.aldaza.Json;
import io.aldaza.KDSException;
import io.aldaza.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;

/**
 * Registers and looks up public keys at the key distribution service (KDS), over HTTPS that
 * trusts the KDS root certificate alone.
 */
class PublicKeyLookup {

    private final HttpClient client;
    private final String url;
    private final String apiKey;

    PublicKeyLookup(String host, int port, String apiKey, X509Certificate root) {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty keystore must be loaded before entries can be set; the root is its only
            // entry, so only chains to that root are accepted.
            trusted.load(null, null);
            trusted.setCertificateEntry("kds", root);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; a null random makes
            // the context use its default source.
            context.init(null, trustManagers.getTrustManagers(), null);
            client = HttpClient.newBuilder().sslContext(context).version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(10)).build();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
        // Requests go to this base plus the raw address; URI.create throws
        // IllegalArgumentException when that makes an invalid URI.
        this.url = "https://" + host + ":" + port + "/keys/";
        this.apiKey = apiKey;
    }

    /**
     * Makes new credentials for the address and publishes their public halves.
     */
    Credentials registerAddress(String address, String password) throws KDSException {
        // The keys are made locally. The request body carries only the public halves and the
        // password, and the returned credentials hold the private keys for the caller to keep.
        Credentials credentials = Credentials.generate();
        Json keys = new Json()
                .set("negotiation_key", Base64.encode(credentials.getPublicNegotiationKey().getEncoded()))
                .set("verification_key", Base64.encode(credentials.getVerificationKey().getEncoded()))
                .set("password", password);
        int status = send(HttpRequest.newBuilder(URI.create(url + address)).PUT(HttpRequest.BodyPublishers.ofByteArray(keys.toUTF8()))).statusCode();
        // Only 204 counts as success; any other status, even another 2xx, is treated as a refusal.
        if (status != 204) {
            throw new KDSException("The KDS refused to register the address (status %d).", status);
        }
        return credentials;
    }

    /**
     * The address's public negotiation key and verification key, in that order.
     */
    PublicKey[] lookup(String address) throws KDSException, PublicKeyLookupException {
        HttpResponse<byte[]> response = send(HttpRequest.newBuilder(URI.create(url + address)).GET());
        // 404 alone means the KDS lacks the address and gets its own exception, which
        // PublicKeyCache records; other non-200 replies become KDSException.
        if (response.statusCode() == 404) {
            throw new PublicKeyLookupException("The KDS has no keys for address %s.", address);
        }
        if (response.statusCode() != 200) {
            throw new KDSException("The KDS refused the lookup (status %d).", response.statusCode());
        }
        Json keys = Json.parse(response.body());
        try {
            return new PublicKey[] { Credentials.publicKey(keys.get("negotiation_key").toString()),
                    Credentials.publicKey(keys.get("verification_key").toString()) };
        } catch (GeneralSecurityException e) {
            // A key that doesn't decode is reported as a KDS fault, not as a missing address.
            throw new KDSException("The KDS sent a malformed key for address %s.", address);
        }
    }

    private HttpResponse<byte[]> send(HttpRequest.Builder request) throws KDSException {
        try {
            // Every request carries the API key header and a 30-second response timeout, beside
            // the 10-second connect timeout.
            return client.send(request.header("X-API-Key", apiKey).timeout(Duration.ofSeconds(30)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new KDSException("The KDS can't be reached: %s", e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interrupt becomes a KDSException.
            Thread.currentThread().interrupt();
            throw new KDSException("Interrupted while asking the KDS.");
        }
    }
}
