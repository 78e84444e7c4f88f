package io.aldaza.example;

import io.aldaza.Json;
import io.aldaza.riks.Message;
import io.aldaza.riks.RiksKit;
import io.aldaza.riks.Whitelist;

import java.nio.charset.StandardCharsets;

/**
 * A short example of the library: alice encrypts a message in a key space; bob, on her whitelist,
 * decrypts it with the key that he requests from her; mallory, who is not on it, is denied. It
 * reads default.config, so the two stand-ins of stubs/ must be running.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Only bob is on alice's whitelist, so only he may get her keys.
        RiksKit alice = new RiksKit("alice", "alice's password", new Whitelist("bob"));
        RiksKit bob = new RiksKit("bob", "bob's password", new Whitelist());
        RiksKit mallory = new RiksKit("mallory", "mallory's password", new Whitelist());

        Message message = new Message("Meet at noon.".getBytes(StandardCharsets.UTF_8),
                "from alice".getBytes(StandardCharsets.UTF_8), new byte[0]);
        byte[] encrypted = alice.encrypt(message, "chat").get();
        System.out.println("alice encrypted a message in key space chat under key " + Json.parse(encrypted).get("KEY_ID"));

        // Bob has no key for this id and requests it from alice.
        Message decrypted = bob.decrypt(encrypted).get();
        System.out.println("bob decrypted: " + new String(decrypted.getSecretData(), StandardCharsets.UTF_8)
                + " (" + new String(decrypted.getImmutableData(), StandardCharsets.UTF_8) + ")");

        try {
            mallory.decrypt(encrypted).get();
            System.out.println("mallory decrypted it too");
        } catch (RuntimeException e) {
            // The refusal may come wrapped, so its cause is shown when there is one.
            Throwable reason = e.getCause() != null ? e.getCause() : e;
            System.out.println("mallory was refused: " + reason.getClass().getSimpleName() + ": " + reason.getMessage());
        }
        // The kits' connections keep their threads alive, so the example ends the program itself.
        System.exit(0);
    }
}
