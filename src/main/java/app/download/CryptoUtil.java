/*
 * Decrypts an input stream with AES in CBC mode with PKCS5 padding, and turns hex strings into
 * byte arrays. decryptStream reads nothing itself: it returns a CipherInputStream that decrypts as
 * the caller reads it. Key and IV problems are therefore thrown when the stream is built, before
 * any data is read.
 */
package app.download;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    /**
     * key에 기반해서 InputStream을 복호화, IV를 16바이트 확보
     */
    public CipherInputStream decryptStream(InputStream rawInput, byte[] key, byte[] iv)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // An IV that is null or not 16 bytes long is replaced with a new 16-byte array, so init
        // never fails on IV length.
        if(iv == null || iv.length != 16) iv = new byte[16];

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return new CipherInputStream(rawInput, cipher);
    }

    /**
     * Hex 문자열 -> byte[] 변환
     */
    public byte[] hexToBytes(String hex) {
        // Null or empty input yields a 16-byte array rather than an empty one.
        if(hex == null || hex.isEmpty()) return new byte[16];
        // Odd-length input gets a leading zero so digits pair from the right: "abc" becomes "0abc"
        // and yields {0x0a, 0xbc}.
        if ((hex.length() & 1) == 1) {
            hex = "0" + hex;
        }
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for(int i = 0; i < len; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i+1), 16);
            if(high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hex char at index " + i);
            }
            // For example "7f" gives high 7 and low 15, so 0x7F = 127; "ff" gives 255, which the
            // cast turns into byte -1.
            data[i/2] = (byte)((high << 4) | low);
        }
        return data;
    }
}
