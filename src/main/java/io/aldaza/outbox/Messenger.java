/*
 * Drives the message service over the base Transport with a compact length-prefixed framing.
 * onConnect puts a fresh bind request at the head of the queue; incoming messages either
 * acknowledge queued ones by tik or are sorted into the cache by tok. getClearCache releases
 * cached entries only in unbroken sequence order and advances sequence, which later binds and
 * fetch probes send back to the server.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Notifier;
import io.aldaza.util.Base64;

import java.util.LinkedList;
import java.util.List;

class Messenger extends Transport {

    private final Notifier notifier;
    private final String user;
    /**
     * Stays true until an entry with a nonzero set gives the starting sequence.
     */
    private boolean initializing = true;
    private Progress progress = null;
    /**
     * Last delivered sequence number; sent as fetch in binds and probes.
     */
    private long sequence = 0;

    Messenger(Notifier notifier, String host, int port, String apiKey, String user) {
        super(host, port, apiKey);
        this.notifier = notifier;
        this.user = user;
    }

    @Override
    String encodePacket(String packet) {
        // The frame is '0', then four letters 'a'..'p' holding the length's hex digits, then the
        // body: length 300 (0x012c) gives "0abcm". Only the low 16 bits are kept, so bodies over
        // 65535 chars wrap.
        return '0'
                + new String(new char[] { (char) (((packet.length() & 0xf000) >> 12) + 'a'),
                        (char) (((packet.length() & 0xf00) >> 8) + 'a'),
                        (char) (((packet.length() & 0xf0) >> 4) + 'a'), (char) ((packet.length() & 0xf) + 'a') })
                + packet;
    }

    @Override
    String decodePacket(String packet) {
        return packet;
    }

    @Override
    int getHeaderLength(String buffer) {
        // The frame header is always '0' plus four length letters.
        return 5;
    }

    @Override
    int getPacketLength(String buffer) {
        if (buffer.charAt(0) != '0') {
            return 0;
        }
        // Reverses encodePacket: "0abcm" gives ((0*16+1)*16+2)*16+12 = 300. A leading char other
        // than '0' gives 0.
        int length = buffer.charAt(1) - 'a';
        length = buffer.charAt(2) - 'a' | length << 4;
        length = buffer.charAt(3) - 'a' | length << 4;
        length = buffer.charAt(4) - 'a' | length << 4;
        return length;
    }

    @Override
    public void onInput(String bytes) {
    	// The first input after a connect marks the link up and schedules a fetch probe.
    	if (!connected) {
            Log.info("Message service connected.");
    		connected = true;
    		cancel();
    		resetProbe();
    	}
    	super.onInput(bytes);
    }
    
    @Override
    void share() {
        for (Json options : getClearCache()) {
            // Entries without a payload are dropped here; a payload is Base64-decoded and removed
            // from the options before notifying.
            if (options.has("payload")) {
                byte[] payload = Base64.decode(options.get("payload").toString());
                options.remove("payload");
                notifier.notify(payload, options);
            }
        }
    }

    @Override
    public void onConnect() {

        resetBuffer();

        // Removes every queued bind so only the new one, carrying the current sequence, is sent
        // after reconnecting.
        int i = 0;
        while (i < queue.size()) {
            if (!queue.get(i).has("action") || !"bind".equals(queue.get(i).get("action").toString())) {
                i += 1;
            } else {
                queue.remove(i);
            }
        }

        queue.add(0, new Json() {{
            set("action", "bind");
            set("uid", user);
            set("fetch", sequence);
        }});

        // Restarts writing from the queue head, so unacknowledged entries are sent again.
        position = 0;
        write();

    }

    private void add(Json values) {
        put(values);
    }

    public void add(byte[] payload, Json options) {
        // The copy keeps the caller's options free of the payload key.
        put(new Json(options).set("payload", Base64.encode(payload)));
    }

    @Override
    protected void appendCache(Json message) {
        // An ack removes queued entries with that tik; other messages are inserted in ascending
        // tok order.
        if (message.has("ack")) {
            pruneQueue(message.get("ack").toLong());
        } else {
            long tok = extractTok(message);
            for (int i = 0; i <= cache.size(); i += 1) {
                if (i == cache.size()) {
                    cache.addLast(message);
                    break;
                }
                long cacheTok = extractTok(cache.get(i));
                if (tok < cacheTok) {
                    cache.add(i, message);
                    break;
                } else if (tok == cacheTok) {
                    // A duplicate tok replaces the cached entry only when it has a nonzero set;
                    // otherwise the newcomer is discarded.
                    if (message.has("set") && message.get("set").toLong() != 0) {
                        cache.set(i, message);
                    }
                    break;
                }
            }
        }
    }

    private long extractTok(Json message) {
        if (message.has("tok")) {
            return message.get("tok").toLong();
        } else if (message.has("seq")) {
            return message.get("seq").toLong();
        }
        return 0;
    }

    private void pruneQueue(long tik) {
        int i = 0;
        while (i < queue.size()) {
            if (!queue.get(i).has("tik") || tik != queue.get(i).get("tik").toLong()) {
                i += 1;
            } else {
                queue.remove(i);
                // Keeps position on the same next entry when an earlier one is removed.
                if (i < position) {
                    position -= 1;
                }
            }
        }
    }

    @Override
    public void truncateQueue() {
        // Drops already-written entries that have no tik; entries with a tik stay until an ack
        // with that tik removes them.
        int i = 0;
        while (i < position) {
            if (queue.get(i).has("tik")) {
                i += 1;
            } else {
                queue.remove(i);
                position -= 1;
            }
        }
    }

    @Override
    protected List<Json> getClearCache() {
        List<Json> list = new LinkedList<>();
        while (!cache.isEmpty()) {
            Json values = cache.getFirst();
            // Without a tok, set stands in: set 7 and no tok gives tok 7.
            long set = values.has("set") ? values.get("set").toLong() : 0L;
            long tok = values.has("tok") ? values.get("tok").toLong() : set;
            // Entries with tok and set both 0 are released without touching sequence.
            if (tok != 0 || set != 0) {
                if (initializing) {
                    // While initializing, only an entry with a nonzero set may fix the starting
                    // sequence. Anything else stays cached until that entry arrives.
                    if (set == 0L) {
                        break;
                    }
                    sequence = set;
                    initializing = false;
                } else if (tok <= sequence) {
                    // Already-delivered entries are discarded: with sequence 5, tok 4 goes.
                    cache.removeFirst();
                    continue;
                } else if (tok != sequence + 1) {
                    // A gap stops release: with sequence 5, tok 7 waits in the cache for tok 6.
                    break;
                } else {
                    if (values.has("end")) {
                        // An end value jumps sequence over a range: tok 6 with end 9 sets sequence
                        // to 9.
                        sequence = values.get("end").toLong();
                    } else {
                        sequence += 1;
                    }
                }
                // Catches an entry one past the new sequence, such as an initializing entry with
                // set 5 and tok 6, which leaves sequence at 6.
                if (tok == sequence + 1) {
                    sequence += 1;
                }
            }
            list.add(values);
            cache.removeFirst();
        }
        // Progress fires only when at least one entry was released.
        if (progress != null && !list.isEmpty()) {
            progress.on();
        }
        return list;
    }

    private long lastProbe = 0;

    private void resetProbe() {
        // Runs once per call: 2000 ms later, if still connected, queues a fetch from the current
        // sequence.
        int delay = 2000;
        getEventLoop().post(delay, () -> {
            if (connected && lastProbe <= System.currentTimeMillis() + delay) {
                lastProbe = System.currentTimeMillis();
                Json fetch = new Json();
                fetch.set("fetch", sequence);
                add(fetch);
            }
        });
    }

	long getSequence() {
		return this.sequence;
	}

    void setSequence(long sequence) {
		this.sequence = sequence;
	}

	void onProgress(Progress progress) {
        this.progress = progress;
    }

    @FunctionalInterface
    public interface Progress {
        void on();
    }

}
