/*
 * Tests I18n.message, which translates Chinese text by scanning it for catalog phrases and
 * substituting each phrase's string, and I18n.text, which looks up a string key. The catalog is a
 * map from a phrase's first character to its phrase/key pairs. Tests can replace it through
 * I18n.messages. The @After step sets it back to null so that a test's own catalog doesn't carry
 * into the next test.
 */
package local.intervalvlog;

import static org.junit.Assert.*;

import android.content.Context;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** I18n.message's phrase catalog and I18n.text's lookup. */
@RunWith(RobolectricTestRunner.class)
public class I18nTest {
    final Context c = RuntimeEnvironment.getApplication();

    @After public void reload() { I18n.messages = null; }

    /**
     * Arguments alternate phrase, key, phrase, key. Pairs are grouped by the phrase's first
     * character, the shape I18n.messages holds.
     */
    void catalog(String... pairs) {
        Map<Character, List<String[]>> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.computeIfAbsent(pairs[i].charAt(0), k -> new java.util.ArrayList<>()).add(new String[]{pairs[i], pairs[i + 1]});
        I18n.messages = map;
    }

    @Test public void longestPhraseWins() {
        assertEquals("Luma · Interval capture running", I18n.message(c, "间录 · 定时拍摄进行中"));
        // "相机连接" is a phrase too, but the longer one that starts with it takes the whole text.
        assertEquals(I18n.text(c, "msg_channel"), I18n.message(c, "相机连接与拍摄任务"));
        // Null text gives the empty string rather than an exception.
        assertEquals("", I18n.message(c, null));
    }

    @Test public void scanIsGreedyAndNonOverlapping() {
        catalog("ab", "app_name", "bc", "action_close");
        // For "abc", "ab" matches at 'a' and becomes "Luma", and the scan resumes at 'c', so the
        // overlapping "bc" is never tried. For "xbc", 'x' is copied and "bc" becomes "Close".
        assertEquals("Lumac", I18n.message(c, "abc"));
        assertEquals("xClose", I18n.message(c, "xbc"));
    }

    @Test public void missingKeyThrows() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> I18n.text(c, "no_such_key"));
        assertEquals("Missing string no_such_key", e.getMessage());
        catalog("z", "no_such_phrase_key");
        // A phrase that maps to a missing key fails only when the scan reaches it, here at the 'z'
        // of "xyz".
        assertThrows(IllegalArgumentException.class, () -> I18n.message(c, "xyz"));
    }

    @Test @Config(qualifiers = "zh") public void chineseOnlySwapsTheBrand() {
        catalog("相", "app_name");
        // Under the zh qualifier, the catalog's "相" entry is not applied: only the brand "间录" is
        // replaced by "留光", and the rest stays Chinese.
        assertEquals("留光 · 相机连接", I18n.message(c, "间录 · 相机连接"));
        assertEquals("留光", I18n.text(c, "app_name"));
    }
}
