/*
 * Checks Duml's three jobs: building a frame, rebuilding messages from a byte stream, and reading
 * a status string. frame writes a header, a one-byte check over the first three bytes, the
 * addressing fields, the payload and a two-byte check. accept takes chunks of any size and keeps a
 * partial buffer between calls. It skips noise and damaged frames and hands each whole message to
 * the consumer. statusString reads a string behind a zero byte and a length byte, and returns null
 * when the bytes don't have that shape.
 */
package local.intervalvlog;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DumlTest {
    @Test public void frameLayoutAndCrcs() {
        // A 4-byte payload gives 17 bytes: a 4-byte header, 7 bytes of addressing from offset 4
        // with the sequence little-endian (0x1234 as 0x34, 0x12), the payload, and the 2-byte
        // check at 15.
        byte[] f = Duml.frame(2, 7, 0x1234, 0x40, 7, 0x45, new byte[]{1, 2, 3, 4});
        assertEquals(17, f.length);
        assertArrayEquals(new byte[]{0x55, 17, 4}, Arrays.copyOf(f, 3));
        assertEquals(Duml.crc(f, 3, 0x77, 0x8c) & 0xff, f[3] & 0xff);
        assertArrayEquals(new byte[]{2, 7, 0x34, 0x12, 0x40, 7, 0x45, 1, 2, 3, 4}, Arrays.copyOfRange(f, 4, 15));
        assertEquals(Duml.crc(f, 15, 0x3692, 0x8408) & 0xffff, Protocol.u16(f, 15));
        // A length above 255 spills into the low bits of byte 2 beside the 0x04 marker.
        byte[] big = Duml.frame(2, 7, 1, 0, 1, 2, new byte[300]);
        // 300 payload bytes plus 13 bytes of framing give 313 = 0x139, so byte 1 holds 0x39 and
        // the low two bits of byte 2 hold 1. With 10 bits the largest length is 1023, so 1011 + 13
        // = 1024 is refused.
        assertEquals(313, (big[1] & 0xff) | (big[2] & 3) << 8);
        assertEquals(4, big[2] & 0xfc);
        assertThrows(IllegalArgumentException.class, () -> Duml.frame(2, 7, 1, 0, 1, 2, new byte[1011]));
    }

    @Test public void acceptReassemblesAcrossChunksAndSkipsDamage() {
        byte[] a = Duml.frame(8, 2, 300, 0x40, 7, 7, new byte[]{0, 4, 'n', 'a', 'm', 'e'});
        byte[] b = Duml.frame(2, 8, 301, 0x80, 1, 2, new byte[0]);
        // This frame is 14 bytes long, so byte 12 is the first byte of its two-byte check, and the
        // check then fails.
        byte[] broken = Duml.frame(2, 8, 302, 0, 1, 2, new byte[]{9}); broken[12] ^= 1;
        byte[] noise = {0x55, 0x20, 0x00, 0x55, 0x0d, 0x04, 0x00, 0x13};
        byte[] stream = Duml.join(noise, a, broken, b);
        Duml duml = new Duml();
        List<Duml.Message> out = new ArrayList<>();
        // Feeding 3 bytes at a time splits headers and checks across calls, so accept must carry
        // the unfinished bytes over to the next call.
        for (int o = 0; o < stream.length; o += 3) duml.accept(Arrays.copyOfRange(stream, o, Math.min(stream.length, o + 3)), out::add);
        // Only a and b come out: the noise and the corrupted frame are both dropped without ending
        // the stream.
        assertEquals(2, out.size());
        Duml.Message m = out.get(0);
        assertEquals(Arrays.asList(8, 2, 300, 0x40, 7, 7), Arrays.asList(m.sender, m.receiver, m.sequence, m.flags, m.set, m.id));
        // The payload is 0, then length 4, then "name".
        assertEquals("name", Duml.statusString(m.payload));
        assertEquals(301, out.get(1).sequence);
        assertEquals(0, out.get(1).payload.length);
        // Once the last whole frame has been delivered, nothing is left waiting in the buffer.
        assertEquals(0, duml.buffer.length);
    }

    @Test public void statusStringShapes() {
        byte[] ssid = "相机-AP".getBytes(StandardCharsets.UTF_8);
        // The length byte counts UTF-8 bytes, not characters, and the trailing 9 after the string
        // is ignored.
        byte[] reply = Duml.join(new byte[]{0, (byte) ssid.length}, ssid, new byte[]{9});
        assertEquals("相机-AP", Duml.statusString(reply));
        assertEquals("", Duml.statusString(new byte[]{0, 0}));
        // A non-zero first byte, a length longer than the bytes that follow, and a payload too
        // short for the prefix all give null. {0, 0} gives the empty string.
        assertNull(Duml.statusString(new byte[]{1, 1, 'a'}));
        assertNull(Duml.statusString(new byte[]{0, 3, 'a', 'b'}));
        assertNull(Duml.statusString(new byte[]{0}));
    }
}
