/*
 * Unit tests of the outbox network layer that feed hand-built text to Messenger.onInput instead of
 * reading a socket. Delivered payloads are collected through a Notifier inbox. The tests cover
 * reassembling frames split across reads, ordering by tok, dropping repeated frames and frames
 * with a bad hash, APIClient length parsing, and IOWrapper keeping a second connection open.
 */
package io.aldaza.outbox;

import static io.aldaza.Await.next;
import static org.junit.Assert.*;

import io.aldaza.Notifier;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.HmacSHA1;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class MessengerTest {

    private static final String KEY = "0123456789abcdef0123456789abcdef" + "fedcba9876543210fedcba9876543210";
    /**
     * Shares the first 32 characters with KEY but not the second half. Frames signed with it carry
     * the same prefix text, but their hash is computed under a different secret.
     */
    private static final String OTHER_KEY = KEY.substring(0, 32) + "00000000000000000000000000000000";

    private final List<String> received = new ArrayList<>();
    private final Messenger messenger;

    public MessengerTest() {
        Notifier notifier = new Notifier();
        notifier.addInbox((payload, options) -> received.add(new String(payload, StandardCharsets.UTF_8)), null);
        messenger = new Messenger(notifier, "localhost", 1, KEY, "me");
    }

    /** A frame as the message service sends it, signed with the private half of key. */
    private String frame(String key, String json) {
        // The body is "2", the first 32 key characters, the current milliseconds and "3", followed
        // by Base64 JSON with + as -, / as _ and = as a dot. Its HMAC-SHA1 under the second key
        // half gives 40 hex characters placed after "1".
        String rest = "2" + key.substring(0, 32) + System.currentTimeMillis() + "3"
                + Base64.encode(json.getBytes(StandardCharsets.UTF_8)).replace('+', '-').replace('/', '_').replace('=', '.');
        String hash = Hex.encode(HmacSHA1.hash(rest.getBytes(StandardCharsets.UTF_8), key.substring(32).getBytes(StandardCharsets.UTF_8)));
        return messenger.encodePacket("1" + hash + rest);
    }

    private String message(String key, int tok, String text) {
        return frame(key, "{\"tok\":" + tok + ",\"payload\":\"" + Base64.encode(text.getBytes(StandardCharsets.UTF_8)) + "\"}");
    }

    @Test
    public void framesAreJoinedAcrossReadsAndSplitWithinOne() {
        // Pins the header encodePacket produces for a 300-character packet.
        assertTrue(messenger.encodePacket("x".repeat(300)).startsWith("0abcm"));
        String input = frame(KEY, "{\"set\":1}") + message(KEY, 2, "a") + message(KEY, 3, "b");
        // Splitting at 3 and at 200 cuts through frame headers and bodies. Nothing reaches the
        // inbox until the last piece completes the frames.
        messenger.onInput(input.substring(0, 3));
        messenger.onInput(input.substring(3, 200));
        assertEquals(List.of(), received);
        messenger.onInput(input.substring(200));
        assertEquals(List.of("a", "b"), received);
    }

    @Test
    public void apiResponsesTakeTheirLengthFromContentLengthAmongOtherHeaders() {
        APIClient client = new APIClient(new Notifier(), "localhost", 1, KEY, "me");
        assertEquals(5, client.getPacketLength("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nContent-Type: text/plain\r\n\r\nhello"));
    }

    @Test
    public void messagesWaitForTheirTurnAndSeenOnesAreDropped() {
        // tok 4 is held. The set frame with 2 delivers nothing, and tok 2 is dropped as already
        // seen. tok 3 then releases b followed by the held c. The repeated tok 3 is dropped, and
        // the sequence stays at 4.
        messenger.onInput(message(KEY, 4, "c"));
        assertEquals(List.of(), received);
        messenger.onInput(frame(KEY, "{\"set\":2}") + message(KEY, 2, "old"));
        assertEquals(List.of(), received);
        messenger.onInput(message(KEY, 3, "b"));
        assertEquals(List.of("b", "c"), received);
        messenger.onInput(message(KEY, 3, "b"));
        assertEquals(4, messenger.getSequence());
        assertEquals(List.of("b", "c"), received);
    }

    @Test
    public void framesWithABadHashAreDropped() {
        // The forged tok 2 fails the hash check and is dropped, so the genuine tok 2 after it is
        // still delivered.
        messenger.onInput(frame(KEY, "{\"set\":1}") + message(OTHER_KEY, 2, "forged") + message(KEY, 2, "real"));
        assertEquals(List.of("real"), received);
    }

    @Test
    public void aSecondConnectKeepsTheNewConnectionWhenTheOldOneDrops() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            BlockingQueue<String> connects = new LinkedBlockingQueue<>();
            IOWrapper wrapper = new IOWrapper(new IOListener() {
                public void onConnect() { connects.add("connect"); }
                public void onDrop() { }
                public void onInput(String bytes) { }
            });
            wrapper.connect("localhost", server.getLocalPort());
            server.accept();
            // Waits for the first onConnect before reconnecting, so the second connect replaces an
            // established connection.
            next(connects);
            wrapper.connect("localhost", server.getLocalPort());
            Socket second = server.accept();
            second.setSoTimeout(1000);
            // A read that times out, instead of returning -1, shows the wrapper neither closed the
            // second socket nor wrote to it.
            assertThrows(SocketTimeoutException.class, () -> second.getInputStream().read());
            wrapper.close();
        }
    }
}
