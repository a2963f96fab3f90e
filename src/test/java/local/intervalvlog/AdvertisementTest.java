/*
 * Checks Advertisement.matches on device names and on raw advertising bytes, where either one
 * matching is enough, and checks that wakePayload gives one leading byte followed by the address
 * bytes in reverse order.
 */
package local.intervalvlog;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class AdvertisementTest {
    /**
     * A name separated by hyphens or spaces still matches, per these cases; a Pro, another
     * generation, or a null name with null data does not.
     */
    @Test public void matchesByNormalizedName() {
        assertTrue(Advertisement.matches("OSMO-Action 4 #2", null));
        assertTrue(Advertisement.matches("GINTMRS Action-4", null));
        assertFalse(Advertisement.matches("GINTMRS Action 4 Pro", null));
        assertFalse(Advertisement.matches("Osmo Action 3", null));
        assertFalse(Advertisement.matches(null, null));
    }

    /**
     * The data holds a 3-byte flags record, then a maker record of declared length 7 at bytes 3 to
     * 10.
     */
    @Test public void matchesByRawRecordAndRejectsTruncatedData() {
        // Flags record, then the maker record; a trailing byte keeps it inside the array.
        byte[] data = {2, 1, 6, 7, (byte) 0xff, (byte) 0xaa, 8, 0x12, 0x34, (byte) 0xfa, 0, 0};
        assertTrue(Advertisement.matches(null, data));
        assertTrue(Advertisement.matches("phone", data));
        // Ten bytes end inside the maker record, so matching must fail instead of reading past the
        // array.
        assertFalse(Advertisement.matches(null, Arrays.copyOf(data, 10)));
        // Byte 9 lies within the maker data; changing it alone is enough to lose the match.
        byte[] other = data.clone(); other[9] = 0x01;
        assertFalse(Advertisement.matches(null, other));
        assertFalse(Advertisement.matches(null, new byte[]{0, 7, (byte) 0xff, (byte) 0xaa, 8, 0, 0, (byte) 0xfa, 0}));
    }

    @Test public void wakePayloadReversesTheAddress() {
        assertArrayEquals(new byte[]{0x50, 0x04, 0x00, 0x11, (byte) 0xee, (byte) 0xff, (byte) 0xc0},
                Advertisement.wakePayload("C0:FF:EE:11:00:04"));
    }
}
