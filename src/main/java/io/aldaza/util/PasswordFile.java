package io.aldaza.util;

import io.aldaza.Storage;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.NoSuchFileException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Keeps a storage entry under a password: a key from PBKDF2WithHmacSHA256 with a random salt,
 * AES-GCM with a random IV. The entry holds salt, IV, then cipher text. The key is derived once,
 * on the first read or write, and its salt kept for later writes.
 */
public class PasswordFile {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Storage.Entry entry;
    private final String password;
    private byte[] salt;
    private SecretKeySpec key;

    public PasswordFile(Storage.Entry entry, String password) {
        this.entry = entry;
        this.password = password;
    }

    public synchronized void write(byte[] data) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV for each write, since the same key is kept across writes.
        RANDOM.nextBytes(iv);
        try {
            // Only a write with no key yet derives one. Later writes reuse key and salt and skip
            // the 65536 iterations.
            if (key == null) {
                byte[] newSalt = new byte[SALT_LENGTH];
                RANDOM.nextBytes(newSalt);
                derive(newSalt);
            }
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
            // Entry layout: 16 salt bytes, 12 IV bytes, then cipher text with its 16-byte tag.
            entry.write(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length).put(salt).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the data, or null when the entry has not been written yet.
     * @throws IOException when the password is wrong or the data was changed.
     */
    public synchronized byte[] read() throws IOException {
        ByteBuffer buffer;
        try {
            buffer = ByteBuffer.wrap(entry.read());
        } catch (NoSuchFileException e) {
            return null;
        }
        try {
            byte[] fileSalt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            // An entry shorter than 28 bytes throws BufferUnderflowException here, which is
            // reported below as a wrong password.
            buffer.get(fileSalt).get(iv);
            byte[] cipherText = new byte[buffer.remaining()];
            buffer.get(cipherText);
            derive(fileSalt);
            return cipher(Cipher.DECRYPT_MODE, iv).doFinal(cipherText);
        } catch (GeneralSecurityException | RuntimeException e) {
            // Cleared so that a write after a failed read picks a new salt instead of using a key
            // from the wrong password.
            key = null;
            throw new IOException("Wrong password or damaged data.", e);
        }
    }

    private void derive(byte[] salt) throws GeneralSecurityException {
        this.salt = salt;
        // A 256-bit key, so AES-256.
        this.key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded(), "AES");
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
