package io.aldaza.riks;

import static io.aldaza.Await.failure;
import static org.junit.Assert.*;

import io.aldaza.FileStorage;
import io.aldaza.Json;
import io.aldaza.StubServices;
import io.aldaza.util.Base64;
import io.aldaza.util.Hex;
import io.aldaza.util.SHA256;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RiksKitTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String alice = "alice-" + UUID.randomUUID();
    private final String bob = "bob-" + UUID.randomUUID();
    private final String carol = "carol-" + UUID.randomUUID();

    private Json config() {
        return StubServices.config().set("storage_path", folder.getRoot().getPath())
                .set("replay_protector_window_size", 16).set("key_relay_enabled", false);
    }

    private RiksKit kit(String uid, String... whitelist) throws Exception {
        return new RiksKit(uid, "secret", new Whitelist(whitelist), config());
    }

    private static File storageOf(String path, String uid) {
        return new File(path, Hex.encode(SHA256.hash(uid.getBytes(StandardCharsets.UTF_8))));
    }

    private static byte[] encrypt(RiksKit kit, String secret) {
        return kit.encrypt(new Message(secret.getBytes(), "immutable".getBytes(), "mutable".getBytes()), "chat").get();
    }

    private static String secret(RiksKit kit, byte[] message) {
        return new String(kit.decrypt(message).get().getSecretData());
    }

    private static byte[] change(byte[] message, String field) {
        Json json = Json.parse(message);
        byte[] data = Base64.decode(json.get(field).toString());
        data[0] ^= 1;
        return json.set(field, Base64.encode(data)).toUTF8();
    }

    @Test
    public void constructsFromJsonFromAConfigFileAndFromDefaultConfig() throws Exception {
        kit(alice);
        assertTrue(new File(storageOf(folder.getRoot().getPath(), alice), ".key").exists());

        File configFile = folder.newFile("riks.config");
        Files.write(configFile.toPath(), config().toUTF8());
        new RiksKit(bob, "secret", new Whitelist(), configFile.getPath());
        assertTrue(new File(storageOf(folder.getRoot().getPath(), bob), ".key").exists());

        StubServices.startDefaults();
        new RiksKit(carol, "secret", new Whitelist());
        assertTrue(new File(storageOf("storage", carol), ".key").exists());
    }

    @Test
    public void nullOrEmptyUidAndMissingConfigurationFail() {
        assertEquals("uid cannot be null.", assertThrows(IllegalArgumentException.class,
                () -> new RiksKit(null, "secret", new Whitelist(), config(), new FileStorage(folder.newFolder()))).getMessage());
        assertEquals("uid cannot be empty.", assertThrows(IllegalArgumentException.class, () -> kit("")).getMessage());
        Json missing = config();
        missing.remove("key_relay_enabled");
        assertEquals("[Configuration] key_relay_enabled is missing.", assertThrows(IllegalArgumentException.class,
                () -> new RiksKit(alice, "secret", new Whitelist(), missing)).getMessage());
    }

    @Test
    public void ownMessagesDecryptUnlessTheSignedPartsChanged() throws Exception {
        RiksKit kit = kit(alice);
        Message message = kit.decrypt(encrypt(kit, "secret")).get();
        assertEquals("secret", new String(message.getSecretData()));
        assertEquals("immutable", new String(message.getImmutableData()));
        assertEquals("mutable", new String(message.getMutableData()));

        assertNotNull(failure(kit.decrypt(change(encrypt(kit, "secret"), "CIPHER_TEXT"))));
        assertNotNull(failure(kit.decrypt(change(encrypt(kit, "secret"), "INTEGRITY_PROTECTED"))));
        assertEquals("lutable", new String(kit.decrypt(change(encrypt(kit, "secret"), "MUTABLE")).get().getMutableData()));
    }

    @Test
    public void whitelistedPeersGetTheKeyAndOthersAreDenied() throws Exception {
        RiksKit aliceKit = kit(alice, bob);
        byte[] message = encrypt(aliceKit, "secret");
        assertEquals("secret", secret(kit(bob), message));
        assertTrue(failure(kit(carol).decrypt(message)) instanceof DeniedException);
    }

    @Test
    public void presharedKeysDecryptWithoutAskingTheOwner() throws Exception {
        RiksKit aliceKit = kit(alice);
        byte[] first = encrypt(aliceKit, "first");
        aliceKit.rekey("chat");
        byte[] second = encrypt(aliceKit, "second");
        RiksKit bobKit = kit(bob);
        RiksKit carolKit = kit(carol);

        aliceKit.preshareKey(bob, Json.parse(first).get("KEY_ID").toString());
        aliceKit.preshareKeySpace(bob, "chat", false);
        aliceKit.preshareKeySpace(carol, "chat", true);
        assertEquals("first", secret(bobKit, first));
        assertEquals("second", secret(bobKit, second));
        assertEquals("first", secret(carolKit, first));
        assertEquals("second", secret(carolKit, second));

        assertThrows(IllegalArgumentException.class, () -> aliceKit.preshareKey(bob, "unknown"));
        assertThrows(IllegalArgumentException.class, () -> aliceKit.preshareKeySpace(bob, "unknown", false));
    }

    @Test
    public void rekeyChangesTheKeyAndOldMessagesStillDecrypt() throws Exception {
        RiksKit kit = kit(alice);
        byte[] before = encrypt(kit, "before");
        kit.rekey("chat");
        byte[] after = encrypt(kit, "after");
        assertNotEquals(Json.parse(before).get("KEY_ID").toString(), Json.parse(after).get("KEY_ID").toString());
        assertEquals("before", secret(kit, before));
        assertEquals("after", secret(kit, after));
    }

    @Test
    public void replayedMessagesFailUntilTheProtectorIsReset() throws Exception {
        RiksKit kit = kit(alice);
        byte[] message = encrypt(kit, "secret");
        byte[] forged = Json.parse(message).set("NONCE", "1000").toUTF8();
        assertFalse(failure(kit.decrypt(forged)) instanceof ReplayException);
        assertEquals("secret", secret(kit, message));
        assertTrue(failure(kit.decrypt(message)) instanceof ReplayException);
        kit.resetReplayProtector("chat");
        assertEquals("secret", secret(kit, message));
        assertTrue(failure(kit.decrypt(message)) instanceof ReplayException);
        kit.resetReplayProtector();
        assertEquals("secret", secret(kit, message));
    }
}
