/*
 * Describes one scanned reader. The constructor takes the name and MAC from the BluetoothDevice,
 * then walks the scan record for manufacturer data and cuts the operator number, broadcast MAC and
 * device number out of it as hex strings. Equality and hashing use the MAC address alone, so the
 * same reader scanned twice counts once in a set.
 */
package com.welrator.bsitblesdk.entity;

import android.bluetooth.BluetoothDevice;

import com.welrator.bsitblesdk.util.HexCodec;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 扫描到的读卡器（随扫描结果广播发出）
 */
public class BleDevice implements Serializable {
    private String deviceName;
    private String macAddress;
    /**
     * These stay empty when the scan record has no matching manufacturer entry.
     */
    private String operId = "";
    private String broadcastMac = "";
    private String deviceId = "";

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        deviceName = device.getName();
        macAddress = device.getAddress();
        // 广播包中的厂商数据(0xFF)：运营商号(2字节) + 设备MAC(6字节) + 设备号
        for (int i = 0; scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] > 0; i += scanRecord[i] + 1) {
            // Each entry is a length byte followed by that many bytes, type first. The loop jumps
            // length+1 and stops at a zero length, at a length above 127 (negative as a Java
            // byte), or at the end of the record. end clamps a declared length that runs past the
            // record.
            int end = Math.min(i + 1 + scanRecord[i], scanRecord.length);
            // Needs ten bytes: the length byte, the type, two operator bytes and six MAC bytes.
            // For example, an entry at i=3 with length 11 gives end=15, operator bytes 5..6, MAC
            // bytes 7..12 and device number bytes 13..14.
            if (scanRecord[i + 1] == (byte) 0xFF && end - i >= 10) {
                // If several entries match, the last one overwrites the earlier values.
                operId = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, i + 2, i + 4));
                broadcastMac = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, i + 4, i + 10));
                deviceId = HexCodec.bytesToHex(Arrays.copyOfRange(scanRecord, i + 10, end));
            }
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getOperId() {
        return operId;
    }

    public String getBroadcastMac() {
        return broadcastMac;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && macAddress.equals(((BleDevice) o).macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }
}
