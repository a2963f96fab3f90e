package local.intervalvlog;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 5 of GUIDE.md, on the camera tools page. */
public class CameraToolsJobTest extends PhoneJobs {
    @Test public void job5ModesCaptureStatusAndLauncher() throws Exception {
        start();
        pair();
        phone.tap("ui_6042a0b155");
        assertTrue(shows("✓ ui_d2110673f0") && shows("ui_fa4e33b698") && shows("1080P · 16:9 / 30 fps")
                && shows("RockSteady") && shows(" GB") && shows("0ui_972cc4b623"));
        // Photo mode, one photo.
        phone.tap("ui_3da4b3651a");
        until("photo mode", 3000, () -> service().mode == 5 && shows("✓ ui_3da4b3651a"));
        assertEquals(5, phone.camera.mode);
        int files = phone.camera.files().size();
        phone.tap("ui_94f966a2f2");
        until("photo taken", 4000, () -> shows("1ui_972cc4b623"));
        List<StandInCamera.MediaFile> taken = phone.camera.files();
        // The photo is the only new file and is listed last, not as a video.
        assertEquals(files + 1, taken.size());
        assertFalse(taken.get(files).video);
        // Video mode, a manual recording that lasts until it is stopped.
        phone.tap("ui_d2110673f0");
        until("video mode", 3000, () -> phone.camera.mode == 1 && shows("ui_33d671ee31"));
        phone.tap("ui_33d671ee31");
        until("recording", 3000, () -> shows("ui_38baee1e5f"));
        // Twelve seconds on, a manual recording still runs and the service still owns it.
        fast(12000);
        assertTrue(phone.camera.recording() && service().owned);
        // The observation launcher opens only while the camera can be configured.
        phone.tap("ui_72b838ba71");
        assertEquals("ui_c0d8f1d162", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.currentActivity() instanceof MainActivity);
        phone.tap("ui_38baee1e5f");
        until("stopped", 3000, () -> !phone.camera.recording() && shows("ui_33d671ee31"));
        // Stopping adds the video, so the count is two above the start.
        assertEquals(files + 2, phone.camera.files().size());
        phone.tap("ui_72b838ba71");
        assertTrue(phone.currentActivity() instanceof ObserveActivity);
        assertTrue(service().auxiliaryActive);
    }
}
