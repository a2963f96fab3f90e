package local.intervalvlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 12 of GUIDE.md: MainActivity started with the boolean extra diagnostic_scan scans once. */
public class DiagnosticLaunchTest extends PhoneJobs {
    @Test public void job12ScansOnce() throws Exception {
        // Launched for a diagnosis on a phone where the user has allowed the app before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS);
        phone = new Phone();
        phone.start(new Intent(Intent.ACTION_MAIN).putExtra("diagnostic_scan", true));
        assertTrue(service().scanning);
        until("found", 3000, () -> shows(phone.camera.name + "  →"));
        // Bound again after another screen, it does not scan again.
        phone.tap("ui_7debf9cb03");
        phone.tap("ui_ea632291b2");
        phone.tap("ui_591dd2483f");
        assertEquals(1, service().scanGeneration);
    }
}
