/*
 * Exercises Protocol's frame builder, its validity check and its streaming receive parser. The
 * parser takes byte chunks and hands each whole valid frame to a callback, which here appends to
 * the shared out list. The tests cover frames split across chunks, resync after noise and bad
 * checks, and recovery after an overflow.
 */
package local.intervalvlog;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ProtocolTest {
    final List<byte[]> out = new ArrayList<>();
    final Protocol parser = new Protocol();

    /**
     * Cuts the bytes into consecutive slices of chunk bytes, the last possibly shorter, and passes
     * each to the same parser, so frames must be joined across calls.
     */
    void feed(byte[] bytes, int chunk) {
        for (int o = 0; o < bytes.length; o += chunk) parser.receive(Arrays.copyOfRange(bytes, o, Math.min(bytes.length, o + chunk)), out::add);
    }

    @Test public void frameLayoutAndValidity() {
        byte[] f = Protocol.frame(0x20, 0x1234, 0x1d, 3, new byte[]{9, 8, 7, 6, 5});
        // Five payload bytes plus 18 bytes of framing give 23; 1005 + 18 = 1023 is the largest
        // frame allowed.
        assertEquals(23, f.length);
        assertEquals(0xaa, f[0] & 0xff);
        assertEquals(23, Protocol.u16(f, 1));
        assertEquals(0x20, f[3]);
        assertEquals(0x1234, Protocol.u16(f, 8));
        assertArrayEquals(new byte[]{0x1d, 3, 9, 8, 7, 6, 5}, Arrays.copyOfRange(f, 12, 19));
        assertTrue(Protocol.valid(f));
        // One flipped bit in the length, the field at 8, the payload or the last byte must each
        // fail, and so must a frame with one byte appended.
        for (int i : new int[]{1, 9, 16, 22}) {
            byte[] bad = f.clone(); bad[i] ^= 1;
            assertFalse("flipped byte " + i, Protocol.valid(bad));
        }
        assertFalse(Protocol.valid(Arrays.copyOf(f, 24)));
        assertEquals(1023, Protocol.frame(2, 0, 0, 0, new byte[1005]).length);
        assertThrows(IllegalArgumentException.class, () -> Protocol.frame(2, 0, 0, 0, new byte[1006]));
    }

    @Test public void receiveReassemblesFramesSplitAcrossChunks() {
        byte[] a = Protocol.frame(2, 1, 0, 25, new byte[33]), b = Protocol.frame(0, 2, 0x1d, 2, new byte[40]);
        // Chunk 200 exceeds both frames together (51 + 58 = 109 bytes), so both arrive in a single
        // call.
        for (int chunk : new int[]{1, 7, 20, 200}) {
            out.clear();
            feed(Duml.join(a, b), chunk);
            assertEquals("chunk " + chunk, 2, out.size());
            assertArrayEquals(a, out.get(0));
            assertArrayEquals(b, out.get(1));
        }
    }

    @Test public void receiveResyncsAfterNoiseAndBadCrc() {
        byte[] good = Protocol.frame(0, 5, 0x1d, 2, new byte[]{1, 3, 0}), later = Protocol.frame(0, 8, 0x1d, 2, new byte[]{1, 1, 0});
        // A sound header that claims 40 bytes, whose trailing crc then fails: the frame inside those 40 bytes still counts.
        byte[] falseStart = Arrays.copyOf(Protocol.frame(0, 6, 0, 0, new byte[22]), 12);
        byte[] badHeader = Protocol.frame(0, 7, 0x1d, 2, new byte[]{1, 1, 0}); badHeader[10] ^= 1;
        byte[] noise = {1, (byte) 0xaa, 5, 0, 7, (byte) 0xaa, 0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        feed(Duml.join(noise, falseStart, good, new byte[5], badHeader, later), 5);
        assertEquals(2, out.size());
        assertArrayEquals(good, out.get(0));
        assertArrayEquals(later, out.get(1));
    }

    @Test public void overflowDropsBufferedAndNewBytesThenRecovers() {
        byte[] a = Protocol.frame(0, 1, 0, 0, new byte[5]), b = Protocol.frame(0, 2, 0, 0, new byte[5]), c = Protocol.frame(0, 3, 0, 0, new byte[5]);
        parser.receive(Arrays.copyOf(a, 20), out::add);
        // The 20 buffered bytes of a and everything in this call are dropped, so neither a nor b
        // is reported.
        parser.receive(Duml.join(Arrays.copyOfRange(a, 20, a.length), b, new byte[8200]), out::add);
        assertTrue(out.isEmpty());
        parser.receive(c, out::add);
        assertEquals(1, out.size());
        assertArrayEquals(c, out.get(0));
    }
}
