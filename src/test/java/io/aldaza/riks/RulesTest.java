package io.aldaza.riks;

import static io.aldaza.Await.failure;
import static io.aldaza.riks.Constants.*;
import static org.junit.Assert.*;

import io.aldaza.AldazaException;
import io.aldaza.FileStorage;
import io.aldaza.Future;
import io.aldaza.Json;
import io.aldaza.Storage;
import io.aldaza.StubServices;
import io.aldaza.cryptobox.Cryptobox;
import io.aldaza.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that RiksKit rests on: the replay window, key relaying and the message checks.
 */
public class RulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void replayWindowRefusesSeenAndTooOldNoncesAndIsKeptInItsFile() throws Exception {
        Storage.Entry entry = new FileStorage(folder.getRoot()).open(".replay");
        ReplayProtector protector = new ReplayProtector(8, entry, "secret");
        protector.check("k", new Nonce(10));
        protector.check("k", new Nonce(3));
        assertThrows(ReplayException.class, () -> protector.check("k", new Nonce(3)));
        assertThrows(ReplayException.class, () -> protector.check("k", new Nonce(2)));
        protector.check("other", new Nonce(2));

        ReplayProtector reloaded = new ReplayProtector(8, entry, "secret");
        assertThrows(ReplayException.class, () -> reloaded.check("k", new Nonce(10)));
        reloaded.check("k", new Nonce(11));
    }

    private KeySharer sharer(String uid, SymKeyCache cache, boolean keyRelayEnabled, String... whitelist) throws Exception {
        Cryptobox cryptobox = new Cryptobox(uid, "secret", StubServices.config(), new FileStorage(folder.newFolder()));
        KeySharer sharer = new KeySharer(uid, cryptobox, cache, new Whitelist(whitelist), keyRelayEnabled);
        cryptobox.start();
        return sharer;
    }

    @Test
    public void externalKeysAreRelayedOnlyWhenEnabled() throws Exception {
        String dave = "dave-" + UUID.randomUUID();
        SymKeyCache daveCache = new SymKeyCache(new FileStorage(folder.newFolder()).open(".riks"), "secret");
        KeySharer daveSharer = sharer(dave, daveCache, false);
        for (boolean keyRelayEnabled : new boolean[] { false, true }) {
            String bob = "bob-" + UUID.randomUUID();
            String keyID = "key-" + keyRelayEnabled;
            SymKeyCache bobCache = new SymKeyCache(new FileStorage(folder.newFolder()).open(".riks"), "secret");
            bobCache.getExternalKeys().put(keyID, new SymKey("chat", keyID, new byte[32]));
            sharer(bob, bobCache, keyRelayEnabled, dave);

            Future<SymKey> key = daveCache.getExternalKeys().get(keyID);
            daveSharer.sendRequest(keyID, bob);
            if (keyRelayEnabled) {
                assertEquals("chat", key.get().getKeySpace());
            } else {
                assertTrue(failure(key) instanceof DeniedException);
            }
        }
    }

    @Test
    public void aGrantFromAPeerOlderThan310NeedsNoKeySpace() throws Exception {
        String bob = "bob-" + UUID.randomUUID();
        Cryptobox bobBox = new Cryptobox(bob, "secret", StubServices.config(), new FileStorage(folder.newFolder()));
        SymKeyCache cache = new SymKeyCache(new FileStorage(folder.newFolder()).open(".riks"), "secret");
        String key = Base64.encode(new byte[32]);
        byte[] signature = bobBox.sign((ACCESS_RESP + "3.0.0" + RESULT_POS_VAL + "k" + bob + key).getBytes(StandardCharsets.UTF_8));
        sharer("dave-" + UUID.randomUUID(), cache, false).onResponse(new Json().set(ACTION, ACCESS_RESP).set(VERSION, "3.0.0")
                .set(ACCESS_RESULT, RESULT_POS_VAL).set(KEY_ID, "k").set(SENDER, bob).set(KEY, key).set(SIGNATURE, Base64.encode(signature)));
        assertEquals(32, cache.getExternalKeys().get("k").get().getKey().length);
    }

    @Test
    public void messagesMissingAFieldOrOfAnotherMajorVersionAreRefused() throws Exception {
        Json json = new RiksMessage("k", "alice", new byte[] { 1 }, new byte[] { 2 }, new byte[] { 3 }, new Nonce(1), data -> new byte[] { 4 }).toJson();
        assertEquals("alice", new RiksMessage(new Json(json).set("VERSION", "3.0.7")).getUID());
        assertThrows(AldazaException.class, () -> new RiksMessage(new Json(json).set("VERSION", "4.1.0")));
        Json missing = new Json(json);
        missing.remove("NONCE");
        assertThrows(AldazaException.class, () -> new RiksMessage(missing));
    }
}
