/*
 * An instrumentation run opens MainActivity and connects its service to the last address. It then
 * twice opens ObserveActivity, waits for it to connect and render video, checks that the shooting
 * link stays fresh meanwhile, and finishes it. After each cycle it waits for the home service to
 * be fresh again with auxiliaryActive off. Each outcome goes into the result bundle, and the first
 * failure is stored as "error". The fresh_credentials argument removes the stored wifi_camera
 * entry before the cycles start.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Instrumentation probe for repeated BLE to auxiliary Wi-Fi to BLE handoffs. */
public class HandoffProbe extends Instrumentation {
  boolean freshCredentials;

  @Override
  public void onCreate(Bundle arguments) {
    super.onCreate(arguments);
    freshCredentials = arguments != null && "true".equals(arguments.getString("fresh_credentials"));
    start();
  }

  /**
   * Conditions are evaluated on the instrumentation thread. A final check after the deadline means
   * a condition that turns true right at the end still counts.
   */
  boolean until(BooleanSupplier condition, int seconds) throws Exception {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
    while (System.nanoTime() < end) {
      if (condition.getAsBoolean()) return true;
      Thread.sleep(100);
    }
    return condition.getAsBoolean();
  }

  @Override
  public void onStart() {
    Bundle result = new Bundle();
    ObserveActivity observe = null;
    try {
      MainActivity home =
          (MainActivity)
              startActivitySync(
                  new Intent(getTargetContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      runOnMainSync(() -> home.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
      if (!until(() -> home.service != null, 10)) throw new Exception("Home service missing");
      boolean[] busy = new boolean[1];
      runOnMainSync(
          () -> {
            // A running or busy service rejects the test before any connect is sent; the rejection
            // is thrown on this thread, where the catch below records it.
            busy[0] = home.service.running || home.service.captureBusy();
            if (!busy[0]) home.send("CONNECT", home.service.lastAddress);
          });
      if (busy[0]) throw new IllegalStateException("Active capture: no handoff test");
      if (!until(() -> home.service != null && home.service.fresh(), 25))
        throw new Exception("R SDK not ready");
      result.putBoolean("home_ble_ready", true);
      if (freshCredentials)
        getTargetContext().getSharedPreferences("mimo", Context.MODE_PRIVATE).edit()
            .remove("wifi_camera").commit();

      for (int cycle = 1; cycle <= 2; cycle++) {
        observe =
            (ObserveActivity)
                startActivitySync(
                    new Intent(getTargetContext(), ObserveActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ObserveActivity observeFinal = observe;
        if (!until(() -> observeFinal.service != null, 10)) throw new Exception("Aux service missing");
        runOnMainSync(observeFinal::connect);
        // The result of this wait is ignored. The connected flag decides success, and the failure
        // text is connectionError or a generic consent message.
        until(() -> observeFinal.connected || observeFinal.connectionError != null, 75);
        result.putBoolean("cycle_" + cycle + "_wifi", observeFinal.connected);
        if (!observeFinal.connected)
          throw new Exception(
              observeFinal.connectionError == null ? "Wi-Fi consent not completed" : observeFinal.connectionError);

        // Video counts as flowing once more than 30 pictures have arrived and more than 25 frames
        // have rendered within 20 seconds. A miss is thrown only after the BLE restore has been
        // checked.
        boolean received =
            until(() ->
                observeFinal.live != null
                    && observeFinal.live.getPicturesReceived() > 30
                    && observeFinal.decoder != null
                    && observeFinal.decoder.rendered > 25, 20);
        result.putBoolean("cycle_" + cycle + "_video_data", received);
        result.putInt("cycle_" + cycle + "_rendered", observeFinal.decoder == null ? 0 : observeFinal.decoder.rendered);

        boolean bleDuringAux = until(() -> observeFinal.service != null && observeFinal.service.fresh(), 10);
        result.putBoolean("cycle_" + cycle + "_ble_during_wifi", bleDuringAux);
        if (!bleDuringAux) throw new Exception("Shooting BLE not retained during Wi-Fi preview");
        runOnMainSync(observeFinal::finish);
        // The run waits up to 8 seconds for the worker before clearing observe, so the finally
        // block cleans up only an activity that a failure left open.
        observeFinal.worker.awaitTermination(8, TimeUnit.SECONDS);
        // Already closed; nothing left to clean up for this cycle.
        observe = null;
        if (!until(() -> home.service != null && home.service.fresh() && !home.service.auxiliaryActive, 25))
          throw new Exception("R SDK not restored");
        result.putBoolean("cycle_" + cycle + "_ble_restored", true);
        if (!received) throw new Exception("No video after warm handoff");
      }
    } catch (Throwable error) {
      result.putString("error", error.toString());
    } finally {
      if (observe != null) {
        runOnMainSync(observe::finish);
        try { observe.worker.awaitTermination(8, TimeUnit.SECONDS); } catch (Exception ignored) {}
      }
    }
    finish(result.containsKey("error") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
  }
}
