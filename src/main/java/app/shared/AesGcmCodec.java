/*
 * Encrypts byte arrays with AES-GCM under a key derived from a password by PBKDF2, and decrypts
 * payloads in the layout it writes. encrypt draws a random salt, derives the key and lets the
 * cipher choose the IV. It then writes a marker byte, the salt, the IV and the tagged ciphertext
 * to a stream. decrypt slices those fields back out of a byte array at fixed offsets and derives
 * the key again from the stored salt. hasEncryptedHeader checks only the marker byte, and
 * readAllBytes gathers a stream into the array that decrypt expects.
 */
package app.shared;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesGcmCodec {
    private static final int IV_SIZE = 12;
    private static final int SALT_SIZE = 16;
    private static final int ITERATIONS = 100000;
    private static final int KEY_SIZE = 256;
    private static final int TAG_LENGTH_BIT = 128;
    /**
     * encrypt writes this as the first byte so hasEncryptedHeader can tell payloads apart from
     * other data; decrypt skips past it without checking it.
     */
    private static final byte SENTINEL = (byte) 0xBE;
    private static final int MAGIC_SIZE = 1;
    // Payload layout: marker byte, salt, IV, ciphertext
    private static final int HEADER_SIZE = MAGIC_SIZE + SALT_SIZE + IV_SIZE;

    /**
     * The payload must be longer than HEADER_SIZE (29 bytes); shorter input throws in arraycopy or
     * the allocation before any decryption. A 100-byte payload gives 71 ciphertext bytes, the last
     * 16 of which are the 128-bit tag, leaving 55 bytes of plaintext. A wrong password or a
     * changed byte fails the tag check in doFinal with AEADBadTagException, a subclass of
     * BadPaddingException.
     */
    public static byte[] decrypt(byte[] payload, String password)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] salt = new byte[SALT_SIZE];
        byte[] iv = new byte[IV_SIZE];
        System.arraycopy(payload, MAGIC_SIZE, salt, 0, SALT_SIZE);
        System.arraycopy(payload, MAGIC_SIZE + SALT_SIZE, iv, 0, IV_SIZE);
        int cipherTextSize = payload.length - HEADER_SIZE;
        byte[] cipherText = new byte[cipherTextSize];
        System.arraycopy(payload, HEADER_SIZE, cipherText, 0, cipherTextSize);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = deriveKey(password, salt);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BIT, iv));
        return cipher.doFinal(cipherText);
    }

    private static SecretKey deriveKey(String password, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // 100000 rounds of HMAC-SHA256 produce a 256-bit (32-byte) AES key, and the same password
        // and salt always give the same key, which is how decrypt recovers it.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_SIZE);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] keyBytes = factory.generateSecret(spec).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static void encrypt(byte[] data, OutputStream out, String password)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] salt = new byte[SALT_SIZE];
        new SecureRandom().nextBytes(salt);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = deriveKey(password, salt);
        // No IV is passed, so the provider generates a random one; decrypt reads back exactly
        // IV_SIZE bytes, so this IV must be 12 bytes long.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] iv = cipher.getIV();
        // doFinal appends the 16-byte GCM tag, so cipherText is 16 bytes longer than data.
        byte[] cipherText = cipher.doFinal(data);

        // This write order must match the offsets decrypt reads from: marker at 0, salt at 1, IV
        // at 17, ciphertext from 29.
        out.write(SENTINEL);
        out.write(salt);
        out.write(iv);
        out.write(cipherText);
    }

    public static boolean hasEncryptedHeader(byte[] data) {
        return data.length > 0 && data[0] == SENTINEL;
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        // The loop stops when read returns -1 at end of stream, or 0.
        while ((read = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}
