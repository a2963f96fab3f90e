/*
 * An instrumentation run opens a MimoLink to the stored camera address and requests the camera
 * Wi-Fi SSID and password, saving them when both parse. It then sends one query with a four-byte
 * argument and six queries with empty payloads, storing reply lengths, status bytes or raw bytes
 * in the result bundle. The link is closed by try-with-resources before finish runs, and any
 * uncaught failure becomes the "error" entry.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/** Bounded background query of camera-tool settings exposed by the R SDK. */
public class CameraToolsProbe extends Instrumentation {
  @Override
  public void onCreate(Bundle arguments) {
    super.onCreate(arguments);
    start();
  }

  @Override
  public void onStart() {
    Bundle result = new Bundle();
    try (MimoLink link =
        new MimoLink(getTargetContext(), line -> Log.i("IntervalVlog", line))) {
      String address = getTargetContext().getSharedPreferences("camera", Context.MODE_PRIVATE)
          .getString("address", null);
      if (address == null) throw new IllegalStateException("No paired Action 4");
      link.connect(address);
      result.putBoolean("auxiliary_pairing", true);

      // Each credential request waits up to 8000 ms. A reply of two bytes or fewer is also stored
      // verbatim, because such a reply carries no text for statusString to return.
      byte[] ssidReply = link.request(7, 7, 7, new byte[0], 8000).payload;
      result.putInt("ssid_reply_length", ssidReply.length);
      if (ssidReply.length > 0) result.putInt("ssid_status_byte", ssidReply[0] & 0xff);
      if (ssidReply.length <= 2) result.putString("ssid_short_reply", Arrays.toString(ssidReply));
      String ssid = Duml.statusString(ssidReply);
      Thread.sleep(300);
      byte[] passwordReply = link.request(7, 7, 14, new byte[0], 8000).payload;
      result.putInt("password_reply_length", passwordReply.length);
      if (passwordReply.length > 0) result.putInt("password_status_byte", passwordReply[0] & 0xff);
      if (passwordReply.length <= 2) result.putString("password_short_reply", Arrays.toString(passwordReply));
      String password = Duml.statusString(passwordReply);
      result.putBoolean("camera_wifi_ssid_received", ssid != null && !ssid.isEmpty());
      // The password counts as received only at eight characters or more. The save below needs
      // only both strings to be non-null, so an empty SSID or a short password can still be
      // stored.
      result.putBoolean("camera_wifi_password_received", password != null && password.length() >= 8);
      if (ssid != null && password != null) {
        getTargetContext().getSharedPreferences("mimo", Context.MODE_PRIVATE).edit()
            .putString("wifi_camera", address).putString("ssid", ssid).putString("password", password)
            .apply();
      }

      // Failures here and in the loop below are caught per query, so one unanswered setting
      // neither aborts the others nor marks the run failed.
      try {
        Duml.Message fov = link.request(1, 2, 0x8e, new byte[] {0, 1, 9, 0}, 4000);
        result.putInt("fov_query_length", fov.payload.length);
        if (fov.payload.length > 0) result.putInt("fov_query_status", fov.payload[0] & 0xff);
      } catch (Exception error) {
        result.putString("fov_query", error.getMessage());
      }

      // typeIds and names are parallel arrays. Each id is sent with an empty payload and a 2200 ms
      // wait.
      int[] typeIds = {25, 31, 43, 41, 45, 47};
      String[] names =
          {
            "video_format",
            "exposure_mode",
            "iso",
            "shutter",
            "white_balance",
            "exposure_compensation",
          };
      for (int i = 0; i < typeIds.length; i++) {
        try {
          byte[] payload = link.request(1, 2, typeIds[i], new byte[0], 2200).payload;
          result.putString(names[i], Arrays.toString(payload));
        } catch (Exception error) {
          result.putString(names[i], "no_response");
        }
      }
    } catch (Throwable error) {
      result.putString("error", error.toString());
    }
    finish(result.containsKey("error") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
  }
}
