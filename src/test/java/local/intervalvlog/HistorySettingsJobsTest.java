package local.intervalvlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.os.PowerManager;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7 of GUIDE.md, on the history and settings pages. */
public class HistorySettingsJobsTest extends PhoneJobs {
    @Test public void job6HistoryCopyAndClear() throws Exception {
        start();
        phone.tap("ui_d7cc21f96a");
        phone.tap("ui_9058a1c2c5");
        // log is the service's raw text, and shown is that text after translation. shows compares
        // against the screen dump, where line breaks appear as " / ", hence the replace on the
        // next lines.
        String log = service().logs.toString(), shown = I18n.message(phone.app, log);
        // The stored log keeps its Chinese phrases; translation happens only for display and
        // copying.
        assertTrue(log, log.contains("正在扫描"));
        assertTrue(shows(shown.replace("\n", " / ")));
        phone.tap("ui_4edd1d0087");
        // The clipboard gets the translated text, not the raw log.
        assertEquals(shown, phone.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("ui_ccbc052cd9", ShadowToast.getTextOfLatestToast());
        phone.tap("ui_471a44a6ca");
        // The first answer to the clear prompt leaves the log exactly as it was.
        phone.tap("ui_4d0b4688c7");
        assertEquals(log, service().logs.toString());
        phone.tap("ui_471a44a6ca");
        phone.tap("ui_84fcd70d42");
        assertEquals(0, service().logs.length());
        // Clearing also drops the persisted "events" entry in the "history" preferences, not only
        // the log held in memory.
        assertFalse(phone.app.getSharedPreferences("history", 0).contains("events"));
        assertTrue(shows("ui_920daa51ce") && !shows(shown.replace("\n", " / ")));
    }

    Notification notification() {
        // The notification posted with id 1, whose title and text the settings job checks in each
        // language.
        return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * (?s) lets "." match line breaks, so a Han character anywhere in multi-line text counts.
     */
    boolean chinese(CharSequence text) { return text.toString().matches("(?s).*\\p{IsHan}.*"); }

    @Test public void job7Settings() throws Exception {
        start();
        pair();
        phone.tap("ui_7debf9cb03");
        phone.tap("ui_80ec9e2b1b");
        // The dark flag is read from whatever activity is current after each tap, not from a
        // reference held earlier.
        assertTrue(shows("✓ ui_80ec9e2b1b") && !((MainActivity) phone.currentActivity()).dark);
        phone.tap("ui_30b2c979ac");
        assertTrue(shows("✓ ui_30b2c979ac") && ((MainActivity) phone.currentActivity()).dark);
        phone.tap("ui_ea632291b2");
        assertTrue(phone.app.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(phone.app.getPackageName()));
        // Chinese: the screen and the service's messages follow; the sleep asks for confirmation first.
        phone.tap("中文");
        assertTrue(shows("✓ 中文") && shows("语言") && !shows("Language"));
        phone.tap("ui_971d466646");
        phone.tap("ui_2bf0dfd6ad");
        // The first answer to the sleep prompt is the one that does nothing: a second later the
        // camera is still awake.
        phone.tap("ui_4d0b4688c7");
        phone.waitMs(1000);
        assertFalse(phone.camera.sleeping);
        phone.tap("ui_2bf0dfd6ad");
        phone.tap("ui_e0a5a2239a");
        until("asleep", 3000, () -> service().sleeping && phone.camera.sleeping);
        // While Chinese is chosen, the title starts with the Chinese brand and the text equals the
        // service's own message.
        assertTrue(notification().extras.getString(Notification.EXTRA_TITLE).startsWith("留光 · "));
        assertEquals(service().message, notification().extras.getString(Notification.EXTRA_TEXT));
        // English: the wake advertisement wakes it.
        phone.tap("English");
        assertTrue(shows("✓ English") && shows("Language"));
        phone.tap("ui_971d466646");
        phone.tap("ui_f01deee5ce");
        until("awake", 3000, () -> !service().sleeping && !phone.camera.sleeping);
        assertTrue(notification().extras.getString(Notification.EXTRA_TITLE).startsWith("Luma · "));
        // After switching back, the brand changes and the notification text carries no Han
        // characters at all.
        assertFalse(chinese(notification().extras.getString(Notification.EXTRA_TEXT)));
        phone.tap("ui_a88c9a64e7");
        // Disconnecting clears the service's ready flag and its GATT link, and leaves the camera
        // with no links.
        assertTrue(!service().ready && service().gatt == null && phone.camera.links.isEmpty());
        phone.tap("ui_3f3a8abb15");
        String licence;
        // The asset is read as UTF-8 and must appear whole in the dialog, with line breaks shown
        // as " / ".
        try (InputStream in = phone.app.getAssets().open("THIRD_PARTY_LICENSE.txt")) { licence = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        assertTrue(licence.contains("Apache License"));
        assertTrue(shows("[dialog]\n  ui_3f3a8abb15\n  " + licence.replace("\n", " / ")));
    }
}
