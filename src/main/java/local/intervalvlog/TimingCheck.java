/*
 * Runs a self-started instrumentation that checks timing and state rules of CameraService on the
 * main thread, using a local subclass whose stop, note and wake-release hooks only record what
 * happened. The subclass's fields are set by hand between calls to fresh(), canConfigure(), the
 * tick runnable and receive(), and each result is asserted. Any Throwable reaching the catch ends
 * the run with RESULT_CANCELED and its text under "error"; otherwise RESULT_OK carries a summary.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.FutureTask;

public class TimingCheck extends Instrumentation {
    @Override public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // start() launches the instrumentation thread that calls onStart; without it no check
        // runs.
        start();
    }

    @Override public void onStart() {
        Bundle result = new Bundle();
        try {
            // runOnMainSync blocks this thread until the lambda has run on the main thread, where
            // the service and its handler live; the task keeps a failure and get() rethrows it here.
            FutureTask<Void> checks = new FutureTask<>(() -> {
                // requestStop only sets a flag that the clip-deadline assertions read, so no real
                // stop is sent.
                class TestService extends CameraService {
                    boolean stopped;
                    @Override void requestStop(boolean defer) { stopped = true; }
                    @Override void note(String value) { message = value; }
                    @Override void releaseWake() {}
                }
                TestService service = new TestService();
                service.ready = true;
                // A status timestamp equal to now, together with ready, is the case expected to
                // count as fresh.
                service.lastStatus = SystemClock.elapsedRealtime();
                if (!service.fresh()) throw new AssertionError("Awake status should be fresh");
                service.sleeping = true;
                if (service.fresh()) throw new AssertionError("Sleeping camera must not accept recording");
                service.sleeping = false;
                // From this idle baseline each block sets one lock flag, asserts the lock, and
                // clears it again, so only one condition is active per check.
                service.cameraState = 1;
                if (!service.canConfigure()) throw new AssertionError("Idle camera configuration should be allowed");
                service.running = true;
                if (service.canConfigure()) throw new AssertionError("Task must lock configuration");
                service.running = false;
                service.auxiliaryActive = true;
                if (service.canConfigure()) throw new AssertionError("Auxiliary session must lock scheduler controls");
                service.auxiliaryActive = false;
                service.pendingPhoto = true;
                if (service.canConfigure()) throw new AssertionError("Capture must lock configuration");
                service.pendingPhoto = false;
                // Sets up a standalone clip this service owns, not running, with a deadline ten
                // seconds ahead.
                service.ready = false; service.owned = true; service.running = false;
                service.recordUntil = SystemClock.elapsedRealtime() + 10_000L;
                try {
                    // tick is called directly instead of waiting for the handler to schedule it.
                    service.tick.run();
                    if (service.stopped) throw new AssertionError("Standalone clip stopped before deadline");
                    // A deadline one millisecond in the past makes the clip overdue on the next
                    // tick.
                    service.recordUntil = SystemClock.elapsedRealtime() - 1L;
                    service.tick.run();
                    if (!service.stopped) throw new AssertionError("Clip did not stop at deadline");
                    // The flag is reset and pendingStop simulates an unacknowledged stop, so a
                    // second request must not appear.
                    service.stopped = false; service.pendingStop = true;
                    service.tick.run();
                    if (service.stopped) throw new AssertionError("Duplicate stop while acknowledgement pending");
                    service.pendingStop = false; service.owned = false;
                    service.pendingStart = true; service.manualRecording = true;
                    // One payload buffer is reused for all frames; only its first two bytes are
                    // changed between them.
                    byte[] start = new byte[38]; start[0] = 1; start[1] = 3;
                    service.receive(Protocol.frame(0, 1, 29, 2, start));
                    // Long.MAX_VALUE is read as having no deadline, so the earlier clip deadline
                    // must be replaced.
                    if (!service.owned || service.recordUntil != Long.MAX_VALUE)
                        throw new AssertionError("Manual recording must not inherit test clip deadline");
                    service.pendingStart = false; service.owned = false;
                    service.manualRecording = false; service.pendingPhoto = true; service.photoObserved = false;
                    // Two frames differing only in the second byte must both arrive before the
                    // photo counts as finished.
                    start[0] = 5; start[1] = 3;
                    service.receive(Protocol.frame(0, 2, 29, 2, start));
                    start[1] = 1;
                    service.receive(Protocol.frame(0, 3, 29, 2, start));
                    if (service.pendingPhoto || service.photoCount != 1)
                        throw new AssertionError("Photo must finish only after capture and idle transitions");
                } finally { service.h.removeCallbacksAndMessages(null); }
            }, null);
            runOnMainSync(checks);
            checks.get();
            result.putString("result", "PASS: clip deadlines, manual recording, confirmed photo transitions, configuration/session locks");
            finish(Activity.RESULT_OK, result);
        } catch (Throwable error) {
            result.putString("error", error.toString());
            finish(Activity.RESULT_CANCELED, result);
        }
    }
}
