/*
 * Keeps, for each key id, the set of nonce counters accepted lately, and persists the whole map
 * through a password-encrypted file. The constructor loads the saved map, check tests a counter
 * and records it, and the two reset methods forget one key or all keys. Each change ends in save,
 * which rewrites the entire map. check and both resets are synchronized, so changes to the map and
 * the file writes happen one at a time.
 */
package io.aldaza.riks;

import io.aldaza.Storage;
import io.aldaza.util.PasswordFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import static io.aldaza.riks.Constants.REPLAY_FILE_VERSION;

/**
 * Rejects a nonce seen before under a key, or one older than the newest seen by the window size
 * or more. The file is saved on each change.
 */
class ReplayProtector {

    private final int windowSize;
    private final PasswordFile file;
    /** The nonces seen within the window, by key id; the last is the newest. */
    private final Map<String, TreeSet<Long>> seen = new HashMap<>();

    ReplayProtector(int windowSize, Storage.Entry entry, String password) throws IOException {
        this.windowSize = windowSize;
        this.file = new PasswordFile(entry, password);
        byte[] data = file.read();
        // A null result means the entry was never written, so every key starts with no nonces
        // seen.
        if (data == null) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Layout: a version byte, an int count of keys, then for each key its UTF id, an int
            // count and that many longs; a truncated file ends in EOFException.
            if (in.readByte() != REPLAY_FILE_VERSION) throw new IOException("Unknown replay file version.");
            for (int keys = in.readInt(); keys > 0; keys--) {
                TreeSet<Long> nonces = new TreeSet<>();
                seen.put(in.readUTF(), nonces);
                for (int count = in.readInt(); count > 0; count--) nonces.add(in.readLong());
            }
        }
    }

    synchronized void check(String keyID, Nonce nonce) throws ReplayException {
        long counter = nonce.getCounter();
        TreeSet<Long> nonces = seen.computeIfAbsent(keyID, id -> new TreeSet<>());
        // With windowSize 3 and seen {5, 6, 7}, counter 6 is rejected as a repeat and counter 4 is
        // rejected because 7 - 4 = 3. Counter 8 is accepted. An empty set accepts any counter.
        if (nonces.contains(counter) || (!nonces.isEmpty() && nonces.last() - counter >= windowSize)) {
            throw new ReplayException();
        }
        nonces.add(counter);
        // Drops every counter at or below the newest minus windowSize, so at most windowSize
        // values remain. After adding 8 to {5, 6, 7}, the head up to 5 is cleared, which leaves
        // {6, 7, 8}.
        nonces.headSet(nonces.last() - windowSize, true).clear();
        save();
    }

    synchronized void reset(String keyID) {
        // Afterwards any counter for this key is accepted again, including ones that were rejected
        // before.
        seen.remove(keyID);
        save();
    }

    synchronized void reset() {
        seen.clear();
        save();
    }

    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(REPLAY_FILE_VERSION);
            out.writeInt(seen.size());
            for (Map.Entry<String, TreeSet<Long>> key : seen.entrySet()) {
                out.writeUTF(key.getKey());
                out.writeInt(key.getValue().size());
                for (long counter : key.getValue()) out.writeLong(counter);
            }
            out.flush();
            file.write(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
