/*
 * Frames, signs and exchanges JSON messages over a reconnecting connection, with subclasses
 * supplying the packet framing. Outgoing messages from put() are queued on the event loop and
 * written one at a time while connected. Each one is signed with an HMAC of the private half of
 * the API key. Incoming bytes are buffered until a whole packet arrives; the packet is then
 * checked and decoded, and the message is cached until getClearCache() drains it, with share()
 * called after each input. A numbered reconnect loop keeps retrying until onConnect cancels it.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.HmacSHA1;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;

abstract class Transport implements IOListener {
	final String                    host;
	final int                       port;
	/**
	 * Outgoing messages wait here until written; cache holds decoded incoming messages.
	 */
	final LinkedList<Json>          queue = new LinkedList<>();
	final LinkedList<Json>          cache = new LinkedList<>();
	boolean                         connected = false;
	int                             position = 0;

	private final IOWrapper         ioWrapper = new IOWrapper(this);
	private final String            publicAPIKey;
	private final String            privateAPIKey;
	private boolean                 writing = false;
	/**
	 * -1 means stopped; an odd value is the id of the running reconnect loop; an even value of 0
	 * or more means no loop runs.
	 */
	private int                     looperCount = -1;
	private String                  buffer = "";
	private int                     headerLength = 0;
	private int                     packetLength = 0;

	Transport(String host, int port, String apiKey) {
		this.host = host;
		this.port = port;
		// The key must have at least 64 characters, or substring throws: the first 32 are sent in
		// the clear and the last 32 are only used as the HMAC secret.
		this.publicAPIKey = apiKey.substring(0, 32);
		this.privateAPIKey = apiKey.substring(32, 64);
	}

	@Override
	public void onInput(String bytes) {
		buffer += bytes;
		// Each pass does one step: read the header length, then the packet length, then decode
		// once header plus packet are buffered; the loop stops when the buffer is too short for
		// the next step.
		while (!buffer.isEmpty() && buffer.length() >= headerLength + packetLength) {
			if (headerLength == 0) {
				headerLength = getHeaderLength(buffer);
			} else if (packetLength == 0) {
				packetLength = getPacketLength(buffer);
			} else {
				String packet = decodePacket(buffer.substring(headerLength, headerLength + packetLength));

				Json message = decodeMessage(packet);
				if (message.has("error")) {
					Log.error(message.get("error").toString());
				} else {
					appendCache(message);
				}

				// Remove the consumed packet and reset both lengths so the next pass reads a fresh
				// header.
				buffer = buffer.substring(headerLength + packetLength);
				headerLength = 0;
				packetLength = 0;
			}
		}

		share();
	}

	private String encodeMessage(Json message) {
		String encodedMessage = Base64.encode(message.toEncoded().getBytes(StandardCharsets.UTF_8));
		// Swaps '+', '/' and '=' for '-', '_' and '.'; decodeMessage reverses the swap.
		encodedMessage = encodedMessage.replace('+','-').replace('/','_').replace('=','.');
		String body = "2" + publicAPIKey + System.currentTimeMillis() + "3" + encodedMessage;
		// Layout is "1", a 40-hex-character HMAC-SHA1 of the body, then the body "2", public key,
		// millisecond timestamp, "3" and the encoded message.
		String packet = "1" + Hex.encode(HmacSHA1.hash(body.getBytes(StandardCharsets.UTF_8), privateAPIKey.getBytes(StandardCharsets.UTF_8))) + body;
		return encodePacket(packet);
	}

	private Json decodeMessage(String packet) {
		// 74 is "1", 40 hash characters, "2" and the 32-character public key.
		if (packet.length() < 74) {
			return new Json().set("error","Message is corrupted.");
		} else if ( packet.charAt(0) != '1') {
			return new Json().set("error","Message is missing hash.");
		} else {
			String actualHash = packet.substring(1, 41);
			String expectedHash = Hex.encode(HmacSHA1.hash(packet.substring(41).getBytes(StandardCharsets.UTF_8), privateAPIKey.getBytes(StandardCharsets.UTF_8)));
			// MessageDigest.isEqual compares in time that does not depend on where the strings
			// differ.
			if (!MessageDigest.isEqual(actualHash.getBytes(StandardCharsets.UTF_8), expectedHash.getBytes(StandardCharsets.UTF_8))) {
				return new Json().set("error","Message hash doesn't match.");
			} else {
				// strip the hash header, then the optional key/timestamp and payload markers
				packet = packet.substring(41);
				// 46 characters cover the "2" marker, the 32-character public key and 13 timestamp
				// digits.
				if ( packet.charAt(0) == '2' && packet.length() > 46 ) {
					packet = packet.substring(46);
				}
				if ( packet.charAt(0) == '3' && packet.length() > 1 ) {
					packet = packet.substring(1);
				}

				packet = packet.replace('-','+').replace('_','/').replace('.', '=');
				return Json.parse(new String(Base64.decode(packet), StandardCharsets.UTF_8));
			}
		}
	}

	EventLoop getEventLoop() {
		return ioWrapper.getEventLoop();
	}

	List<Json> getClearCache() {
		// Returns a copy so that callers keep the messages after the cache is cleared.
		List<Json> temp = new LinkedList<>(cache);
		cache.clear();
		return temp;
	}

	void appendCache(Json object) {
		cache.add(object);
	}

	// IOListener implementation

	@Override
	public void onConnect() {
		connected = true;
		// Drop any half-read packet from the previous connection, stop the reconnect loop, then
		// resend whatever is still queued.
		resetBuffer();
		cancel();
		write();
	}

	@Override
	public void onDrop() {
		connected = false;
		connect();
	}

	// Connection handling logic

	void start() {
		ioWrapper.getEventLoop().post(() -> {
			looperCount = 0;
			connect();
		});
	}

	void stop() {
		ioWrapper.getEventLoop().post(() -> {
			looperCount = -1;
			ioWrapper.close();
		});
	}

	private void connect() {
		// Starts a loop only when started and idle; the increment makes the count odd and gives
		// the loop its id.
		if (looperCount >= 0 && looperCount % 2 == 0) {
			loop(++looperCount, 0);
		}
	}

	private void loop(int id, int it) {
		// A cancelled or replaced loop sees a different count and ends on its next tick.
		if (id != looperCount) return;
		ioWrapper.connect(host, port);

		// The cast applies to the power alone, so the retry delay is 1000 ms up to the 7th attempt
		// (1.1^7 ≈ 1.95) and 2000 ms from the 8th (1.1^8 ≈ 2.14).
		ioWrapper.getEventLoop().post((int)Math.pow(1.1, it) * 1000, () -> {
			loop(id, it+1);
		});
	}

	void cancel() {
		// Rounds an odd count up to the next even value, e.g. 1 becomes 2, so the running loop's
		// id no longer matches.
		if (looperCount >= 0) looperCount += looperCount % 2;
	}

	// Writing logic

	void put(Json object) {
		// Queue changes run on the event loop, the same thread as the write callbacks.
		ioWrapper.getEventLoop().post(() -> {
			queue.add(object);
			if (connected) write();
		});
	}

	void write() {
		// At most one write is in flight; a call made during a write returns at once, and the
		// callback picks up the next entry.
		if (!writing) {
			writing = true;
			if (position < queue.size()) {
				ioWrapper.write(encodeMessage(queue.get(position)), e -> {
					if (e == null) {
						position++;
						// The sent entry is removed and position drops back to 0, so the next
						// write takes the new head of the queue.
						truncateQueue();
						writing = false;
						write();
					} else {
						// On failure the entry stays queued and is sent again when onConnect calls
						// write.
						writing = false;
					}
				});
			} else {
				writing = false;
			}
		}
	}

	void truncateQueue() {
		queue.subList(0, position).clear();
		position = 0;
	}

	void resetBuffer() {
		buffer = "";
		headerLength = 0;
		packetLength = 0;
	}

	// abstract

	abstract String encodePacket(String packet);

	abstract String decodePacket(String packet);

	abstract int getHeaderLength(String buffer);

	abstract int getPacketLength(String buffer);

	abstract void share();
}
