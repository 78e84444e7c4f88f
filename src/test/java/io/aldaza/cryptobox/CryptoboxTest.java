/*
 * Integration tests of Cryptobox against the stub KDS and message service. Each test builds boxes
 * in temporary folders for uids with random suffixes, which the KDS has not seen before. Every box
 * made is recorded and closed after the test. The tests cover registering versus reloading the
 * stored key file, configuration checks, encrypt and decrypt, sign and verify, and put delivery to
 * an attached inbox, including delivery after a restart.
 */
package io.aldaza.cryptobox;

import static io.aldaza.Await.*;
import static org.junit.Assert.*;

import io.aldaza.FileStorage;
import io.aldaza.Future;
import io.aldaza.Json;
import io.aldaza.KDSException;
import io.aldaza.StubServices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoboxTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String alice = "alice-" + UUID.randomUUID();
    private final String bob = "bob-" + UUID.randomUUID();
    private final List<Cryptobox> boxes = new ArrayList<>();

    private Cryptobox box(String uid, File dir) throws Exception {
        return box(uid, "secret", StubServices.config(), dir);
    }

    private Cryptobox box(String uid, String password, Json config, File dir) throws Exception {
        Cryptobox box = new Cryptobox(uid, password, config, new FileStorage(dir));
        // Recorded so that close can shut every box down after the test, including boxes made
        // inside assertThrows that got constructed.
        boxes.add(box);
        return box;
    }

    @After
    public void close() {
        boxes.forEach(Cryptobox::close);
    }

    @Test
    public void firstConstructionRegistersAndLaterOnesLoadTheKeyFile() throws Exception {
        File dir = folder.newFolder();
        box(alice, dir);
        // The first construction writes .key into the folder. The second gives the root
        // certificate as PEM text instead of a path, and it must leave the file byte-for-byte
        // unchanged.
        byte[] key = Files.readAllBytes(new File(dir, ".key").toPath());
        Json pemConfig = StubServices.config().set("kds_root_certificate", Files.readString(new File("stubs/kds.pem").toPath()));
        Cryptobox again = box(alice, "secret", pemConfig, dir);
        assertArrayEquals(key, Files.readAllBytes(new File(dir, ".key").toPath()));
        byte[] data = "data".getBytes();
        // bob verifies a signature made by the reloaded box, which shows it holds the key alice
        // registered with.
        assertTrue(box(bob, folder.newFolder()).verify(data, again.sign(data), alice));

        // The same folder with the wrong password must fail while reading the key file. An empty
        // folder with another password must fail at the KDS for the already-registered alice.
        assertThrows(IOException.class, () -> box(alice, "wrong", StubServices.config(), dir));
        assertThrows(KDSException.class, () -> box(alice, "other", StubServices.config(), folder.newFolder()));
    }

    @Test
    public void missingOrMistypedConfigurationFails() {
        Json missing = StubServices.config();
        missing.remove("kds_host");
        assertEquals("[Configuration] kds_host is missing.",
                assertThrows(IllegalArgumentException.class, () -> box(alice, "secret", missing, folder.newFolder())).getMessage());
        // A port given as a string instead of a number must be rejected with this exact message.
        Json mistyped = StubServices.config().set("msg_port", "9100");
        assertEquals("[Configuration] msg_port must be a number.",
                assertThrows(IllegalArgumentException.class, () -> box(alice, "secret", mistyped, folder.newFolder())).getMessage());
    }

    @Test
    public void decryptReturnsWhatWasEncryptedAndRejectsBadPayloads() throws Exception {
        Cryptobox aliceBox = box(alice, folder.newFolder());
        Cryptobox bobBox = box(bob, folder.newFolder());
        byte[] encrypted = aliceBox.encrypt(bob, "hello".getBytes()).get();
        assertEquals("hello", new String(bobBox.decrypt(alice, encrypted).get()));

        Json message = Json.parse(encrypted);
        byte[] cipherText = io.aldaza.util.Base64.decode(message.get("CIPHER_TEXT").toString());
        // Flips the lowest bit of the last ciphertext byte, which is enough for decryption to
        // report a failure.
        cipherText[cipherText.length - 1] ^= 1;
        assertNotNull(failure(bobBox.decrypt(alice, new Json(message).set("CIPHER_TEXT", io.aldaza.util.Base64.encode(cipherText)).toUTF8())));
        // This case and the one above change copies made with new Json(message), so message itself
        // stays intact until CIPHER_TEXT is removed from it below.
        assertEquals("Mismatch in decrypt protocol version. (Received encrypted message using protocol 2.0.0, expected 1.0.0.)",
                failure(bobBox.decrypt(alice, new Json(message).set("VERSION", "2.0.0").toUTF8())).getMessage());
        message.remove("CIPHER_TEXT");
        assertEquals("Missing ciphertext in payload.", failure(bobBox.decrypt(alice, message.toUTF8())).getMessage());
        // A recipient unknown to the KDS fails the encrypt Future with PublicKeyLookupException.
        assertTrue(failure(aliceBox.encrypt("nobody-" + UUID.randomUUID(), "hello".getBytes())) instanceof PublicKeyLookupException);
    }

    @Test
    public void verifyAcceptsTheSignersDataOnly() throws Exception {
        Cryptobox aliceBox = box(alice, folder.newFolder());
        Cryptobox bobBox = box(bob, folder.newFolder());
        byte[] signature = aliceBox.sign("data".getBytes());
        assertTrue(bobBox.verify("data".getBytes(), signature, alice));
        // The data differs by one letter, so the same signature must not verify.
        assertFalse(bobBox.verify("date".getBytes(), signature, alice));
    }

    @Test
    public void putDeliversDecryptedDataAndTheTicketSurvivesARestart() throws Exception {
        File bobDir = folder.newFolder();
        Cryptobox aliceBox = box(alice, folder.newFolder());
        Cryptobox bobBox = box(bob, bobDir);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Joins the payload and the color option into one string, so each queued item checks both.
        bobBox.attachInbox((data, options) -> received.add(new String(data, StandardCharsets.UTF_8) + " " + options.get("color")));
        aliceBox.start();
        bobBox.start();
        aliceBox.put(bob, "one".getBytes(StandardCharsets.UTF_8), new Json().set("color", "red"));
        assertEquals("one red", next(received));
        BlockingQueue<Exception> failures = new LinkedBlockingQueue<>();
        // The last argument receives the failure; the lookup error for the unknown recipient
        // arrives there.
        aliceBox.put("nobody-" + UUID.randomUUID(), "one".getBytes(StandardCharsets.UTF_8), null, null, failures::add);
        assertTrue(next(failures) instanceof PublicKeyLookupException);
        bobBox.close();

        // Sent while no box for bob is running. The new box on the same folder must still receive
        // it after start.
        aliceBox.put(bob, "two".getBytes(StandardCharsets.UTF_8), new Json().set("color", "blue"));
        Cryptobox again = box(bob, bobDir);
        again.attachInbox((data, options) -> received.add(new String(data, StandardCharsets.UTF_8) + " " + options.get("color")));
        again.start();
        assertEquals("two blue", next(received));
    }
}
