package local.intervalvlog;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

public class PreviewDecoderTest {
    static byte[] b(int... v) { byte[] out = new byte[v.length]; for (int i = 0; i < v.length; i++) out[i] = (byte) v[i]; return out; }

    @Test public void nalsSplitsAtThreeAndFourByteStartCodes() {
        List<byte[]> n = PreviewDecoder.nals(b(0, 0, 1, 0x40, 1, 0, 0, 0, 1, 0x42));
        assertEquals(2, n.size());
        assertArrayEquals(b(0x40, 1), n.get(0));
        assertArrayEquals(b(0x42), n.get(1));
        // Leading bytes are dropped, an empty unit between two codes is skipped, a zero inside a unit stays.
        n = PreviewDecoder.nals(b(9, 9, 0, 0, 0, 1, 0, 0, 1, 0x44, 0, 2, 0, 0, 1, 0x26, 1, 7));
        assertEquals(2, n.size());
        assertArrayEquals(b(0x44, 0, 2), n.get(0));
        assertArrayEquals(b(0x26, 1, 7), n.get(1));
        assertTrue(PreviewDecoder.nals(b(0x40, 1, 2, 3)).isEmpty());
    }
}
