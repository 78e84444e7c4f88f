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
 * AES-GCM with a random IV. The entry holds salt, IV, then cipher text.
 */
public class PasswordFile {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void write(Storage.Entry entry, byte[] data, String password) throws IOException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        try {
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data);
            entry.write(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length).put(salt).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the data, or null when the entry has not been written yet.
     * @throws IOException when the password is wrong or the data was changed.
     */
    public static byte[] read(Storage.Entry entry, String password) throws IOException {
        ByteBuffer buffer;
        try {
            buffer = ByteBuffer.wrap(entry.read());
        } catch (NoSuchFileException e) {
            return null;
        }
        try {
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            buffer.get(salt).get(iv);
            byte[] cipherText = new byte[buffer.remaining()];
            buffer.get(cipherText);
            return cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(cipherText);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("Wrong password or damaged data.", e);
        }
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
