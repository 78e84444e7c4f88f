package io.aldaza.cryptobox;

import io.aldaza.FileStorage;
import io.aldaza.Filter;
import io.aldaza.Future;
import io.aldaza.AldazaException;
import io.aldaza.Inbox;
import io.aldaza.Json;
import io.aldaza.KDSException;
import io.aldaza.Log;
import io.aldaza.Notifier;
import io.aldaza.Storage;
import io.aldaza.outbox.Outbox;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.util.function.Consumer;

/**
 * Streamlined cryptography functions.
 * 
 * <p>
 * Combines all of the cryptographic functions of the cryptography classes into one user-friendly interface.
 * </p>
 *
 */
public class Cryptobox {

	private final PublicKeyLookup publicKeyLookup;
	private final Credentials credentials;
	private final Outbox outbox;
	private final PublicKeyCache cache;
	private final Notifier notifier;
	
	public Cryptobox(String uid, String password, Json config, Storage storage) throws IOException, KDSException, CertificateException {
		
		Configuration.checkConfiguration(config);
		
		// Every uid is turned into this hex SHA-256 address before it reaches the key service or
		// the message service.
		String address = getAddress(uid);
		
		String kdsRootCertificate = config.get("kds_root_certificate").toString();
		// The config value may be either the PEM text or a path to a file holding it; the file is
		// read only when the value is not already PEM.
		if (!CertificateParser.isPEM(kdsRootCertificate)) {
			// The file bytes are decoded with the platform default charset.
			kdsRootCertificate = new String(new FileStorage().open(kdsRootCertificate).read());
			if (!CertificateParser.isPEM(kdsRootCertificate)) {
				throw new IllegalArgumentException("KDS root certificate file does not contain a valid PEM.");
			}
		}
		
		publicKeyLookup = new PublicKeyLookup(config.get("kds_host").toString(), config.get("kds_port").toInt(), config.get("kds_api_key").toString(), CertificateParser.fromPEM(kdsRootCertificate));
		// Must follow the publicKeyLookup assignment, because a first run registers the address
		// through it.
		credentials = initCredentials(storage, address, password);
		
		outbox = new Outbox(address,
				config.get("msg_host").toString(), config.get("msg_port").toInt(), config.get("msg_api_key").toString());
		cache = new PublicKeyCache(publicKeyLookup, config.get("kds_cache_expiration").toLong(), storage.open(".pep"), password);
		
		notifier = new Notifier();
		// Incoming messages are decrypted against the sender's origin, and only the plaintext goes
		// on to the attached inboxes; failures are logged and dropped.
		outbox.attachInbox((data, options) -> decrypt(Json.parse(data), options.get("origin").toString())
				.then(decryptedData -> notifier.notify(decryptedData, options))
				.onError(Log::exception));

	}

	private Credentials initCredentials(Storage storage, String address, String password) throws KDSException, IOException {
		// Stored credentials win; registration happens only when no ".key" entry exists, and its
		// result is saved so later runs reuse the same keys.
		if (storage.exists(".key")) {
			return Credentials.load(storage.open(".key"), password);
		}
		Credentials cryptoBoxCredentials = publicKeyLookup.registerAddress(address, password);
		cryptoBoxCredentials.save(storage.open(".key"), password);
		return cryptoBoxCredentials;
	}

	public void attachInbox(Inbox inbox) {
	    attachInbox(inbox, null);
	}
	
	public void attachInbox(Inbox inbox, Filter filter) {
	    notifier.addInbox(inbox, filter);
	}
	
	public void detachInbox(Inbox inbox) {
	    detachInbox(inbox, null);
	}
	
	public void detachInbox(Inbox inbox, Filter filter) {
	    notifier.removeInbox(inbox, filter);
	}
	
	public void start() {
	    // History is requested from the cached ticket before the live connection starts, and each
	    // new ticket is written back to the cache.
	    outbox.startHistory(cache.getTicket(), cache::updateTicket);
		outbox.start();
	}
	
	public void close() {
	    outbox.close();
	}
	
	public void put(String to, byte[] data) {
	    put(to, data, null);
	}
	
	public void put(String to, byte[] data, Json options) {
	    put(to, data, options, null);
	}
	
	public void put(String to, byte[] data, Json options, Inbox inbox) {
	    put(to, data, options, inbox, null);
	}
	
	/**
	 * Encryption and send run asynchronously and this method returns at once; the inbox argument is
	 * not used here, and an encryption failure goes to failureCallback when one is given.
	 */
	public void put(String to, byte[] data, Json options, Inbox inbox, Consumer<Exception> failureCallback) {
	    encrypt(to, data)
	        .then(encryptedData -> outbox.put(getAddress(to), encryptedData, options))
	        .onError(e -> { if (failureCallback != null) failureCallback.accept(e); });
	}
	
	/**
	 * Derives the shared symmetric key from the recipient's public negotiation key and our private
	 * one, fetching the public key first when it is not cached.
	 */
	private Future<byte[]> negotiate(String address) {
	    if (address == null) {
            throw new IllegalArgumentException("Recipient cannot be null.");
        }
	    Future<byte[]> result = new Future<>();
	    if (!cache.getPublicNegotiationKeys().has(address)) {
	        try {
	            cache.fetch(address);
	        } catch (KDSException e) {
	            // On a fetch failure the result is already failed, but the cache lookup below
	            // still runs.
	            result.set(e);
	        }
	    }
        cache.getPublicNegotiationKeys().get(address)
            .then(publicNegotiationKey -> {
                try {
                    result.set(Crypto.agree(publicNegotiationKey, credentials.getPrivateNegotiationKey()));
                } catch (InvalidKeyException e) {
                    result.set(e);
                }})
            .onError(result::set);
        return result;
	}
	
	/**
	 * Encrypt data to a recipient uid.
	 * 
	 * @param to The uid of the recipient.
	 * @param data The data to encrypt.
	 * 
	 * @return The UTF8 encoded version of the Json. It has two fields VERSION and CIPHER_TEXT.
	 */
	public Future<byte[]> encrypt(String to, byte[] data) {
	    if (data == null) {
            throw new IllegalArgumentException("Payload cannot be null.");
        }
	    Future<byte[]> result = new Future<>();
	    negotiate(getAddress(to))
	        .then(symKey -> 
	        result.set(new Json() {{set("CIPHER_TEXT", Base64.encode(Crypto.encrypt(data, symKey))); set("VERSION", "1.0.0");}}.toUTF8()))
	        .onError(result::set);
	    return result;
	}

	/**
	 * Decrypts Json encrypted by an uid.
	 * 
	 * @param from The uid who encrypted this message
	 * @param data The UTF8 encoded Json. It has two fields VERSION and CIPHER_TEXT.
	 * 
	 * @return The decrypted bytes.
	 */
	public Future<byte[]> decrypt(String from, byte[] data) {
	    return decrypt(Json.parse(data), getAddress(from));
	}

	private Future<byte[]> decrypt(Json message, String address) {
	    // Format checks come before negotiation, so a bad payload fails without a key lookup.
	    if (!message.has("CIPHER_TEXT")) {
            return new Future<>(new AldazaException("Missing ciphertext in payload."));
        }
        if (!message.has("VERSION")) {
            return new Future<>(new AldazaException("Missing decrypt protocol version in payload."));
        }
        if (!message.get("VERSION").toString().equals("1.0.0")) {
            return new Future<>(new AldazaException("Mismatch in decrypt protocol version. (Received encrypted message using protocol %s, expected %s.)", message.get("VERSION").toString(), "1.0.0"));
        }
	    Future<byte[]> result = new Future<>();
	    negotiate(address)
	        .then(symKey -> 
		        result.set(Crypto.decrypt(Base64.decode(message.get("CIPHER_TEXT").toString()), symKey, message.get("VERSION").toString())))
		    .onError(result::set);
	    return result;
	}

	/**
	 * Signs data using the current user's credentials.
	 * 
	 * @param data The original bytes to be signed.
	 * 
	 * @return The signature.
	 */
	public byte[] sign(byte[] data) {
		// A rejected signing key is rethrown unchecked, so callers see no checked exception.
		try {
            return Crypto.sign(data, credentials.getSigningKey());
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
	}

	/**
	 * Verify a signature over data.
	 * 
	 * @param data The signed bytes.
	 * @param signature The message signature.
	 * @param uid The originating uid.
	 * 
	 * @return True if the signature is valid.
	 * @throws KDSException
	 */
	public boolean verify(byte[] data, byte[] signature, String uid) throws KDSException {
	    try {
            String address = getAddress(uid);
            // Verification keys are fetched on demand the first time an address is seen.
            if (!cache.getVerificationKeys().has(address)) {
                cache.fetch(address);
            }
            return Crypto.verify(data, signature, cache.getVerificationKeys().get(address).get());
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * For example, uid "alice" gives 64 hex characters, the SHA-256 of its UTF-8 bytes.
	 */
	private static String getAddress(String uid) {
		return Hex.encode(SHA256.hash(uid.getBytes(StandardCharsets.UTF_8)));
	}
}
