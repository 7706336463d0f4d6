/*
 * Splits one buffer, made of a 4-byte header and a payload, into numbered 20-byte packets that are
 * pulled in order. set computes the chunk size and packet count. hasNextPacket and getNextPacket
 * then walk the packets, with index recording the last one returned.
 */
package com.belnono.tws.durk.manager;

import timber.log.Timber;

public class DrawablePacketParser {
    /**
     * A value of -1 means no packet has been returned yet.
     */
    private int index = -1;
    private int size;
    private int total;
    private int length;
    private int fixCount;
    private byte[] data;

    public void set(byte[] data, int fixCount) {
        reset();
        this.data = data;
        this.fixCount = fixCount;
        this.length = data.length - 4;
        // Each chunk holds 20 − fixCount bytes, and the packet count rounds up. For 50 payload
        // bytes and fixCount 4 this gives size 16 and total 4.
        this.size = 20 - fixCount;
        if (length % size == 0) {
            total = length / size;
        } else {
            total = length / size + 1;
        }
        Timber.i("length:" + length + ",fixCount:" + fixCount + ",total:" + total);
    }

    public void reset() {
        total = 0;
        index = -1;
        data = null;
    }

    public boolean hasNextPacket() {
        return total > 0 && index + 1 < total;
    }

    public boolean isLast() {
        return index + 1 == total;
    }

    public int getNextPacketIndex() {
        return index + 1;
    }

    public int getCurIndex() {
        return index;
    }

    public int getProgress() {
        // After the second of four packets: (1 + 1) * 100 / 4 = 50.
        return (getCurIndex() + 1) * 100 / total;
    }

    public byte[] getNextPacket() {
        int i = getNextPacketIndex();
        byte[] packet = getPacket(i);
        index = i;
        return packet;
    }

    public byte[] getPacket(int i) {
        int length;
        // A payload no larger than one chunk goes out whole. Otherwise only the last packet gets
        // the remainder: 50 − 16 × 3 = 2 in the example above.
        if(this.length > size){
            if(i + 1 == total){
                length = this.length - size * i;
            }else {
                length = size;
            }
        }else {
            length = this.length;
        }
        byte[] result = new byte[20];
        result[0] = data[0];
        result[1] = data[1];
        // Bytes 0 and 1 repeat the header's first two bytes, and bytes 2 and 3 hold the packet
        // index big-endian. Unfilled tail bytes stay zero.
        result[2] = (byte) ((i & 0xFF00) >> 8);
        result[3] = (byte) (i & 0xFF);
        System.arraycopy(data, 4 + i * size, result, 4, length);
        return result;
    }
}
