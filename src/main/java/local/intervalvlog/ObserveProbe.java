/*
 * Runs an on-device hardware check as an instrumentation and reports each finding as a key in one
 * result Bundle. onCreate reads the arguments and calls start(), which runs onStart on its own
 * thread. The optional steps come first: adopting shell network and Bluetooth permissions, and a
 * warm start through MainActivity that must reach fresh BLE. The check then opens ObserveActivity,
 * waits for the camera connection and samples the preview. Next it reads and restores FOV on the
 * parameters view, decodes album media and returns to the preview. Any "error" key ends the run as
 * cancelled.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class ObserveProbe extends Instrumentation {
    /**
     * Only the exact string "true" sets each flag, and a null argument Bundle leaves both flags
     * false.
     */
    boolean adbNetwork, warmStart;

    @Override public void onCreate(Bundle args) {
        super.onCreate(args);
        adbNetwork = args != null && "true".equals(args.getString("adb_network"));
        warmStart = args != null && "true".equals(args.getString("warm_start"));
        // Both flags are assigned before start(), because onStart reads them on the thread that
        // start() launches.
        start();
    }

    /**
     * Polls every 200 ms and then checks once more after the deadline, so a condition that turns
     * true at the deadline still counts. With seconds of 0 only that final check runs. On timeout
     * it returns false instead of throwing, so each caller decides whether that is fatal.
     */
    boolean until(BooleanSupplier condition, int seconds) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < deadline) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(200);
        }
        return condition.getAsBoolean();
    }

    @Override public void onStart() {
        Bundle result = new Bundle();
        ObserveActivity activity = null;
        UiAutomation automation = null;
        try {
            if (adbNetwork) {
                // The automation is kept in a local so that the finally block can drop the adopted
                // identity, and it stays null when adbNetwork is off.
                automation = getUiAutomation(UiAutomation.FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES);
                automation.adoptShellPermissionIdentity(
                        "android.permission.NETWORK_SETTINGS",
                        "android.permission.CHANGE_NETWORK_STATE",
                        "android.permission.ACCESS_NETWORK_STATE",
                        "android.permission.CHANGE_WIFI_STATE",
                        "android.permission.ACCESS_WIFI_STATE",
                        "android.permission.NEARBY_WIFI_DEVICES",
                        "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_SCAN");
                result.putBoolean("adb_network_diagnostic", true);
            }
            if (warmStart) {
                MainActivity home = (MainActivity) startActivitySync(new Intent(getTargetContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                runOnMainSync(() -> home.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                // Waits up to 10 s for home.service to become non-null before anything touches it.
                if (!until(() -> home.service != null, 10)) throw new IllegalStateException("Home service unavailable");
                // A one-element array lets the main-thread lambda hand its answer back, since
                // lambdas capture only effectively final locals.
                boolean[] busy = new boolean[1];
                runOnMainSync(() -> {
                    // The busy check and the CONNECT send share one main-thread block, so the send
                    // is skipped whenever the check finds work running.
                    busy[0] = home.service.running || home.service.captureBusy();
                    if (!busy[0]) home.send("CONNECT", home.service.lastAddress);
                });
                // Throwing here skips every later step, and the catch block records the message as
                // the error.
                if (busy[0]) throw new IllegalStateException("Active capture");
                if (!until(() -> home.service != null && home.service.fresh(), 25)) {
                    throw new IllegalStateException("Home BLE unavailable");
                }
                result.putBoolean("warm_home_ble", true);
            }
            activity = (ObserveActivity) startActivitySync(new Intent(getTargetContext(), ObserveActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // The copy is effectively final for the lambdas below, while activity stays assignable
            // for the finally block.
            ObserveActivity opened = activity;
            runOnMainSync(() -> {
                opened.setTurnScreenOn(true);
                opened.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
            if (!until(() -> opened.service != null, 10)) throw new IllegalStateException("Controller unavailable");
            runOnMainSync(opened::connect);
            if (!until(() -> opened.connected, 75)) {
                throw new IllegalStateException("Camera Wi-Fi not joined; system confirmation may be required");
            }
            result.putBoolean("camera_wifi_connected", true);
            result.putBoolean("ble_during_wifi", opened.service != null && opened.service.fresh());
            // The fixed 15 s pause lets the preview counters build up before they are sampled.
            Thread.sleep(15000);
            result.putBoolean("preview_surface", opened.previewSurface != null);
            result.putInt("preview_access_units", opened.live == null ? 0 : opened.live.getPicturesReceived());
            result.putInt("preview_decoded_frames", opened.decoder == null ? 0 : opened.decoder.rendered);

            runOnMainSync(() -> { opened.selected = 1; opened.switchContent(); });
            // The result of until is ignored, so readable_parameters is recorded even when loading
            // times out.
            until(() -> opened.parametersLoaded, 40);
            result.putInt("readable_parameters", opened.readableParameters);
            byte[] fovReply = opened.query(opened.live, 0x01, 0x02, 142, new byte[]{0, 1, 9, 0});
            // The FOV round trip is skipped when the initial read gives no usable reply.
            if (fovReply != null && fovReply.length >= 7 && fovReply[0] == 0) {
                result.putInt("initial_fov", fovReply[6] & 0xff);
                // The written value always differs from the current one: an original of 1 writes
                // 5, and any other value writes 1.
                byte originalFov = fovReply[6], changedFov = (byte) (originalFov == 1 ? 5 : 1);
                try {
                    byte[] write = opened.query(opened.live, 0x01, 0x02, 142, new byte[]{1, 1, 9, 0, 1, changedFov});
                    Thread.sleep(350);
                    byte[] read = opened.query(opened.live, 0x01, 0x02, 142, new byte[]{0, 1, 9, 0});
                    result.putBoolean("fov_write_readback", write != null && write.length > 0 && write[0] == 0
                            && read != null && read.length >= 7 && read[6] == changedFov);
                } finally {
                    opened.query(opened.live, 0x01, 0x02, 142, new byte[]{1, 1, 9, 0, 1, originalFov});
                    Thread.sleep(350);
                    byte[] restored = opened.query(opened.live, 0x01, 0x02, 142, new byte[]{0, 1, 9, 0});
                    result.putBoolean("fov_restored", restored != null && restored.length >= 7 && restored[6] == originalFov);
                }
            }

            runOnMainSync(() -> { opened.selected = 2; opened.switchContent(); });
            until(() -> opened.albumLoaded, 45);
            result.putBoolean("album_loaded", opened.albumLoaded);
            // The list is locked while it is read. A non-numeric entry[3] throws
            // NumberFormatException, which the outer catch records.
            synchronized (opened.files) {
                result.putInt("album_items", opened.files.size());
                if (!opened.files.isEmpty()) {
                    String[] entry = opened.files.get(0);
                    Bitmap bitmap = opened.fetchImage(entry[2], Integer.parseInt(entry[3]), 2000000);
                    result.putBoolean("thumbnail_decoded", bitmap != null);
                    // Only whether decoding succeeded is reported, so the bitmap's memory is
                    // released at once.
                    if (bitmap != null) bitmap.recycle();
                }
            }
            String[] photo = null;
            synchronized (opened.files) {
                // Takes the first entry whose fifth field is not "true". The video search below
                // takes the first entry whose fifth field is "true".
                for (String[] entry : opened.files) if (!entry[4].equals("true")) { photo = entry; break; }
            }
            if (photo != null) {
                Bitmap bitmap = opened.fetchImage(photo[1], Integer.parseInt(photo[3]), 12000000);
                result.putBoolean("album_photo_decoded", bitmap != null);
                if (bitmap != null) bitmap.recycle();
            }
            String[] video = null;
            synchronized (opened.files) {
                for (String[] entry : opened.files) if (entry[4].equals("true")) { video = entry; break; }
            }
            if (video != null) {
                String[] selected = video;
                runOnMainSync(() -> opened.preview(selected));
                result.putBoolean("album_video_rendered", until(() -> opened.videoRendered, 20));
                // The dialog is dismissed before the view switches back to the preview.
                runOnMainSync(() -> { if (opened.previewDialog != null) opened.previewDialog.dismiss(); });
            }

            runOnMainSync(() -> { opened.selected = 0; opened.switchContent(); });
            // Passes only when more than 25 frames render within 20 s of switching back.
            result.putBoolean("preview_after_album", until(
                    () -> opened.decoder != null && opened.decoder.rendered > 25, 20));
            result.putInt("return_preview_units",
                    opened.live == null ? 0 : opened.live.getPicturesReceived());
            // Missing keys read as 0 or false, so a skipped step counts as a failure. An album
            // with no video, for example, never sets album_video_rendered, and that alone makes
            // the run fail.
            boolean resilient = result.getInt("preview_decoded_frames") >= 100
                    && result.getInt("readable_parameters") >= 5
                    && result.getInt("album_items") != 0
                    && result.getBoolean("thumbnail_decoded")
                    && result.getBoolean("album_video_rendered")
                    && result.getBoolean("preview_after_album");
            if (!resilient) {
                result.putString("error", "One or more auxiliary hardware checks incomplete; inspect reported fields");
            }
        } catch (Throwable error) {
            // Any Throwable, including one from until's sleep, is recorded through toString in
            // place of the partial verdict.
            result.putString("error", error.toString());
        } finally {
            if (activity != null) {
                runOnMainSync(activity::finish);
                // Errors from the 5 s wait are swallowed, so the permission drop below still runs.
                try { activity.worker.awaitTermination(5, TimeUnit.SECONDS); } catch (Exception ignored) {}
            }
            if (automation != null) automation.dropShellPermissionIdentity();
        }
        // An "error" key from any path turns the report into RESULT_CANCELED, and all fields
        // collected so far are still returned.
        finish(result.containsKey("error") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
}
