/*
 * An instrumentation run binds the camera service and connects to the last address. It then
 * switches to photo mode, takes one photo, returns to video mode, and records a manual clip of
 * about three seconds, storing each confirmed step in a result bundle. Every service call and
 * every until check runs on the main thread through runOnMainSync. A failure is stored as "error"
 * and skips the remaining steps. The finally block always stops or releases the camera before
 * unbinding.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Single photo, photo/video return, then bounded video start/stop. */
public class CameraControlsProbe extends Instrumentation {
  /**
   * Set on the binder callback and read by onStart only after the latch opens; cleared on
   * disconnect.
   */
  CameraService service;
  final CountDownLatch bound = new CountDownLatch(1);
  final ServiceConnection binding = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder binder) {
      service = ((CameraService.LocalBinder) binder).get();
      bound.countDown();
    }

    public void onServiceDisconnected(ComponentName name) {
      service = null;
    }
  };

  @Override
  public void onCreate(Bundle arguments) {
    super.onCreate(arguments);
    start();
  }

  /**
   * Polls every 100 ms until the condition holds or the deadline passes; for example, 10 seconds
   * allows about 100 checks. It reads service fields on the same thread that runs the service
   * calls.
   */
  boolean until(BooleanSupplier condition, int seconds) throws Exception {
    long finish = SystemClock.elapsedRealtime() + seconds * 1000L;
    while (SystemClock.elapsedRealtime() < finish) {
      boolean[] result = new boolean[1];
      runOnMainSync(() -> result[0] = condition.getAsBoolean());
      if (result[0]) return true;
      Thread.sleep(100);
    }
    return false;
  }

  @Override
  public void onStart() {
    Bundle result = new Bundle();
    boolean serviceBound = false;
    try {
      Intent intent = new Intent(getTargetContext(), CameraService.class);
      serviceBound = getTargetContext().bindService(intent, binding, Context.BIND_AUTO_CREATE);
      if (!bound.await(10, TimeUnit.SECONDS)) throw new Exception("Service unavailable");
      runOnMainSync(() -> service.connect(service.lastAddress));
      if (!until(() -> service.fresh(), 25)) throw new Exception("Camera connection not ready");
      result.putInt("initial_resolution_code", service.resolution);
      result.putInt("initial_fps_code", service.fps);

      runOnMainSync(() -> service.setShootingMode(5));
      // A mode is confirmed only when the service reports it and no change is still pending
      // (pendingMode below zero).
      if (!until(() -> service.mode == 5 && service.pendingMode < 0, 10))
        throw new Exception("Photo mode not confirmed");
      result.putBoolean("photo_mode_confirmed", true);
      // The count is saved before triggering so the check waits for exactly one new photo. A miss
      // here is recorded as false and does not fail the run.
      int photos = service.photoCount;
      runOnMainSync(() -> service.takePhoto());
      result.putBoolean("single_photo_confirmed", until(() -> service.photoCount == photos + 1, 16));

      runOnMainSync(() -> service.setShootingMode(1));
      if (!until(() -> service.mode == 1 && service.pendingMode < 0, 10))
        throw new Exception("Video mode not restored");
      result.putBoolean("video_mode_restored", true);
      runOnMainSync(
          () -> {
            service.manualRecording = true;
            service.startClip();
          });
      if (!until(() -> service.owned, 10)) throw new Exception("Manual recording start not confirmed");
      result.putBoolean("manual_recording_started", true);
      Thread.sleep(3000);
      runOnMainSync(() -> service.requestStop(false));
      if (!until(() -> !service.owned && !service.pendingStop, 12))
        throw new Exception("STOP NOT CONFIRMED: inspect camera immediately");
      result.putBoolean("manual_recording_stopped", true);
    } catch (Throwable error) {
      result.putString("error", error.toString());
    } finally {
      if (service != null)
        runOnMainSync(
            () -> {
              // When nothing is recording or starting, only closeGatt and releaseWake run;
              // otherwise a stop is requested so a clip is not left running.
              if (!service.owned && !service.pendingStart) {
                service.closeGatt();
                service.releaseWake();
              } else {
                service.requestStop(true);
              }
            });
      if (serviceBound) getTargetContext().unbindService(binding);
    }
    finish(result.containsKey("error") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
  }
}
