package local.intervalvlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4 of GUIDE.md, on the shooting page. */
public class ShootingJobsTest extends PhoneJobs {
    StandInCamera.MediaFile lastFile() {
        List<StandInCamera.MediaFile> files = phone.camera.files();
        return files.get(files.size() - 1);
    }

    /**
     * The three task fields of the current MainActivity, joined as interval/clip/total.
     */
    String fields() {
        MainActivity a = (MainActivity) phone.currentActivity();
        return a.interval.getText() + "/" + a.clip.getText() + "/" + a.total.getText();
    }

    @Test public void job1FindPairAndReconnect() throws Exception {
        start();
        pair();
        // One device is found and remembered by its address, the camera's version reaches the log,
        // and its battery level of 80 reaches both the service and the screen.
        assertEquals(1, service().devices.size());
        assertEquals(phone.camera.address, service().lastAddress);
        assertTrue(service().logs.toString().contains(StandInCamera.VERSION));
        assertEquals(80, service().battery);
        assertTrue(shows("ui_65fe35c45e") && shows("80%") && shows(phone.camera.name));
        assertFalse(shows(phone.camera.name + "  →"));
        // Disconnected from the settings page, the shooting page offers Reconnect to the last address.
        phone.tap("ui_7debf9cb03");
        // These taps leave the service not ready before the reconnect; until then allows up to
        // 6000 ms for a fresh status.
        phone.tap("ui_a88c9a64e7");
        phone.tap("ui_591dd2483f");
        assertFalse(service().ready);
        phone.tap("ui_df53c9ec7d");
        until("reconnected", 6000, () -> service().fresh());
        phone.waitMs(500);
        assertFalse(shows("ui_df53c9ec7d"));
    }

    @Test public void job2PlanTask() throws Exception {
        start();
        pair();
        phone.tap("ui_d82b4003c2");
        // The defaults of 30, 5 and 3 appear before any typing.
        assertEquals("30/5/3", fields());
        assertTrue(shows("ui_a3202533ca30ui_d9ad5055c3 / 5ui_20b75452756ui_f4dd925ebe"));
        phone.type(0, "60");
        phone.waitMs(500);
        String planned = "ui_a3202533ca1ui_5b0acd185d / 5ui_20b75452753ui_f4dd925ebe";
        // The typed interval must appear in the summary, stay through a trip to the settings page
        // and back, and survive an activity recreate with the fields restored.
        assertTrue(shows(planned));
        assertFalse(shows("✓ ui_d82b4003c2"));
        phone.tap("ui_7debf9cb03");
        phone.tap("ui_591dd2483f");
        assertTrue(shows(planned));
        phone.activities.peek().recreate();
        phone.settle();
        assertEquals("60/5/3", fields());
        assertTrue(shows(planned));
        phone.type(1, "five");
        phone.waitMs(500);
        // A non-numeric clip value shows an error, and starting then only shows a toast without
        // running.
        assertTrue(shows("ui_a5194c545a"));
        phone.tap("ui_d3d1d6a8ef");
        assertEquals("ui_568c9aaf9b", ShadowToast.getTextOfLatestToast());
        assertFalse(service().running);
    }

    @Test public void job3IntervalTask() throws Exception {
        start();
        pair();
        phone.tap("ui_d82b4003c2");
        phone.type(0, "10");
        phone.tap("ui_d3d1d6a8ef");
        // An interval of 10 is refused for its range first; with 30 and a total of 1, the next
        // refusal is the battery exemption.
        assertTrue(service().message, !service().running && service().message.startsWith("参数范围"));
        phone.type(0, "30");
        phone.type(2, "1");
        phone.tap("ui_d3d1d6a8ef");
        assertTrue(service().message, !service().running && service().message.startsWith("请先打开「后台电池设置」"));
        // These taps visit the settings page and the battery setting, after which the start tap
        // below is accepted.
        phone.tap("ui_7debf9cb03");
        phone.tap("ui_ea632291b2");
        phone.tap("ui_591dd2483f");
        // 30 s interval, 5 s clips, 1 minute: a clip at 0 s and at 30 s, then the end.
        phone.tap("ui_d3d1d6a8ef");
        fast(1000);
        assertTrue(service().running && phone.camera.recording() && shows("ui_5ee2dae6ae"));
        assertEquals("Luma · Interval capture running", shadowOf(phone.app.getSystemService(NotificationManager.class))
                .getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Seven seconds in, the first clip has stopped at its 5 s length, with one second of slack
        // allowed.
        fast(6000);
        assertFalse(phone.camera.recording());
        assertEquals(1, service().completed);
        assertTrue(shows("1ui_f4dd925ebe"));
        assertTrue(lastFile().video && lastFile().durationSec >= 5 && lastFile().durationSec <= 6);
        // By 37 s the clip started at 30 s has finished, so two are counted while the task still
        // runs.
        fast(30000);
        assertEquals(2, service().completed);
        assertTrue(service().running);
        // At 61 s the minute has passed, so the task ends with no third clip and the start control
        // is shown again.
        fast(24000);
        assertFalse(service().running);
        assertEquals(2, service().completed);
        assertTrue(shows("ui_d3d1d6a8ef"));
        // Started again, the notification's stop action ends it and the clip under way.
        phone.tap("ui_d3d1d6a8ef");
        fast(1000);
        assertTrue(phone.camera.recording());
        // The action title is looked up through I18n, so the tap matches the language the app
        // shows.
        phone.tapNotificationAction(I18n.message(phone.app, "停止任务"));
        fast(1000);
        assertFalse(service().running || phone.camera.recording());
    }

    @Test public void job4TrialClipAndStop() throws Exception {
        start();
        pair();
        int before = phone.camera.files().size();
        phone.tap("ui_28d7984f03");
        fast(1000);
        // While the trial clip records, the service holds the camera and the start control is
        // hidden.
        assertTrue(phone.camera.recording() && service().owned && shows("ui_38baee1e5f"));
        assertFalse(shows("ui_d3d1d6a8ef"));
        // The trial clip stops itself after 10 s.
        fast(10500);
        // At 11.5 s after the tap the clip has stopped by itself, leaving one new video of 10 to
        // 11 s.
        assertFalse(phone.camera.recording() || service().owned);
        assertEquals(before + 1, phone.camera.files().size());
        assertTrue(lastFile().video && lastFile().durationSec >= 10 && lastFile().durationSec <= 11);
        phone.tap("ui_28d7984f03");
        fast(1000);
        assertTrue(phone.camera.recording());
        phone.tap("ui_38baee1e5f");
        fast(1000);
        // Stopping the second trial by hand also releases the camera and adds one more file, and
        // the start control returns.
        assertFalse(phone.camera.recording() || service().owned);
        assertEquals(before + 2, phone.camera.files().size());
        assertTrue(shows("ui_d3d1d6a8ef"));
    }
}
