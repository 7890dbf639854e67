/*
 * Converts strings to and from Base64 text using AES in CBC mode with PKCS5 padding. Each method
 * builds its own key and IV from fixed strings. encrypt and decrypt reverse each other only while
 * both methods hold the same two strings and those strings yield the same bytes in each.
 */
package app.shared;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcCodec {
    static public String decrypt(String cipherText) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        String SECRET_KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
        String SALT = "YOUR_16_BYTE_IV!";
        byte[] keyBytes = SECRET_KEY.getBytes();
        // The key must be 16, 24 or 32 bytes or init throws InvalidKeyException, and the IV must
        // be exactly 16 bytes.
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(SALT.getBytes(StandardCharsets.UTF_8)));
        // Flag 0 is Base64.DEFAULT, which tolerates the line breaks that encrypt puts into its
        // output.
        byte[] encrypted = Base64.decode(cipherText.getBytes(),0);
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    public static String encrypt(String plainText) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] SECRET_KEY = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes();
        String SALT = "YOUR_16_BYTE_IV!";
        SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(SALT.getBytes()));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // With flag 0 the Base64 text is wrapped every 76 characters and ends with a newline.
        return new String(Base64.encode(encrypted, 0));
    }
}
