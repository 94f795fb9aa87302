/*
 * Encrypts and decrypts strings with Triple DES and passes ciphertext around as lowercase hex.
 * encrypt turns UTF-8 text into hex, and decrypt reverses that. Both derive the 24-byte key the
 * same way through toKeyBytes, so the same key string must be used on both sides.
 */
package com.bs.flt.payment;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesUtil {

    /**
     * Only the algorithm is named, so the provider's default mode and padding apply to both
     * encrypt and decrypt.
     */
    private static final String ALGORITHM = "DESede";

    public static String toHexString(byte[] b) throws Exception {
        int len = b.length;
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = 0; i < len; i++) {
            // Bytes are signed, so adding 256 maps -1 to 255, giving ff. Values below 16 get a
            // leading zero, e.g. 10 becomes 0a, so every byte yields exactly two digits.
            int tmp = b[i];
            while (tmp < 0) {
                tmp += 256;
            }
            if (tmp < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(tmp, 16));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String str) throws Exception {
        // Reads the string two characters at a time; e.g. 0aff gives {10, -1}, because parseInt
        // returns 255 and the cast wraps it. An odd length throws at the last pair, and a non-hex
        // character throws NumberFormatException.
        byte[] bytes = str.getBytes();
        int len = bytes.length;
        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i = i + 2) {
            String item = new String(bytes, i, 2);
            result[i / 2] = (byte) Integer.parseInt(item, 16);
        }
        return result;
    }

    public static String encrypt(String value, String key) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(toKeyBytes(key), ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return toHexString(cipher.doFinal(value.getBytes("UTF-8")));
    }

    public static String decrypt(String value, String key) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(toKeyBytes(key), ALGORITHM);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return new String(cipher.doFinal(hexToBytes(value)), "UTF-8");
    }

    public static byte[] toKeyBytes(String key) throws UnsupportedEncodingException {
        // Always 24 bytes: a UTF-8 key shorter than that is zero-padded, e.g. abc gives 3 key
        // bytes and 21 zeros. A longer key is cut, so keys that differ only after byte 24 act the
        // same.
        byte[] bytes = new byte[24];
        byte[] key_bytes = key.getBytes("UTF-8");
        if (bytes.length > key_bytes.length) {
            System.arraycopy(key_bytes, 0, bytes, 0, key_bytes.length);
        } else {
            System.arraycopy(key_bytes, 0, bytes, 0, bytes.length);
        }
        return bytes;
    }
}
