/*
 * Splits a firmware image into numbered 20-byte packets, produced one at a time. set must be
 * called first; the caller then loops on hasNextPacket and getNextPacket and can read getProgress
 * after each packet.
 */
package com.belnono.tws.durk.manager;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Telink OTA 分包：2 字节序号(小端) + 16 字节固件 + 2 字节 CRC16(小端)
 */
public class OtaPacketParser {
    /**
     * Index of the last packet returned; -1 means none has been returned yet.
     */
    private int index = -1;
    private int total;
    private byte[] data;

    public void set(byte[] data) {
        this.data = data;
        this.index = -1;
        // Ceiling division: a 33-byte image gives (33+15)/16 = 3 packets.
        this.total = (data.length + 15) / 16;
        Timber.i("length:" + data.length + ",total:" + total);
    }

    public boolean hasNextPacket() {
        return total > 0 && index + 1 < total;
    }

    public int getCurIndex() {
        return index;
    }

    public int getProgress() {
        // After packet 1 of 3 has been sent: (1+1)*100/3 = 66.
        return (index + 1) * 100 / total;
    }

    public byte[] getNextPacket() {
        int i = index + 1;
        byte[] packet = new byte[20];
        // The last partial packet is padded with 0xFF. For 33 bytes, packet 2 copies 1 byte and
        // keeps 15 padding bytes.
        Arrays.fill(packet, 2, 18, (byte) 0xFF);
        packet[0] = (byte) (i & 0xFF);
        packet[1] = (byte) ((i >> 8) & 0xFF);
        System.arraycopy(data, i * 16, packet, 2, Math.min(16, data.length - i * 16));
        int crc = crc16(packet);
        packet[18] = (byte) (crc & 0xFF);
        packet[19] = (byte) ((crc >> 8) & 0xFF);
        index = i;
        return packet;
    }

    private int crc16(byte[] packet) {
        // A bitwise CRC-16, least significant bit first, seeded with 0xFFFF with no final XOR; it
        // covers the index and payload bytes 0 to 17.
        int crc = 0xFFFF;
        for (int i = 0; i < 18; i++) {
            crc ^= packet[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
