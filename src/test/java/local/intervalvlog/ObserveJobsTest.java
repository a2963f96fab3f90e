package local.intervalvlog;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 11 of GUIDE.md, on the observation screen, and the read-back rule of a parameter change. */
public class ObserveJobsTest extends PhoneJobs {
    /** Closes the observation screen and waits until the camera is back with the service. */
    void close() throws InterruptedException {
        phone.back();
        // The screen has closed only when the auxiliary mode is off and the service's status is
        // fresh again; the extra 500 ms lets the page render.
        until("camera back with the service", 5000, () -> !service().auxiliaryActive && service().fresh());
        phone.waitMs(500);
    }

    ObserveActivity reopen() {
        // Assumes the tools page with the observation launcher is the one showing.
        phone.tap("ui_72b838ba71");
        return (ObserveActivity) phone.currentActivity();
    }

    /** Image views of the view tree that show a picture. */
    static int pictures(View root) {
        int count = 0;
        for (View view : Phone.views(root))
            if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) count++;
        return count;
    }

    @Test public void job8ConnectBorrowAndGiveBack() throws Exception {
        start();
        ObserveActivity observe = observe();
        SharedPreferences mimo = phone.app.getSharedPreferences("mimo", 0);
        // The credentials read from the camera are stored, together with the camera's address and
        // an identity the camera accepts as a controller.
        assertEquals(phone.camera.ssid(), mimo.getString("ssid", null));
        assertEquals(phone.camera.password(), mimo.getString("password", null));
        assertEquals(phone.camera.address, mimo.getString("wifi_camera", null));
        assertTrue(phone.camera.controllers.contains(mimo.getString("identity", null)));
        assertTrue(service().auxiliaryActive && service().auxiliaryWifi);
        phone.waitMs(1000);
        assertTrue(shows("observe_wifi_connected") && !shows("observe_connect"));
        close();
        // Stored credentials are reused: the service keeps its Bluetooth link.
        ObserveActivity again = reopen();
        phone.tap("observe_connect");
        boolean[] dropped = {false};
        // dropped uses |= so a single poll that sees ready false is remembered. The || ends the
        // wait at that point or on connect, and the assertion then requires that no drop happened.
        until("Wi-Fi joined again", 5000, () -> (dropped[0] |= !service().ready) || again.connected);
        assertFalse(dropped[0]);
        close();
        // Forgotten credentials are read over Bluetooth again.
        ObserveActivity third = reopen();
        phone.tap("observe_connection_options");
        phone.tap("observe_forget_wifi");
        // With &&, the wait goes on until both a drop of ready has been seen and Wi-Fi is joined:
        // forgetting sends the service back to Bluetooth for the credentials.
        until("Wi-Fi joined after forgetting", 20000, () -> (dropped[0] |= !service().ready) && third.connected);
        assertEquals(phone.camera.password(), mimo.getString("password", null));
    }

    @Test public void job9LiveView() throws Exception {
        start();
        ObserveActivity observe = observe();
        until("live pictures", 8000, () -> shows("1280 × 720 · 16:9"));
        assertTrue(observe.decoder.rendered > 0 && phone.picture != null);
        // The viewport's capture aspect must equal the geometry helper's value within 1e-9.
        assertEquals(PreviewGeometry.action4CaptureAspect(10), observe.viewport.captureAspect, 1e-9);
        phone.tap("observe_fullscreen");
        assertTrue(observe.fullscreen && shows("observe_fullscreen_exit") && !shows("observe_tab_live"));
        // Back first leaves fullscreen and stays on the same activity.
        phone.back();
        assertTrue(!observe.fullscreen && phone.currentActivity() == observe && shows("observe_tab_live"));
        phone.tap("observe_zoom");
        // One zoom tap sets 2x and shows the zoom level.
        assertEquals(2f, observe.viewport.zoom, 0f);
        assertTrue(shows("observe_zoom_level"));
        phone.tap("observe_guides");
        phone.tap("observe_guide_thirds");
        assertEquals(1, observe.viewport.guide);
        phone.tap("observe_reference");
        assertEquals("observe_reference_saved", ShadowToast.getTextOfLatestToast());
        assertTrue(observe.viewport.reference != null && shows("observe_reference_clear"));
        phone.tap("observe_reference_clear");
        assertNull(observe.viewport.reference);
    }

    @Test public void job10ParametersOverWifiAndBluetooth() throws Exception {
        start();
        ObserveActivity observe = observe();
        phone.tap("observe_tab_parameters");
        until("parameters read over Wi-Fi", 8000, () -> observe.parametersLoaded);
        // Seven parameters are readable and each one shows its current value.
        assertEquals(7, observe.readableParameters);
        assertTrue(shows("observe_video_format · 1080P · 16:9 / 30 fps") && shows("observe_exposure_mode · observe_auto")
                && shows("ISO · 100") && shows("observe_shutter · 1/60ui_d9ad5055c3") && shows("observe_white_balance · observe_auto")
                && shows("observe_exposure_compensation · +0.0 EV") && shows("observe_fov · observe_fov_0"));
        phone.tap("ISO · 100");
        phone.tap("400");
        until("ISO changed", 5000, () -> shows("ISO · 400"));
        assertEquals(5, phone.camera.parameter(43, new byte[0])[1]);
        close();
        ObserveActivity bluetooth = reopen();
        phone.tap("observe_connection_options");
        phone.tap("observe_bluetooth_only");
        until("parameters read over Bluetooth", 20000, () -> bluetooth.parametersLoaded);
        assertFalse(bluetooth.connected);
        // Over Bluetooth alone there is no Wi-Fi, yet the ISO chosen earlier over Wi-Fi is read
        // back.
        assertTrue(shows("ISO · 400"));
        phone.tap("observe_fov · observe_fov_0");
        phone.tap("observe_fov_2");
        until("field of view changed", 5000, () -> shows("observe_fov · observe_fov_2"));
        assertEquals(2, phone.camera.fov);
    }

    @Test public void parameterChangeIsCheckedByReadBack() throws Exception {
        start();
        pair();
        phone.tap("ui_6042a0b155");
        ObserveActivity observe = reopen();
        phone.tap("observe_connection_options");
        phone.tap("observe_bluetooth_only");
        until("parameters read over Bluetooth", 20000, () -> observe.parametersLoaded);
        // The camera takes +1.0 EV, but +2.0 EV was expected back: a failure, no reload.
        observe.parametersLoaded = false;
        // The written value {19} is compared with the expected {22} read back; 19 ≠ 22, so a
        // mismatch is reported and no reload follows.
        observe.apply(null, 46, new byte[]{19}, 47, new byte[0], new byte[]{22}, 1, observe.generation);
        until("mismatch reported", 3000, () -> shows("observe_readback_mismatch"));
        assertFalse(observe.parametersLoaded);
        // The write itself went through: the camera now holds 19, and only the check failed.
        assertEquals(19, phone.camera.parameter(47, new byte[0])[1]);
        // Writing 22 and expecting 22 matches, so the parameters reload and show +2.0 EV.
        observe.apply(null, 46, new byte[]{22}, 47, new byte[0], new byte[]{22}, 1, observe.generation);
        until("reloaded", 3000, () -> observe.parametersLoaded);
        assertTrue(shows("observe_exposure_compensation · +2.0 EV"));
    }

    @Test public void job11Album() throws Exception {
        start();
        ObserveActivity observe = observe();
        phone.tap("observe_tab_album");
        // The first page is loaded and the more button shows, with 3 files listed.
        until("first page", 8000, () -> observe.albumLoaded && shows("observe_more"));
        assertEquals(3, observe.files.size());
        phone.tap("observe_more");
        until("second page", 5000, () -> observe.files.size() == phone.camera.files().size());
        // Every file of the camera ends up with a thumbnail in the content view.
        until("thumbnails", 5000, () -> pictures(observe.content) == phone.camera.files().size());
        for (String[] row : observe.files) assertTrue(row[0], shows(row[0]));
        // Once every file is loaded, the more button is disabled.
        assertFalse(observe.moreButton.isEnabled());
        // row[4] "false" picks a file that opens the photo dialog and "true" one that opens the
        // video dialog.
        String[] photo = observe.files.stream().filter(row -> row[4].equals("false")).findFirst().get();
        phone.tap(photo[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shows("[dialog]\n  observe_photo"));
        until("photo shown", 5000, () -> pictures(dialog.getWindow().getDecorView()) == 1);
        phone.back();
        String[] video = observe.files.stream().filter(row -> row[4].equals("true")).findFirst().get();
        phone.tap(video[0]);
        assertTrue(shows("[dialog]\n  observe_video"));
        until("video plays", 5000, () -> observe.videoRendered);
        // phone.played records what was handed to playback, and it must include the URL built from
        // row fields 8 and 3.
        assertTrue(phone.played.containsValue(observe.url(video[8], Integer.parseInt(video[3]))));
    }
}
