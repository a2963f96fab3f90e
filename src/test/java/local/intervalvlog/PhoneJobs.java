package local.intervalvlog;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The job tests' user: the app on the phone stand-in with the stand-in camera, and the steps several jobs share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public abstract class PhoneJobs {
    Phone phone;

    void start() throws Exception {
        phone = new Phone();
        phone.start();
    }

    @After public void stop() {
        if (phone != null) phone.stop();
    }

    CameraService service() { return phone.service(); }

    boolean shows(String text) { return phone.screen().contains(text); }

    /** Waits (app time, in steps) until the condition holds; fails after maxMs. */
    void until(String what, long maxMs, BooleanSupplier done) throws InterruptedException {
        for (long waited = 0; !done.getAsBoolean() && waited < maxMs; waited += 200) phone.waitMs(200);
        assertTrue(what + "\n" + phone.screen() + service().message, done.getAsBoolean());
    }

    /** App time passes without real pauses, for Bluetooth-only stretches (nothing off the main thread). */
    void fast(long ms) throws InterruptedException { phone.waitMs(ms, 0); }

    /** SCAN, the camera found, a tap on it: paired and its status read. */
    void pair() throws InterruptedException {
        phone.tap("ui_d7cc21f96a");
        until("found", 3000, () -> shows(phone.camera.name + "  →"));
        phone.tap(phone.camera.name);
        until("paired", 6000, () -> service().fresh());
        phone.waitMs(500); // the page's next render
    }

    /** Camera tools page, the observation launcher, connect: the camera's Wi-Fi joined. */
    ObserveActivity observe() throws InterruptedException {
        pair();
        phone.tap("ui_6042a0b155");
        phone.tap("ui_72b838ba71");
        ObserveActivity observe = (ObserveActivity) phone.currentActivity();
        phone.tap("observe_connect");
        until("Wi-Fi joined", 20000, () -> observe.connected);
        return observe;
    }
}
