/*
 * Checks Base64Util against the JDK's Base64 encoder, and checks that TripleDesUtil's encrypt and
 * decrypt form a round trip.
 */
package com.bs.flt.payment;

import org.junit.Test;

import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CodecTest {
    @Test
    public void base64MatchesTheStandard() {
        assertEquals("TWFu", Base64Util.encode("Man".getBytes()));
        byte[] data = new byte[50];
        new Random(1).nextBytes(data);
        // Lengths 45 to 50 hit each remainder mod 3 twice, so no padding, one '=' and two '=' are
        // all compared; e.g. 46 bytes give 64 characters ending in '=='.
        for (int n = 0; n <= 5; n++) {
            byte[] part = java.util.Arrays.copyOf(data, 45 + n);
            String text = Base64Util.encode(part);
            assertEquals(java.util.Base64.getEncoder().encodeToString(part), text);
            assertArrayEquals(part, Base64Util.decode(text));
        }
        // Three characters are not a whole four-character group, and decode gives null rather than
        // throwing.
        assertNull(Base64Util.decode("TWF"));
    }

    @Test
    public void tripleDesRoundTripsWithA24ByteKey() throws Exception {
        String key = "0123456789abcdef01234567";
        String hex = TripleDesUtil.encrypt("张三 350102199001011234", key);
        // Lowercase hex in 16-digit groups means the ciphertext is whole 8-byte blocks.
        assertTrue(hex.matches("([0-9a-f]{16})+"));
        assertEquals("张三 350102199001011234", TripleDesUtil.decrypt(hex, key));
        // Characters past the 24th leave the output unchanged; equal output for equal input also
        // shows the encryption is deterministic.
        assertEquals(hex, TripleDesUtil.encrypt("张三 350102199001011234", key + "ignored"));
    }
}
