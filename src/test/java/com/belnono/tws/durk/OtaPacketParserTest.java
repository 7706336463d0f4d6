/*
 * Unit tests for OtaPacketParser. Each packet holds a 2-byte little-endian index, 16 image bytes
 * padded with 0xFF, and a little-endian CRC-16. set loads the image. getNextPacket then builds
 * each packet in turn, and getProgress and getCurIndex follow along.
 */
package com.belnono.tws.durk;

import com.belnono.tws.durk.manager.OtaPacketParser;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Telink OTA packets: index little-endian, 16 image bytes padded with FF, CRC-16 (0xA001) little-endian. */
public class OtaPacketParserTest {

    @Test
    public void packetsCarryIndexPaddedDataAndCrc() {
        byte[] image = new byte[40];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        OtaPacketParser parser = new OtaPacketParser();
        parser.set(image);

        byte[] first = parser.getNextPacket();
        // Packet 0 has index bytes 0, 0, then image bytes 0 to 15, then the CRC with its low byte
        // 0x7B first.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0x7B, (byte) 0xF3}, first);
        // Forty bytes give 3 packets of 16, 16 and 8 bytes, so after one packet the progress is 1
        // × 100 / 3 = 33.
        assertEquals(33, parser.getProgress());
        parser.getNextPacket();
        byte[] last = parser.getNextPacket();
        // Packet 2 holds the last 8 bytes, 32 to 39, followed by 8 padding bytes of 0xFF.
        assertArrayEquals(new byte[]{2, 0, 32, 33, 34, 35, 36, 37, 38, 39, -1, -1, -1, -1, -1, -1, -1, -1, (byte) 0xA5, 0x61}, last);
        assertFalse(parser.hasNextPacket());
        assertEquals(2, parser.getCurIndex());
        assertEquals(100, parser.getProgress());
    }

    @Test
    public void indexesPast255TakeTheirHighByte() {
        OtaPacketParser parser = new OtaPacketParser();
        // 257 × 16 + 1 bytes need 258 packets, with indexes 0 to 257.
        parser.set(new byte[257 * 16 + 1]);
        byte[] packet = null;
        for (int i = 0; i <= 256; i++) {
            packet = parser.getNextPacket();
        }
        // Packet 256 carries index bytes 0, 1 (low byte first) after the loop's 257 calls.
        assertEquals(0, packet[0]);
        assertEquals(1, packet[1]);
        assertTrue(parser.hasNextPacket());
        parser.getNextPacket();
        assertFalse(parser.hasNextPacket());
        assertEquals(257, parser.getCurIndex());
    }
}
