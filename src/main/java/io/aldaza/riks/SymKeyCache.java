package io.aldaza.riks;

import io.aldaza.Future;
import io.aldaza.FutureMap;
import io.aldaza.Storage;
import io.aldaza.util.Hex;
import io.aldaza.util.PasswordFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;

import static io.aldaza.riks.Constants.*;

/**
 * Symmetric keys: this user's own (local) by key id, those received from others (external) by key
 * id, and the current local key of each key space. The file keeps the local keys; current keys are
 * not kept, so a new instance makes a new key on its first encrypt and no nonce repeats under one
 * key.
 */
class SymKeyCache {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final PasswordFile file;
    private final FutureMap<SymKey> localKeys = new FutureMap<>();
    private final FutureMap<SymKey> externalKeys = new FutureMap<>();
    private final FutureMap<SymKey> currentKeys = new FutureMap<>();

    SymKeyCache(Storage.Entry entry, String password) throws IOException {
        this.file = new PasswordFile(entry, password);
        byte[] data = file.read();
        if (data == null) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readByte() != CACHE_FILE_VERSION) throw new IOException("Unknown key cache file version.");
            for (int count = in.readInt(); count > 0; count--) {
                // A record is key space, key id, then exactly SYM_KEY_LENGTH_IN_BYTES key bytes
                // with no length. On a short file, readNBytes returns fewer bytes instead of
                // throwing.
                SymKey key = new SymKey(in.readUTF(), in.readUTF(), in.readNBytes(SYM_KEY_LENGTH_IN_BYTES));
                localKeys.put(key.getKeyID(), key);
            }
        }
    }

    FutureMap<SymKey> getLocalKeys() {
        return localKeys;
    }

    FutureMap<SymKey> getExternalKeys() {
        return externalKeys;
    }

    FutureMap<SymKey> getCurrentKeys() {
        return currentKeys;
    }

    /**
     * Makes a new key for the key space, its current one from now on, and saves the local keys.
     */
    synchronized void rekey(String keySpace) {
        byte[] key = new byte[SYM_KEY_LENGTH_IN_BYTES];
        // The id is the hex of these bytes, twice KEY_ID_LENGTH_IN_BYTES characters long.
        byte[] keyID = new byte[KEY_ID_LENGTH_IN_BYTES];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(keyID);
        SymKey symKey = new SymKey(keySpace, Hex.encode(keyID), key);
        // Added before saving, so that the new key is in the file written below.
        localKeys.put(symKey.getKeyID(), symKey);
        // Pending entries, made by looking up an unknown key id, are not keys.
        List<SymKey> saved = localKeys.values().stream().filter(Future::isDone).map(Future::get).collect(Collectors.toList());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(CACHE_FILE_VERSION);
            out.writeInt(saved.size());
            for (SymKey local : saved) {
                out.writeUTF(local.getKeySpace());
                out.writeUTF(local.getKeyID());
                // No length is written, so reading relies on every key having
                // SYM_KEY_LENGTH_IN_BYTES bytes.
                out.write(local.getKey());
            }
            out.flush();
            file.write(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Made current only after the file is written. If writing throws, the key space keeps its
        // old current key.
        currentKeys.put(keySpace, symKey);
    }
}
