/*
 * Tests for how a picture becomes band packets. ConvertUtils.bitmap2RGB565 turns pixels into 2
 * bytes each. DrawablePacketParser splits a buffer that starts with a 4-byte header into 20-byte
 * packets. Each packet repeats the first two header bytes, adds a 2-byte index and carries up to
 * 16 data bytes.
 */
package com.belnono.tws.durk;

import android.graphics.Bitmap;

import com.belnono.tws.durk.host.HostRunner;
import com.belnono.tws.durk.manager.DrawablePacketParser;
import com.belnono.tws.durk.util.ConvertUtils;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** How a picture becomes band packets: RGB565 pixels, then 16 data bytes a packet with progress. */
@RunWith(HostRunner.class)
public class PacketTest {

    private static List<byte[]> split(DrawablePacketParser parser, int dataBytes, List<Integer> progress) {
        // The buffer is a 4-byte header (0x2B, 0x02, 0, 0) followed by data bytes numbered from 1.
        // set is told the header is 4 bytes long.
        byte[] data = new byte[4 + dataBytes];
        data[0] = 0x2B;
        data[1] = 0x02;
        for (int i = 0; i < dataBytes; i++) {
            data[4 + i] = (byte) (i + 1);
        }
        parser.set(data, 4);
        List<byte[]> packets = new ArrayList<>();
        while (parser.hasNextPacket()) {
            packets.add(parser.getNextPacket());
            progress.add(parser.getProgress());
        }
        return packets;
    }

    @Test
    public void theLastPacketCarriesTheRestAndProgressEndsAt100() {
        DrawablePacketParser parser = new DrawablePacketParser();
        List<Integer> progress = new ArrayList<>();
        List<byte[]> packets = split(parser, 40, progress);
        assertEquals(List.of(33, 66, 100), progress);
        assertTrue(parser.isLast());
        // Bytes 2 and 3 of each packet hold the index high byte first, so packet 1 carries 0, 1
        // and data bytes 17 to 32.
        assertArrayEquals(new byte[]{0x2B, 0x02, 0, 1, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32}, packets.get(1));
        // The last packet holds the remaining 8 bytes, 33 to 40, and pads to 20 bytes with zeros.
        assertArrayEquals(new byte[]{0x2B, 0x02, 0, 2, 33, 34, 35, 36, 37, 38, 39, 40, 0, 0, 0, 0, 0, 0, 0, 0}, packets.get(2));

        progress.clear();
        packets = split(parser, 5, progress);
        // Five data bytes fit in one packet, so the progress goes straight to 100.
        assertEquals(List.of(100), progress);
        assertArrayEquals(new byte[]{0x2B, 0x02, 0, 0, 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, packets.get(0));
    }

    @Test
    public void rgb565IsFiveSixFiveBitsHighByteFirstRowByRow() {
        int[] pixels = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF123456};
        byte[] rgb = ConvertUtils.bitmap2RGB565(Bitmap.createBitmap(pixels, 2, 2, Bitmap.Config.ARGB_8888));
        // Each pixel is packed as (r>>3)<<11 | (g>>2)<<5 | b>>3, high byte first. For 0x123456: r
        // = 2, g = 13 and b = 10 give 0x1000 + 0x1A0 + 0xA = 0x11AA.
        assertArrayEquals(new byte[]{(byte) 0xF8, 0x00, 0x07, (byte) 0xE0, 0x00, 0x1F, 0x11, (byte) 0xAA}, rgb);
    }
}
