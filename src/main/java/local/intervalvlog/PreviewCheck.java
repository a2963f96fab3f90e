/*
 * Drives an end-to-end preview test from an instrumentation thread. It opens MainActivity,
 * connects to the camera's last address and waits for the BLE link, then opens ObserveActivity and
 * waits for Wi-Fi and decoded video. For each of two format codes it writes the format, confirms
 * the readback and decoded aspect, saves portrait and fullscreen-zoom screenshots, and returns to
 * portrait. All results and any error go into one Bundle passed to finish. The camera's starting
 * format is read before any change and written back in the finally block, and a failed or
 * unverified restore also yields RESULT_CANCELED.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.PixelCopy;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** On-device check of live preview, format switching, fullscreen and reference overlay. */
public class PreviewCheck extends Instrumentation {
    /**
     * Polls the condition every 100 ms until it holds or the deadline passes, then tests it once
     * more so a condition that became true during the last sleep still counts; seconds 10 gives
     * about 100 polls.
     */
    boolean until(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Failures throw AssertionError, which onStart catches as a Throwable and records under the
     * error key.
     */
    void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * start() runs onStart on a new instrumentation thread, so the blocking waits below stay off
     * the main thread.
     */
    @Override public void onCreate(Bundle arguments) { super.onCreate(arguments); start(); }

    @Override public void onStart() {
        Bundle out = new Bundle();
        ObserveActivity activity = null;
        byte[] originalFormat = null;
        try {
            Intent home = new Intent(getTargetContext(),
                    MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity main = (MainActivity) startActivitySync(home);
            runOnMainSync(() -> main.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            // main.service may still be null right after launch, so it is polled for up to 10
            // seconds before any use.
            require(until(() -> main.service != null, 10), "Home service missing");
            // Aborts with an exception when the service reports running or captureBusy; otherwise
            // asks it to CONNECT to its lastAddress.
            boolean[] busy = new boolean[1];
            runOnMainSync(() -> {
                busy[0] = main.service.running || main.service.captureBusy();
                if (!busy[0]) main.send("CONNECT", main.service.lastAddress);
            });
            if (busy[0]) throw new IllegalStateException("Active capture: refusing preview check");
            require(until(() -> main.service.fresh(), 25), "Camera BLE not ready");

            Intent observeIntent = new Intent(getTargetContext(),
                    ObserveActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity = (ObserveActivity) startActivitySync(observeIntent);
            // activity is reassigned and so cannot be captured by the lambdas; current is the
            // effectively final alias they use.
            ObserveActivity current = activity;
            require(until(() -> current.service != null, 10),
                    "Observation service missing");
            runOnMainSync(current::connect);
            // Waits for either outcome so a reported connectionError ends the wait early; the next
            // check then tells success from failure.
            require(until(() -> current.connected || current.connectionError != null, 75),
                    "Wi-Fi wait expired");
            require(current.connected, "Wi-Fi failed: " + current.connectionError);
            // Requires more than 25 rendered frames before any format change, so later checks
            // start from a live stream.
            require(until(() -> current.decoder != null && current.decoder.rendered > 25, 20),
                    "No decoded video");

            // Remember the camera's format so it can be restored afterwards.
            byte[] originalState = readFormat(current);
            // A usable reply has status byte 0 followed by at least five payload bytes; bytes 1 to
            // 5 are kept as the format to restore, and leaving this null also disables the restore
            // in the finally block.
            originalFormat = originalState != null && originalState.length >= 6
                    && originalState[0] == 0
                    ? Arrays.copyOfRange(originalState, 1, 6) : null;
            require(originalFormat != null, "Original format unavailable");
            out.putString("original_format", Arrays.toString(originalFormat));
            LiveBackend originalLive = current.live;
            // 45 is expected to decode at 16:9 and 95 at 4:3, the same mapping as
            // PreviewGeometry.action4CaptureAspect.
            for (int fmt : new int[]{45, 95}) {
                // Writes the payload {fmt, 2, 0, 0, 0} with the 24 query; a status byte of 0 in
                // the reply counts as accepted.
                byte[] r = current.query(current.live, 1, 2, 24,
                        new byte[]{(byte) fmt, 2, 0, 0, 0});
                require(r != null && r.length > 0 && r[0] == 0,
                        "Format write failed " + fmt);
                byte[] verified = readFormat(current);
                // Byte 1 of the readback must equal fmt, compared unsigned so codes above 127
                // would still match.
                require(verified != null && verified.length > 2 && (verified[1] & 0xff) == fmt,
                        "Format readback failed " + fmt);
                double aspect = fmt == 45 ? 16d / 9 : 4d / 3;
                // The decoded aspect may lag the write, so it is polled for up to 18 seconds with
                // a 0.005 tolerance; 16/9 is about 1.778, so 1.770 would not pass.
                require(until(() -> Math.abs(current.viewport.videoAspect - aspect) < 0.005, 18),
                        "Decoded ratio did not change " + fmt);
                // baseline is fixed in a final local so the lambda waits for more than 20 further
                // frames after the aspect change.
                final int baseline = current.decoder.rendered;
                require(until(() -> current.decoder.rendered > baseline + 20, 10),
                        "Video stalled after format change");
                out.putString(fmt == 45 ? "wide_decoded" : "four_three_decoded",
                        current.viewport.videoWidth + "x" + current.viewport.videoHeight);
                out.putDouble("format_" + fmt + "_display_aspect", current.viewport.videoAspect);
                capture(current, fmt + "-portrait.png");

                runOnMainSync(() -> current.setFullscreen(true));
                require(until(() -> current.viewport.getWidth() > current.viewport.getHeight(), 10),
                        "Fullscreen did not rotate");
                // Pauses 400 ms after rotation before the texture size is read.
                Thread.sleep(400);
                // The texture's own width-to-height ratio must match the format aspect, showing
                // the fullscreen layout has not stretched it.
                double textureAspect = (double) current.viewport.texture.getWidth()
                        / current.viewport.texture.getHeight();
                require(Math.abs(textureAspect - aspect) < 0.005,
                        "Fullscreen texture stretched");
                // The same LiveBackend object and a still-true connected flag show the rotation
                // kept the existing network session.
                require(current.live == originalLive && current.connected,
                        "Fullscreen reopened network");
                int afterRotate = current.decoder.rendered;
                require(until(() -> current.decoder.rendered > afterRotate + 15, 8),
                        "Fullscreen video stalled");
                // Guide 1, 2x zoom and a captured reference frame are set before the screenshot so
                // the saved image shows that overlay state; captureReference returning false fails
                // the check.
                boolean[] referenced = new boolean[1];
                runOnMainSync(() -> {
                    current.viewport.setGuide(1);
                    current.viewport.setZoom(2f);
                    referenced[0] = current.viewport.captureReference();
                });
                require(referenced[0], "Reference frame missing");
                capture(current, fmt + "-fullscreen-zoom.png");
                // Undoes reference, zoom and fullscreen in one main-thread step so the next format
                // starts from portrait.
                runOnMainSync(() -> {
                    current.viewport.clearReference();
                    current.viewport.setZoom(1f);
                    current.setFullscreen(false);
                });
                // Portrait is detected by the viewport being narrower than the decor view is tall.
                require(until(() -> current.viewport.getWidth()
                                < current.getWindow().getDecorView().getHeight(), 10),
                        "Portrait return failed");
                out.putBoolean("format_" + fmt + "_fullscreen_and_reference", true);
            }
            // Records whether the BLE link was still fresh after both format rounds, without
            // failing the check.
            out.putBoolean("ble_during_preview", current.service.fresh());
        } catch (Throwable t) {
            out.putString("error", t.toString());
        } finally {
            if (activity != null) {
                // Restore runs only if the original format was captured and a live backend still
                // exists, including when the loop failed partway.
                if (originalFormat != null && activity.live != null) {
                    try {
                        byte[] restored = activity.query(activity.live, 1, 2,
                                24, originalFormat);
                        byte[] readback = activity.query(activity.live, 1, 2,
                                25, new byte[0]);
                        // Success needs status byte 0 on the write and a readback whose bytes 1 to
                        // 5 equal the saved payload.
                        boolean same = restored != null && restored.length > 0
                                && restored[0] == 0 && readback != null
                                && readback.length >= 6
                                && Arrays.equals(originalFormat,
                                Arrays.copyOfRange(readback, 1, 6));
                        out.putBoolean("original_format_restored", same);
                        if (!same)
                            out.putString("restore_error", "Camera format restoration not verified");
                    } catch (Exception e) {
                        out.putString("restore_error", e.toString());
                    }
                }
                // The activity is finished before waiting up to 8 seconds for its worker to
                // terminate; errors during that wait are ignored.
                runOnMainSync(activity::finish);
                try { activity.worker.awaitTermination(8, TimeUnit.SECONDS); }
                catch (Exception ignored) { }
            }
            // Either a test error or a restore problem reports RESULT_CANCELED, otherwise
            // RESULT_OK, with the same Bundle either way.
            finish(out.containsKey("error") || out.containsKey("restore_error")
                    ? Activity.RESULT_CANCELED : Activity.RESULT_OK, out);
        }
    }

    /**
     * Tries the 25 query up to three times, 400 ms apart, returning the first reply with status 0
     * and six or more bytes; after three misses it returns the last reply, possibly null, for the
     * caller to reject.
     */
    byte[] readFormat(ObserveActivity activity) throws Exception {
        byte[] last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            last = activity.query(activity.live, 1, 2,
                    25, new byte[0]);
            if (last != null && last.length >= 6
                    && last[0] == 0) return last;
            Thread.sleep(400);
        }
        return last;
    }

    /**
     * The bitmap is created and PixelCopy requested on the main thread, with the callback
     * delivered on activity.main; the latch lets this thread wait up to 5 seconds for the copy
     * status before writing the PNG.
     */
    void capture(ObserveActivity activity, String name) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        final Bitmap[] holder = new Bitmap[1];
        final int[] result = new int[]{-1};
        runOnMainSync(() -> {
            holder[0] = Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(),
                    activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
            PixelCopy.request(activity.getWindow(), holder[0], copied -> {
                result[0] = copied;
                done.countDown();
            }, activity.main);
        });
        require(done.await(5, TimeUnit.SECONDS) && result[0] == PixelCopy.SUCCESS,
                "Window render copy failed");
        // Screenshots go to preview-check under the app's external files directory, replacing any
        // file of the same name.
        File dir = new File(getTargetContext().getExternalFilesDir(null), "preview-check");
        dir.mkdirs();
        try (FileOutputStream stream = new FileOutputStream(new File(dir, name))) {
            holder[0].compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        holder[0].recycle();
    }
}
