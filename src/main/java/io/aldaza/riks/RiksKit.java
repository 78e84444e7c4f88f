package io.aldaza.riks;

import io.aldaza.FileStorage;
import io.aldaza.Future;
import io.aldaza.AldazaException;
import io.aldaza.Json;
import io.aldaza.KDSException;
import io.aldaza.Storage;
import io.aldaza.Worker;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;

/**
* RiksKit is an encryption abstraction for a decentralized ecosystem.
* Outgoing data is encrypted and signed, incoming data is verified and
* decrypted. Keys can be requested from peers or pre-shared with them.
* <p>
* Each RiksKit instance can be used to send encrypted, signed data, and to
* verify and decrypt received data. Each instance belongs to a single user,
* identified by a string uid. The whitelist enumerates the permitted uids
* that are trusted.
*/
public class RiksKit {
    private final Worker worker = new Worker();
    private final String uid;
    private final Cryptobox cryptobox;
    private final SymKeyCache cache;
    private final ReplayProtector replayProtector;
    private final KeySharer keySharer;

    private static Storage openStorage(Json config, String uid) {
        if (!config.has("storage_path"))
            throw new IllegalArgumentException(String.format("[Configuration] %s is missing.", "storage_path"));
        if (!config.get("storage_path").isString())
            throw new IllegalArgumentException(String.format("[Configuration] %s must be a string.", "storage_path"));
        // Storage lives in a subdirectory named by the hex SHA-256 of the UTF-8 uid, so each uid
        // gets its own directory under storage_path whatever characters the uid holds.
        return new FileStorage(new File(config.get("storage_path").toString(), Hex.encode(SHA256.hash(uid.getBytes(StandardCharsets.UTF_8)))));
    }

    /**
    * Create a new RiksKit instance identified by uid. It will also
    * attach a cryptobox instance using the default configuration.
    * @param uid The identifier of this instance.
    * @param password The password to decrypt local secrets.
    * @param whitelist List of peers' uids trusted to source data.
    * @throws IOException if an io error occurs.
    * @throws KDSException if an encryption error occurs.
    * @throws CertificateException if a certificate error occurs.
    */
    public RiksKit(String uid, String password, Whitelist whitelist) throws IOException, KDSException, CertificateException {
        this(uid, password, whitelist, "default.config");
    }

    /**
    * Create a new RiksKit instance identified by uid. It will also
    * attach a cryptobox instance using a configuration located at
    * the specified path.
    * @param uid The identifier of this instance.
    * @param password The password to decrypt local secrets.
    * @param whitelist List of peers' uids trusted to source data.
    * @param config Path to a configuration file.
    * @throws IOException if an io error occurs.
    * @throws KDSException if an encryption error occurs.
    * @throws CertificateException if a certificate error occurs.
    */
    public RiksKit(String uid, String password, Whitelist whitelist, String config) throws IOException, KDSException, CertificateException {
        this(uid, password, whitelist, Json.parse(new FileStorage().open(config).read()));
    }

    /**
    * Create a new RiksKit instance identified by uid. It will also
    * attach a cryptobox instance using a configuration specified
    * through the config argument.
    * @param uid The identifier of this instance.
    * @param password The password to decrypt local secrets.
    * @param whitelist List of peers' uids trusted to source data.
    * @param config Configuration for this RiksKit instance.
    * @throws IOException if an io error occurs.
    * @throws KDSException if an encryption error occurs.
    * @throws CertificateException if a certificate error occurs.
    */
    public RiksKit(String uid, String password, Whitelist whitelist, Json config) throws IOException, KDSException, CertificateException {
        // Storage is opened from config before the constructor's null checks run, so a null config
        // fails inside checkConfiguration or openStorage rather than with the "config cannot be
        // null" message.
        this(uid, password, whitelist, Configuration.checkConfiguration(config), openStorage(config, uid));
    }

    /**
    * Create a new RiksKit instance identified by uid. It will also
    * attach a cryptobox instance using a configuration specified
    * by the argument file. The storage argument is used to store
    * internal cryptographic structures.
    * @param uid The identifier of this instance.
    * @param password The password to decrypt local secrets.
    * @param whitelist List of peers' uids trusted to source data.
    * @param config Path to a configuration file.
    * @param storage Data storage used to store sensitive information.
    * @throws IOException if an io error occurs.
    * @throws KDSException if an encryption error occurs.
    * @throws CertificateException if a certificate error occurs.
    */
    public RiksKit(String uid, String password, Whitelist whitelist, String config, Storage storage) throws IOException, KDSException, CertificateException {
        this(uid, password, whitelist, Json.parse(new FileStorage().open(config).read()), storage);
    }

    /**
    * Create a new RiksKit instance identified by uid. It will also
    * attach a cryptobox instance using a configuration specified
    * through the config argument. The storage argument is used to
    * store internal cryptographic structures.
    * @param uid The identifier of this instance.
    * @param password The password to decrypt local secrets.
    * @param whitelist List of peers' uids trusted to source data.
    * @param config Configuration for this RiksKit instance.
    * @param storage Data storage used to store sensitive information.
    * @throws IOException if an io error occurs.
    * @throws KDSException if an encryption error occurs.
    * @throws CertificateException if a certificate error occurs.
    */
    public RiksKit(String uid, String password, Whitelist whitelist, Json config, Storage storage) throws IOException, KDSException, CertificateException {
        if (uid == null)
            throw new IllegalArgumentException("uid cannot be null.");
        if (uid.length() == 0)
            throw new IllegalArgumentException("uid cannot be empty.");
        if (password == null)
            throw new IllegalArgumentException("password cannot be null.");
        if (whitelist == null)
            throw new IllegalArgumentException("whitelist cannot be null.");
        if (storage == null)
            throw new IllegalArgumentException("storage cannot be null.");
        if (config == null)
            throw new IllegalArgumentException("config cannot be null.");
        // The configuration is checked again here because this constructor can be called directly
        // with caller-built Json.
        Configuration.checkConfiguration(config);
        this.uid = uid;
        // Order matters: the cryptobox must exist before KeySharer, which is given it, and it is
        // started only after every other field is set.
        cryptobox = new Cryptobox(uid, password, config, storage);
        cache = new SymKeyCache(storage.open(Constants.CACHE_FILE), password);
        // Replay state and the symmetric key cache are kept in separate files in the same storage,
        // both protected by the same password.
        replayProtector = new ReplayProtector(config.get("replay_protector_window_size").toInt(), storage.open(Constants.REPLAY_FILE), password);
        keySharer = new KeySharer(uid, cryptobox, cache, whitelist, config.get("key_relay_enabled").toBoolean());
        cryptobox.start();
    }

    /**
    * Encrypts a message for a specific key space. Resolves
    * to the encrypted message. If the key space does not
    * exist, a new key will be created.
    * @param message The message to encrypt.
    * @param keySpace The key space to encrypt within.
    * @return Encrypted message.
    */
    public Future<byte[]> encrypt(Message message, String keySpace) {
        Future<byte[]> future = new Future<>();
        worker.async(() -> {
            try {
                // A missing key space gets a fresh key first, so encrypting into a new key space
                // never fails for lack of a key.
                if (!cache.getCurrentKeys().has(keySpace))
                    cache.rekey(keySpace);
                SymKey key = cache.getCurrentKeys().get(keySpace).get();
                // Each message takes the next nonce of the current key, so two messages under one
                // key never share a nonce within this instance.
                Nonce nonce = key.getNonce().increment();
                // The sender uid is passed both into the cipher and into the message, and decrypt
                // passes the message uid back to Crypto.decrypt, so a message only decrypts under
                // the uid it was encrypted with.
                RiksMessage riksMessage = new RiksMessage(key.getKeyID(), uid, Crypto.encrypt(message.getSecretData(), key, nonce, uid), message.getImmutableData(), message.getMutableData(), nonce, cryptobox::sign);
                future.set(riksMessage.toJson().toUTF8());
            }
            catch (Exception e) {
                // Every failure, including rekey or encryption errors, goes into the future rather
                // than being thrown from the worker.
                future.set(e);
            }
        });
        return future;
    }

    /**
    * Decrypts a message. Resolves to the raw, underlying data.
    * The result fails unless the signature can be verified, the
    * symmetric key obtained, and the data decrypted. Therefore, a
    * successful result indicates that the message has not been
    * tampered with.
    * @param message The message to decrypt and verify.
    * @return Decrypted, raw data.
    */
    public Future<Message> decrypt(byte[] message) {
        Future<Message> future = new Future<>();
        worker.async(() -> {
            try {
                RiksMessage riksMessage = new RiksMessage(Json.parse(message));
                // Replay is checked after the signature, so only a verified message moves the
                // window, and a repeated message is still rejected when its signature is valid.
                if (!cryptobox.verify(riksMessage.getDataString(), riksMessage.getSignature(), riksMessage.getUID()))
                    throw new AldazaException("Message signature could not be verified.");
                replayProtector.check(riksMessage.getKeyID(), riksMessage.getNonce());
                Future<SymKey> futureKey;
                // Local keys are tried first; if the key is neither local nor already known as
                // external, a request goes to the sender named in the message.
                if (cache.getLocalKeys().has(riksMessage.getKeyID()))
                    futureKey = cache.getLocalKeys().get(riksMessage.getKeyID());
                else if (!cache.getExternalKeys().has(riksMessage.getKeyID())) {
                    // Unknown key: request it from the sender and wait for the response.
                    cache.getExternalKeys().get(riksMessage.getKeyID()).reset();
                    keySharer.sendRequest(riksMessage.getKeyID(), riksMessage.getUID());
                    futureKey = cache.getExternalKeys().get(riksMessage.getKeyID());
                }
                else
                    futureKey = cache.getExternalKeys().get(riksMessage.getKeyID());
                // Decryption runs only once the key future resolves; a key request that never gets
                // a response leaves this future unresolved.
                futureKey.then(key -> {
                    // The message version is passed on, so Crypto.decrypt can handle the format
                    // the sender used.
                    byte[] secretData = Crypto.decrypt(riksMessage.getSecretData(), key, riksMessage.getNonce(), riksMessage.getUID(), riksMessage.getVersion());
                    future.set(new Message(secretData, riksMessage.getImmutableData(), riksMessage.getMutableData()));
                }).onError(future::set);
            }
            catch (Exception e) {
                future.set(e);
            }
        });
        return future;
    }

    /**
    * Sends a proactive key response for a
    * local or cached external key.
    * @param recipientUid The recipient's uid.
    * @param keyID The key to share.
    */
    public void preshareKey(String recipientUid, String keyID) {
        // A key that is neither local nor cached as an external key is rejected, not requested
        // from anyone.
        Future<SymKey> future = cache.getLocalKeys().get(keyID);
        // Fetching a missing key creates a pending entry, so only a completed future counts as an
        // existing key.
        if (!future.isDone())
            future = cache.getExternalKeys().get(keyID);
        if (!future.isDone())
            throw new IllegalArgumentException(String.format("Key %s does not exist.", keyID));
        keySharer.sendPositiveResponse(future.get(), recipientUid);
    }

    /**
    * Sends a proactive key response for the keys within a key space.
    * @param recipientUID The recipient's uid.
    * @param keySpace The key space to share.
    * @param all Whether to share all local and cached external keys of
    * the key space, or only its current key.
    */
    public void preshareKeySpace(String recipientUID, String keySpace, boolean all) {
        if (all) {
            // Pending futures are skipped, so keys still awaiting a peer response are never
            // shared.
            for (Future<SymKey> future : cache.getLocalKeys().values()) {
                if (future.isDone()) {
                    SymKey key = future.get();
                    if (key.getKeySpace().equals(keySpace))
                        keySharer.sendPositiveResponse(key, recipientUID);
                }
            }
            for (Future<SymKey> future : cache.getExternalKeys().values()) {
                if (future.isDone()) {
                    SymKey key = future.get();
                    if (key.getKeySpace().equals(keySpace))
                        keySharer.sendPositiveResponse(key, recipientUID);
                }
            }
        }
        else {
            // Sharing only the current key fails with IllegalArgumentException when the key space
            // has no completed key.
            Future<SymKey> future = cache.getCurrentKeys().get(keySpace);
            if (!future.isDone())
                throw new IllegalArgumentException(String.format("No local keys for key space %s.", keySpace));
            keySharer.sendPositiveResponse(future.get(), recipientUID);
        }
    }

    /**
    * Rekeys the key space.
    * @param keySpace The key space to rekey.
    */
    public void rekey(String keySpace) {
        // A later encrypt in this key space uses the new key; messages under older keys can still
        // be decrypted from the cache.
        cache.rekey(keySpace);
    }

    /**
    * Resets the replay protection for the current key of this
    * key space, if there is one.
    * @param keySpace The key space to reset.
    */
    public void resetReplayProtector(String keySpace) {
        // A key space with no current key is a no-op, not an error.
        if(cache.getCurrentKeys().has(keySpace)) {
            replayProtector.reset(cache.getCurrentKeys().get(keySpace).get().getKeyID());
        }
    }

    /**
    * Resets the replay protection for all keys.
    */
    public void resetReplayProtector() {
        // Clearing all replay state lets messages seen before be accepted again.
        replayProtector.reset();
    }
}
