/*
 * Builds data for the reader: hex strings from bytes, zero-padded hex fields, and payloads
 * prefixed with their two-byte length.
 */
package com.welrator.bsitblesdk.util;

/**
 * 十六进制与读卡器数据帧的转换
 */
public class HexCodec {

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking keeps negative bytes to two digits.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Left-pads with '0' to width hex chars. */
    public static String padHex(String hex, int width) {
        // Input already at or beyond width comes back unchanged, never cut: padHex("A", 4) gives
        // "000A", and padHex("12345", 4) gives "12345".
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() < width) sb.insert(0, '0');
        return sb.toString();
    }

    /** Reader frame: 2-byte big-endian payload length, then the payload bytes (the reader's replies carry the same 2-byte head). */
    public static byte[] toPacket(String hex) {
        int len = hex.length() / 2;
        byte[] packet = new byte[len + 2];
        // Example: "00A4" is two bytes, so the packet is {0x00, 0x02, 0x00, 0xA4}. Only the low 16
        // bits of the length fit in the head.
        packet[0] = (byte) (len >> 8);
        packet[1] = (byte) len;
        for (int i = 0; i < len; i++) {
            packet[i + 2] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return packet;
    }
}
