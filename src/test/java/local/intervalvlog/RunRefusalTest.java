/*
 * Sets the service fields by hand so every readiness check passes, then breaks one input or state
 * at a time. Each case checks the start of the refusal message and that running stays false.
 */
package local.intervalvlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CameraService.begin, what RUN checks before a task starts. */
@RunWith(RobolectricTestRunner.class)
public class RunRefusalTest {
    CameraService s;

    @Before public void setUp() {
        s = Robolectric.buildService(CameraService.class).create().get();
        // A status stamped now, mode 1, camera state 1 and a granted battery exemption form the
        // baseline that each case departs from.
        s.ready = true; s.lastStatus = SystemClock.elapsedRealtime(); s.mode = 1; s.cameraState = 1;
        exempt(true);
    }

    void exempt(boolean value) {
        shadowOf(s.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(s.getPackageName(), value);
    }

    void run(long interval, long clip, long total, String expected) {
        s.begin(new Intent("RUN").putExtra("interval", interval).putExtra("clip", clip).putExtra("total", total));
        assertFalse(interval + "/" + clip + "/" + total, s.running);
        assertTrue(s.message, s.message.startsWith(expected));
    }

    @Test public void rangesAreRefused() {
        // Taken together, these refusals bound the interval to 30–3600 s, the clip to 1–60 s and
        // the total to 1–720 min. A 25 s clip in a 30 s interval is refused, while the 20 s clip
        // below is accepted.
        long[][] wrong = {{30, 25, 10}, {29, 5, 10}, {3601, 10, 10}, {300, 0, 10}, {300, 61, 10}, {300, 10, 0}, {300, 10, 721}};
        for (long[] w : wrong) run(w[0], w[1], w[2], "参数范围");
        // The Robolectric clock does not move here, so next equals the time read before begin,
        // meaning the first clip is due at once; until falls 720 × 60 000 ms later.
        long before = SystemClock.elapsedRealtime();
        s.begin(new Intent("RUN").putExtra("interval", 30L).putExtra("clip", 20L).putExtra("total", 720L));
        assertTrue(s.running);
        assertEquals(30_000, s.intervalMs);
        assertEquals(20_000, s.clipMs);
        assertEquals(before, s.next);
        assertEquals(before + 720 * 60_000L, s.until);
    }

    @Test public void readinessIsRefused() {
        s.mode = 5;
        run(300, 10, 120, "相机未就绪");
        s.mode = 1; s.cameraState = 3;
        run(300, 10, 120, "相机未就绪");
        // Each step undoes the previous fault before making the next, so every message is tied to
        // one cause; a status five seconds old counts as not ready.
        s.cameraState = 1; s.lastStatus -= 5000;
        run(300, 10, 120, "相机未就绪");
        s.lastStatus += 5000; exempt(false);
        run(300, 10, 120, "请先打开「后台电池设置」");
        exempt(true); s.pendingPhoto = true;
        run(300, 10, 120, "已有拍摄或任务");
        s.pendingPhoto = false; s.auxiliaryActive = true;
        run(300, 10, 120, "请先退出相机观察功能");
    }
}
