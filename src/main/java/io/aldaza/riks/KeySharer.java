/*
 * Shares symmetric keys between users through signed messages sent over a Cryptobox. sendRequest
 * asks a key's owner for a key ID. Incoming messages are dispatched on their ACTION: a request
 * gets a signed positive response carrying the key, or a signed negative one, depending on where
 * the key is cached and on the whitelist. A response is checked field by field and for version,
 * then its signature is verified against the sender, and the key or a DeniedException is stored in
 * the external key cache.
 */
package io.aldaza.riks;

import io.aldaza.Future;
import io.aldaza.AldazaException;
import io.aldaza.Json;
import io.aldaza.Log;
import io.aldaza.Version;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.util.Base64;

import java.nio.charset.StandardCharsets;

import static io.aldaza.riks.Constants.*;

class KeySharer {
    private final String        uid;
    private final Cryptobox     cryptobox;
    private final SymKeyCache   cache;
    private final Whitelist     whitelist;
    private final boolean       keyRelayEnabled;

    KeySharer(String uid, Cryptobox cryptobox, SymKeyCache cache, Whitelist whitelist, boolean keyRelayEnabled) {
        this.uid = uid;
        this.cryptobox = cryptobox;
        this.cache = cache;
        this.whitelist = whitelist;
        this.keyRelayEnabled = keyRelayEnabled;
        // All cryptobox messages are parsed as JSON, and their ACTION field picks the handler; a
        // payload that is not JSON is logged like any other bad message.
        cryptobox.attachInbox((payload, __) -> {
            try {
                onMessage(Json.parse(new String(payload, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                Log.error(e.getMessage());
            }
        });
    }

    void sendRequest(String keyID, String ownerUID) {
        cryptobox.put(ownerUID, new Json(){{
            set(ACTION, ACCESS_REQ);
            set(VERSION, VERSION_STRING);
            set(KEY_ID, keyID);
            set(SENDER, uid);
        }}.toUTF8());
    }

    private void onMessage(Json message) {
        try {
            // An action other than a request or a response is ignored, and any exception from a
            // handler is logged here.
            switch (message.get(ACTION).toString()) {
                case ACCESS_REQ:
                    onRequest(message);
                    break;
                case ACCESS_RESP:
                    onResponse(message);
                    break;
            }
        } catch (Exception e) {
            Log.error(e.getMessage());
        }
    }

    private void onRequest(Json message) {
        // A request without a key ID or sender is dropped with no reply.
        if (!message.has(KEY_ID) || !message.has(SENDER)) {
            return;
        }
        final String keyID = message.get(KEY_ID).toString();
        final String requesterUID = message.get(SENDER).toString();
        // Keys created locally are checked first; external keys are only passed on when relaying
        // is enabled.
        if (cache.getLocalKeys().has(keyID)) {
            SymKey symKey = cache.getLocalKeys().get(keyID).get();
            if (verifyRequest(symKey, requesterUID).get()) {
                sendPositiveResponse(symKey, requesterUID);
            } else {
                sendNegativeResponse(keyID, requesterUID);
            }
        } else if(!keyRelayEnabled) {
            sendNegativeResponse(keyID, requesterUID);
        } else if (cache.getExternalKeys().has(keyID) && cache.getExternalKeys().get(keyID).isDone()) {
            SymKey symKey = cache.getExternalKeys().get(keyID).get();
            if (verifyRequest(symKey, requesterUID).get()) {
                sendPositiveResponse(symKey, requesterUID);
            } else {
                sendNegativeResponse(keyID, requesterUID);
            }
        } else {
            sendNegativeResponse(keyID, requesterUID);
        }
    }

    Future<Boolean> verifyRequest(SymKey key, String requesterUID) {
        return whitelist.allowedForKey(requesterUID, key.getKeySpace(), key.getKeyID());
    }

    void sendPositiveResponse(SymKey key, String requesterUID) {
        final String base64KeySpace = Base64.encode(key.getKeySpace().getBytes(StandardCharsets.UTF_8));
        final String base64Key = Base64.encode(key.getKey());

        // The signed string joins action, version, result, key ID, sender, key space and key in
        // this order; onResponse rebuilds it in the same order, and changing either side makes
        // verification fail.
        cryptobox.put(requesterUID, new Json() {{
            set(ACTION, ACCESS_RESP);
            set(VERSION, VERSION_STRING);
            set(ACCESS_RESULT, RESULT_POS_VAL);
            set(SENDER, uid);

            set(KEY_ID, key.getKeyID());
            set(KEY_SPACE, base64KeySpace);
            set(KEY, base64Key);

            set(SIGNATURE, Base64.encode(cryptobox.sign((
                    ACCESS_RESP +
                            VERSION_STRING +
                            RESULT_POS_VAL +
                            key.getKeyID() +
                            uid +
                            base64KeySpace +
                            base64Key).getBytes(StandardCharsets.UTF_8))));
        }}.toUTF8());
    }

    void sendNegativeResponse(String keyID, String requesterUID) {
        // The signed string has no key space or key, matching the shorter string onResponse builds
        // for a denial.
        cryptobox.put(requesterUID, new Json() {{
            set(ACTION, ACCESS_RESP);
            set(VERSION, VERSION_STRING);
            set(ACCESS_RESULT, RESULT_NEG_VAL);
            set(SENDER, uid);

            set(KEY_ID, keyID);

            set(SIGNATURE, Base64.encode(cryptobox.sign((
                    ACCESS_RESP +
                            VERSION_STRING +
                            RESULT_NEG_VAL +
                            keyID +
                            uid).getBytes(StandardCharsets.UTF_8))));
        }}.toUTF8());
    }

    void onResponse(Json message) throws AldazaException {
        // Each missing field throws, and onMessage logs it, so nothing is stored.
        if (!message.has(ACTION) || !message.get(ACTION).toString().equals(ACCESS_RESP)) {
            throw new IllegalArgumentException("Message is not a RIKS response.");
        }

        if (!message.has(VERSION)) {
            throw new IllegalArgumentException("RIKS response is missing version.");
        }
        if (!message.has(KEY_ID)) {
            throw new IllegalArgumentException("RIKS response is missing key ID.");
        }
        if (!message.has(ACCESS_RESULT)) {
            throw new IllegalArgumentException("RIKS response is missing result.");
        }
        if (!message.has(SENDER)) {
            throw new IllegalArgumentException("RIKS response is missing sender UID ID.");
        }

        if (!message.has(SIGNATURE)) {
            throw new IllegalArgumentException("RIKS response is missing signature.");
        }

        final String keyID = message.get(KEY_ID).toString();
        final String sender = message.get(SENDER).toString();
        final Version version = new Version(message.get(VERSION).toString());
        final byte[] signature = Base64.decode(message.get(SIGNATURE).toString());

        // The first response for a key ID wins: a later duplicate, or a response for a key held
        // locally, is rejected before its signature is checked.
        if (cache.getLocalKeys().has(keyID) || cache.getExternalKeys().has(keyID)) {
            throw new IllegalArgumentException("Key ID already exists in cache.");
        }

        if (message.get(ACCESS_RESULT).toString().equals(RESULT_POS_VAL)) {
            if (!message.has(KEY)) {
                throw new IllegalArgumentException("RIKS response is missing key.");
            } else if (version.newerOrSame(3,1,0) && !message.has(KEY_SPACE)) {
                throw new IllegalArgumentException("RIKS response is missing key space.");
            }
        }

        // Checked after the field checks, so a 4.0.0 response without key space fails on key space
        // rather than on version.
        if (version.major != VERSION_VALUE.major) {
            throw new IllegalArgumentException("RIKS response is incompatible with this build of RIKS.");
        }

        switch (message.get(ACCESS_RESULT).toString()) {
            case RESULT_POS_VAL:
                final String base64Key = message.get(KEY).toString();
                // Responses older than 3.1.0 may carry no key space; it then reads as empty.
                final String base64KeySpace = message.has(KEY_SPACE) ? message.get(KEY_SPACE).toString() : "";
                // Uses the parsed version's text, so verification relies on it matching the
                // VERSION string that the sender signed.
                final String dataString = ACCESS_RESP +
                        version +
                        RESULT_POS_VAL +
                        keyID +
                        sender +
                        base64KeySpace +
                        base64Key;
                // A response whose signature fails is dropped with nothing stored and no error.
                if (cryptobox.verify(dataString.getBytes(StandardCharsets.UTF_8), signature, sender)) {
                    cache.getExternalKeys().put(keyID, new SymKey(
                            new String(Base64.decode(base64KeySpace), StandardCharsets.UTF_8),
                            keyID,
                            Base64.decode(base64Key)));
                }
                break;
            case RESULT_NEG_VAL:
                final String dataString2 = ACCESS_RESP + version + RESULT_NEG_VAL + keyID + sender;
                if (cryptobox.verify(dataString2.getBytes(StandardCharsets.UTF_8), signature, sender)) {
                    // A verified denial is stored under the key ID, so the cache then holds a
                    // DeniedException for that key rather than a key.
                    cache.getExternalKeys().put(keyID, new DeniedException("Access denied."));
                }
                break;
        }
    }
}
