/*
 * Sends JSON requests over an HTTP-style transport and passes responses to a notifier. add stamps
 * each message with the user and a myseq before the inherited put; the overrides frame outgoing
 * packets as GET requests and measure incoming headers and bodies; share notifies each cleared
 * payload tagged with endpoint request.
 */
package io.aldaza.outbox;

import io.aldaza.Json;
import io.aldaza.Notifier;
import io.aldaza.util.Http;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class APIClient extends Transport {

    private final Notifier notifier;
    private final String user;
    
	APIClient(Notifier notifier, String host, int port, String apiKey, String user) {
		super(host, port, apiKey);
		this.notifier = notifier;
		this.user = user;
	}

	public void add(Json message) {
		// Works on a copy, so the caller's message does not gain subject or myseq.
		Json subjectedMessage = new Json(message);
		subjectedMessage.set("subject", user);
		if (!subjectedMessage.has("myseq")) {
		    subjectedMessage.set("myseq", Long.toString(System.currentTimeMillis()));
		}
		put(subjectedMessage);
	}
	
    @Override
    String encodePacket(String packet) {
        return String.format("GET /packet/%s?format=packet HTTP/1.1\r\nHost: %s:%d\r\n\r\n", packet, host, port);
    }

    @Override
    String decodePacket(String packet) {
        return Http.decode(packet);
    }

    @Override
    int getHeaderLength(String buffer) {
        int separator = buffer.indexOf("\r\n\r\n");
        // Offset just past the blank line ending the headers, or 0 while it hasn't arrived: a
        // separator at 40 gives 44.
        return separator != -1 ? separator + 4 : 0;
    }

    @Override
    int getPacketLength(String buffer) {
        int headerLength = getHeaderLength(buffer);
        // Content-Length may stand anywhere among the headers.
        Pattern pattern = Pattern.compile("content-length:\\s*(\\d+)\\s*\r\n", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(buffer);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        // Without Content-Length the body ends with the zero-size chunk, 7 characters past the
        // match; 0 means not yet complete.
        int separator = buffer.indexOf("\r\n0\r\n\r\n");
        return separator != -1 ? separator - headerLength + 7 : 0;
    }
    
    @Override
    void share() {
        for (Json payload : getClearCache()) {
            notifier.notify(payload.toEncoded().getBytes(StandardCharsets.UTF_8), new Json().set("endpoint", "request"));
        }
    }
    
}
