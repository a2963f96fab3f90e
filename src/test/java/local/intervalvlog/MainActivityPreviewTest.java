/*
 * Tests MainActivity's shooting form. render turns the interval, clip and total fields into a
 * preview line, or into a single fallback message when a field isn't a number. The line gives the
 * interval, the clip length and the shot count. clock formats seconds as minutes and seconds, and
 * a preset button is marked only when the fields match its text exactly.
 */
package local.intervalvlog;

import static org.junit.Assert.*;

import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shooting page's preview line and preset marking. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPreviewTest {
    MainActivity a;

    @Before public void setUp() { a = Robolectric.buildActivity(MainActivity.class).create().get(); }

    String form(String interval, String clip, String total) {
        // The fields are set first and render is then called by hand, so each result reflects
        // exactly these three values.
        a.interval.setText(interval); a.clip.setText(clip); a.total.setText(total);
        a.render();
        return a.preview.getText().toString();
    }

    String preview(String duration, long clip, long shots) {
        // The expected line is built from the same localized pieces render uses, so the test
        // doesn't depend on the language.
        return a.localize("ui_a3202533ca") + duration + " / " + clip + a.localize("ui_20b7545275") + shots + a.localize("ui_f4dd925ebe");
    }

    @Test public void previewCountsShotsAndNamesTheInterval() {
        // 7 minutes at 300 s: 420 / 300 rounded up is 2; 10 minutes is exactly 2 shots, not 3.
        assertEquals(preview("5" + a.localize("ui_5b0acd185d"), 10, 2), form("300", "10", "7"));
        assertEquals(preview("5" + a.localize("ui_5b0acd185d"), 10, 2), form("300", "10", "10"));
        assertEquals(preview("90" + a.localize("ui_d9ad5055c3"), 20, 4), form("90", "20", "6"));
        // An interval of 0 gives 0 shots instead of a division by zero.
        assertEquals(preview("0" + a.localize("ui_5b0acd185d"), 10, 0), form("0", "10", "5"));
        // A non-numeric interval or an empty clip gives only the fallback message.
        assertEquals(a.localize("ui_a5194c545a"), form("abc", "10", "5"));
        assertEquals(a.localize("ui_a5194c545a"), form("300", "", "5"));
        // 3725 s is 62 minutes 5 seconds; minutes are not carried into hours.
        assertEquals("62:05", a.clock(3725));
        assertEquals("00:59", a.clock(59));
    }

    @Test public void presetIsMarkedOnlyOnExactText() {
        // 300 / 10 / 120 is the first preset: it is selected and prefixed with a check mark, and
        // no other button is selected.
        form("300", "10", "120");
        Button first = a.presetButtons.get(0);
        assertTrue(first.isSelected());
        assertTrue(first.getText().toString().startsWith("✓ "));
        for (Button other : a.presetButtons.subList(1, a.presetButtons.size())) assertFalse(other.isSelected());
        // "0300" is the same number but not the same text, so nothing is marked.
        form("0300", "10", "120");
        assertFalse(first.isSelected());
        assertFalse(first.getText().toString().startsWith("✓"));
        form("180", "10", "120");
        assertTrue(a.presetButtons.get(1).isSelected());
        assertFalse(first.isSelected());
    }
}
