/*
 * Run over ADB, this instrumentation briefly adopts shell Bluetooth permissions and sends a legacy
 * connectable advertisement from the public address for about two seconds. The manufacturer data
 * comes from Advertisement.wakePayload applied to the saved camera address, and the outcome is
 * reported in the result bundle. onCreate reads the fast argument and calls start, which runs
 * onStart. Two latches let onStart wait for the start callback and the own-address read, and
 * reflection reaches the address-type and own-address methods and, with fast, the private interval
 * field. The finally block always stops advertising and drops the adopted permissions.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PublicWakeCheck extends Instrumentation {
    /**
     * True only when the "fast" argument is exactly the string "true".
     */
    boolean fast;

    @Override public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        fast = arguments != null && "true".equals(arguments.getString("fast"));
        start();
    }

    @Override public void onStart() {
        Bundle result = new Bundle();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch observedAddress = new CountDownLatch(1);
        AdvertisingSetCallback callback = new AdvertisingSetCallback() {
            @Override public void onAdvertisingSetStarted(AdvertisingSet set, int power, int status) {
                result.putInt("advertising_status", status);
                // On success the own address is requested and arrives through onOwnAddressRead; if
                // that call throws, the error is recorded and the latch released so the wait ends
                // at once.
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    try { set.getClass().getMethod("getOwnAddress").invoke(set); }
                    catch (Exception caught) { result.putString("address_read_error", caught.toString()); observedAddress.countDown(); }
                } else observedAddress.countDown();
                // Released on every outcome, so a failed start is reported instead of timing out.
                started.countDown();
            }
            @Override public void onOwnAddressRead(AdvertisingSet set, int type, String address) {
                result.putInt("actual_address_type", type);
                observedAddress.countDown();
            }
        };
        BluetoothLeAdvertiser advertiser = null;
        UiAutomation automation = null;
        try {
            automation = getUiAutomation(UiAutomation.FLAG_DONT_USE_ACCESSIBILITY);
            automation.adoptShellPermissionIdentity("android.permission.BLUETOOTH_PRIVILEGED", "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT");
            BluetoothManager manager = getTargetContext().getSystemService(BluetoothManager.class);
            advertiser = manager.getAdapter().getBluetoothLeAdvertiser();
            // A missing advertiser or saved address ends the run through the catch below, with an
            // error recorded.
            if (advertiser == null) throw new IllegalStateException("Advertiser unavailable");
            String saved = getTargetContext().getSharedPreferences("camera", Context.MODE_PRIVATE).getString("address", null);
            if (saved == null) throw new IllegalStateException("No successfully paired camera saved");
            // An interval of 160 units at 0.625 ms each is 100 ms.
            AdvertisingSetParameters.Builder builder = new AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setConnectable(true)
                    .setScannable(true)
                    .setInterval(160)
                    .setTxPowerLevel(1);
            builder.getClass().getMethod("setOwnAddressType", int.class).invoke(builder, 0); // AdvertisingSetParameters.ADDRESS_TYPE_PUBLIC
            AdvertisingSetParameters parameters = builder.build();
            if (fast) {
                // The private field is overwritten after build(), replacing the builder's
                // interval.
                Field interval = parameters.getClass().getDeclaredField("mInterval");
                interval.setAccessible(true);
                interval.setInt(parameters, 32); // 20 ms, scaled to advertising units of 0.625 ms.
            }
            // Records the interval actually held by the parameters, so the fast override is
            // visible in the result.
            result.putInt("requested_interval_units", parameters.getInterval());
            result.putInt("requested_address_type", (Integer) parameters.getClass().getMethod("getOwnAddressType").invoke(parameters));
            AdvertiseData data = new AdvertiseData.Builder().addManufacturerData(0x4b57, Advertisement.wakePayload(saved)).build();
            // The duration is in 10 ms units, so 200 stops advertising after 2 s; 0 sets no event
            // limit.
            advertiser.startAdvertisingSet(parameters, data, null, null, null, 200, 0, callback);
            if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("No advertising callback within 10 seconds");
            // The address wait may time out without failing the run.
            observedAddress.await(3, TimeUnit.SECONDS);
            // Waits 2.3 s so the 2 s broadcast has finished before cleanup.
            Thread.sleep(2300);
            result.putString("scope", "ADB-only two-second public-address WKP broadcast; camera wake not established by this test");
        } catch (Throwable caught) {
            result.putString("error", caught.toString());
            if (caught.getCause() != null) result.putString("cause", caught.getCause().toString());
        } finally {
            if (advertiser != null) try { advertiser.stopAdvertisingSet(callback); } catch (Exception ignored) {}
            if (automation != null) automation.dropShellPermissionIdentity();
        }
        // Reports RESULT_OK when no error was recorded and RESULT_CANCELED otherwise, with the
        // bundle attached either way.
        finish(result.containsKey("error") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
}
