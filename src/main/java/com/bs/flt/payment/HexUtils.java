/*
 * Converts between byte arrays and upper-case hex strings, two characters per byte.
 */
package com.bs.flt.payment;

public class HexUtils {

    /** Upper-case, two digits per byte; "" for an empty array. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF makes negative bytes print as two digits: -1 gives "FF", not a
            // sign-extended value.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Each pair of characters becomes one byte, so "0A1B" gives {0x0A, 0x1B}. A pair that is
        // not hex makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** One byte as two hex digits, e.g. an APDU's Lc. */
    public static String intToHex(int value) {
        // Only the low eight bits are kept, so 300 gives "2C".
        return String.format("%02X", value & 0xFF);
    }
}
