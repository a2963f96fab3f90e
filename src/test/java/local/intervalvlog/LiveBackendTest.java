/*
 * Feeds built-up video datagrams to LiveBackend's private video method by reflection and collects
 * each finished picture through its picture callback. A datagram is a 20-byte prefix, with a
 * 16-bit little-endian sequence at 4 and byte 6 = 2, followed by either a picture start or more
 * picture bytes. The tests show four rules. Pictures are joined across datagrams and cut at their
 * declared size. A sequence gap drops the picture until the next start. Starts with implausible
 * header lengths or size are ignored. A new start abandons a picture still in progress.
 */
package local.intervalvlog;

import static org.junit.Assert.*;

import dev.ellenex.osmosis.net.DumlTransport;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** LiveBackend's picture reassembly from video datagrams (driven through its private video()). */
public class LiveBackendTest {
    final List<byte[]> pictures = new ArrayList<>();
    LiveBackend live;
    Method video;

    @Before public void setUp() throws Exception {
        // Finished pictures land in the pictures list through pictures::add.
        live = new LiveBackend(m -> {}, pictures::add, "id", new DumlTransport(m -> kotlin.Unit.INSTANCE, 9004), 0);
        video = LiveBackend.class.getDeclaredMethod("video", byte[].class);
        video.setAccessible(true);
    }

    void datagram(int sequence, byte[] data) throws Exception {
        byte[] d = new byte[20 + data.length];
        // Only the low 16 bits of the sequence are written, so 0xfff8 followed by 0x0000 is a step
        // of 8 across the wrap.
        d[4] = (byte) sequence; d[5] = (byte) (sequence >> 8); d[6] = 2;
        System.arraycopy(data, 0, d, 20, data.length);
        video.invoke(live, (Object) d);
    }

    /** A picture start: 00 00 01 FF, the picture size, the header length, then the first data bytes. */
    static byte[] start(int size, int header, int... data) {
        // The header holds the size little-endian at 4 and 5 and the header length at 8; picture
        // bytes begin right after the header.
        byte[] out = new byte[header + data.length];
        out[2] = 1; out[3] = (byte) 0xff;
        out[4] = (byte) size; out[5] = (byte) (size >> 8); out[8] = (byte) header;
        for (int i = 0; i < data.length; i++) out[header + i] = (byte) data[i];
        return out;
    }

    @Test public void pictureReassembledAcrossDatagramsAndCutAtItsSize() throws Exception {
        // Sequences step by 8. Size 5 takes 1, 2 from the start, 3, 4 next, then 5 after the wrap
        // to 0x0000, and the two extra 9s are cut off.
        datagram(0xfff0, start(5, 16, 1, 2));
        datagram(0xfff8, new byte[]{3, 4});
        assertTrue(pictures.isEmpty());
        datagram(0x0000, new byte[]{5, 9, 9});
        assertEquals(1, pictures.size());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, pictures.get(0));
        assertEquals(1, live.getPicturesReceived());
    }

    @Test public void gapDropsThePictureUntilTheNextStart() throws Exception {
        datagram(8, start(4, 12, 1, 2));
        // 16 is skipped after 8, so the picture begun at 8 is dropped. The bytes at 32 have no
        // start to join and are ignored too, until the start at 40 gives 7 + 8, 9.
        datagram(24, new byte[]{3, 4});
        datagram(32, new byte[]{5, 6});
        assertTrue(pictures.isEmpty());
        datagram(40, start(3, 12, 7));
        datagram(48, new byte[]{8, 9});
        assertEquals(1, pictures.size());
        assertArrayEquals(new byte[]{7, 8, 9}, pictures.get(0));
    }

    @Test public void implausibleHeaderIsIgnored() throws Exception {
        // A header length of 8, a size of 0 and a header length of 33 are all refused. Lengths 12
        // and 16 are accepted elsewhere in these tests.
        datagram(8, start(3, 8, 0, 0, 0, 0, 1, 2, 3));
        datagram(16, start(0, 12, 1, 2, 3));
        datagram(24, start(3, 33, 1, 2, 3));
        datagram(32, new byte[]{1, 2, 3});
        assertTrue(pictures.isEmpty());
        // A new start abandons a picture in progress.
        datagram(40, start(4, 12, 1, 2));
        // The start at 48 replaces the unfinished picture from 40, which had 2 of its 4 bytes, and
        // its own size 2 is met by 3 and then 4.
        datagram(48, start(2, 12, 3));
        datagram(56, new byte[]{4});
        assertEquals(1, pictures.size());
        assertArrayEquals(new byte[]{3, 4}, pictures.get(0));
    }
}
