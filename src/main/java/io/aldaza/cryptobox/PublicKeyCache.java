/*
 * Serves other addresses' public keys as futures. The getters first drop entries older than the
 * expiration, and fetch asks the KDS and completes the futures. The constructor reads the
 * password-protected file once, and every later change is written back to it. Nothing here starts
 * a fetch on its own, so a key's future completes only through the file or fetch. Shared maps are
 * touched under the object's lock.
 */
package io.aldaza.cryptobox;

import io.aldaza.FutureMap;
import io.aldaza.KDSException;
import io.aldaza.Log;
import io.aldaza.Storage;
import io.aldaza.outbox.Outbox;
import io.aldaza.util.Base64;
import io.aldaza.util.PasswordFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Public keys of other addresses as fetched from the KDS, and the message history ticket. The
 * file keeps the ticket and the keys with their fetch time; keys older than the expiration are
 * fetched again.
 */
class PublicKeyCache {

    private final PublicKeyLookup lookup;
    private final long expirationMillis;
    private final PasswordFile file;

    private final FutureMap<PublicKey> negotiationKeys = new FutureMap<>();
    private final FutureMap<PublicKey> verificationKeys = new FutureMap<>();
    /** Fetch time of each address, a failed fetch included. */
    private final Map<String, Long> fetchTimes = new HashMap<>();
    /** The keys to keep in the file, by address. */
    private final Map<String, PublicKey[]> keys = new HashMap<>();
    /**
     * Starts at Outbox.HIST_TICKET_YES until a saved or updated ticket replaces it.
     */
    private long ticket = Outbox.HIST_TICKET_YES;

    PublicKeyCache(PublicKeyLookup lookup, long expiration, Storage.Entry entry, String password) throws IOException {
        this.lookup = lookup;
        // The expiration is given in seconds: 3600 becomes 3,600,000 ms.
        this.expirationMillis = expiration * 1000;
        this.file = new PasswordFile(entry, password);
        byte[] data = file.read();
        // A null read leaves the cache empty with the default ticket.
        if (data != null) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
                // The format is the ticket as a long and the entry count as an int, then for each
                // entry the address, the fetch time and the two Base64 keys, in the order save
                // writes them.
                ticket = in.readLong();
                for (int count = in.readInt(); count > 0; count--) {
                    String address = in.readUTF();
                    long time = in.readLong();
                    // Loaded entries keep their saved fetch time, so stale ones drop on the first
                    // getter call.
                    store(address, time, new PublicKey[] { Credentials.publicKey(in.readUTF()), Credentials.publicKey(in.readUTF()) });
                }
            } catch (GeneralSecurityException e) {
                throw new IOException("Public key cache is damaged.", e);
            }
        }
    }

    FutureMap<PublicKey> getPublicNegotiationKeys() {
        expire();
        return negotiationKeys;
    }

    FutureMap<PublicKey> getVerificationKeys() {
        expire();
        return verificationKeys;
    }

    /**
     * Fetches the address's keys into the cache, or the PublicKeyLookupException when the KDS has
     * none.
     */
    void fetch(String address) throws KDSException {
        try {
            // The network call runs without the lock, so other cache users are not blocked while
            // the KDS answers; any other KDSException propagates and records nothing.
            PublicKey[] fetched = lookup.lookup(address);
            synchronized (this) {
                store(address, System.currentTimeMillis(), fetched);
                save();
            }
        } catch (PublicKeyLookupException e) {
            synchronized (this) {
                // A failed lookup gets a fetch time, so it expires like keys do, but it never
                // enters keys and so is never saved to the file.
                fetchTimes.put(address, System.currentTimeMillis());
                // Pending futures complete with the error, so their waiters resume and see it.
                negotiationKeys.put(address, e);
                verificationKeys.put(address, e);
            }
        }
    }

    synchronized long getTicket() {
        return ticket;
    }

    synchronized void updateTicket(Long ticket) {
        this.ticket = ticket;
        save();
    }

    private void store(String address, long time, PublicKey[] fetched) {
        fetchTimes.put(address, time);
        keys.put(address, fetched);
        // Index 0 is the negotiation key and index 1 the verification key, the order that lookup
        // returns.
        negotiationKeys.put(address, fetched[0]);
        verificationKeys.put(address, fetched[1]);
    }

    private synchronized void expire() {
        // With now at 10,000,000 ms and an expiration of 3,600,000 ms, oldest is 6,400,000, so an
        // entry fetched at 6,000,000 is dropped.
        long oldest = System.currentTimeMillis() - expirationMillis;
        for (Iterator<Map.Entry<String, Long>> it = fetchTimes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> fetched = it.next();
            if (fetched.getValue() < oldest) {
                it.remove();
                keys.remove(fetched.getKey());
                // Once the futures are removed, the next get makes a fresh pending one; a future
                // already handed out keeps its old result.
                negotiationKeys.remove(fetched.getKey());
                verificationKeys.remove(fetched.getKey());
            }
        }
    }

    /**
     * Writes the file; a failure is logged, since the cache still works in memory.
     */
    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Rewrites the whole file each time; both callers hold the lock, so the maps can't change
        // mid-write.
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeLong(ticket);
            out.writeInt(keys.size());
            for (Map.Entry<String, PublicKey[]> fetched : keys.entrySet()) {
                out.writeUTF(fetched.getKey());
                out.writeLong(fetchTimes.get(fetched.getKey()));
                out.writeUTF(Base64.encode(fetched.getValue()[0].getEncoded()));
                out.writeUTF(Base64.encode(fetched.getValue()[1].getEncoded()));
            }
            out.flush();
            file.write(bytes.toByteArray());
        } catch (IOException e) {
            Log.exception(e);
        }
    }
}
