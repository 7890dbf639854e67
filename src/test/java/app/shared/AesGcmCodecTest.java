/*
 * Encrypts a small JSON payload with AesGcmCodec under a password, checks that the output carries
 * the codec's encrypted header and decrypts back to the same bytes, and checks that another
 * password is rejected.
 */
package app.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

import org.junit.Test;

public class AesGcmCodecTest {
    @Test
    public void backupRoundTripsAndRefusesWrongPassword() throws Exception {
        byte[] data = "{\"settings\":1}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AesGcmCodec.encrypt(data, out, "secret");
        byte[] payload = out.toByteArray();
        assertTrue(AesGcmCodec.hasEncryptedHeader(payload));
        assertArrayEquals(data, AesGcmCodec.decrypt(payload, "secret"));
        // A wrong password must fail GCM tag verification with AEADBadTagException, not return
        // wrong bytes.
        assertThrows(AEADBadTagException.class, () -> AesGcmCodec.decrypt(payload, "other"));
    }
}
