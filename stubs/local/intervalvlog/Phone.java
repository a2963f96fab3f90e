/*
 * Stands in for the phone around the app under Robolectric: what Android does and Robolectric
 * lacks. It creates CameraService and hands its binder to the app's bindService, passes each
 * started service intent to onStartCommand, starts the activities that the app starts (and the
 * battery settings screens, which grant the exemption), grants permissions as a user taps Allow,
 * turns Bluetooth on and links scans, GATT connections and wake advertisements to the stand-in
 * camera, joins the camera's Wi-Fi when the app asks with its name and password, gives the preview
 * TextureView a surface, supplies an HEVC decoder and a video player, applies the app language by
 * recreating the activity, and runs the main looper while background threads work. Its plain API
 * (start, tap, type, back, waitMs, tapNotificationAction, screenshot, screen) serves PhoneScript
 * and the tests.
 */
package local.intervalvlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.LocaleManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
    /** Each wait step advances the app clock by STEP_MS and gives background threads REAL_MS. */
    static final long STEP_MS = 100, REAL_MS = 50;
    /** The running phone, reached by the shadows below. */
    static volatile Phone current;
    public final StandInCamera camera = new StandInCamera();
    final Application app = RuntimeEnvironment.getApplication();
    final Handler main = new Handler(Looper.getMainLooper());
    final ArrayDeque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    final List<Object[]> networkRequests = new ArrayList<>();
    final Map<TextureView, SurfaceTexture> surfaces = new WeakHashMap<>();
    final Map<VideoView, String> played = new WeakHashMap<>();
    /** The last picture decoded onto a surface: the app has one preview TextureView, which shows it. */
    volatile Bitmap picture;
    StandInCameraNetwork network;
    ServiceController<CameraService> service;
    ShadowActivity.PermissionsRequest answered;
    int startId, netId = 100;

    public void start() throws IOException { start(new Intent(Intent.ACTION_MAIN)); }

    /** Starts the camera's Wi-Fi side, then launches MainActivity with the given intent's extras. */
    public void start(Intent launch) throws IOException {
        current = this;
        app.getSharedPreferences("camera", Context.MODE_PRIVATE).edit().putString("wifi_address", "127.0.0.1").commit();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(camera.address);
        shadowOf(device).setName(camera.name);
        shadowOf(device).setGattConnectionInterceptor(this::link);
        // An HEVC decoder whose output buffers hold one 4:2:0 frame up to the size PreviewDecoder allows.
        MediaFormat hevc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1440);
        hevc.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback, true);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.phone.hevc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(hevc)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        int frame = 1920 * 1440 * 3 / 2;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(2_000_000, frame,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    boolean shown;
                    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) { shown = surface != null; }
                    // It cannot decode H.265: each unit's last NAL (the slice) is shown as grey levels, one frame out per unit.
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] unit = new byte[in.remaining()];
                        in.get(unit);
                        List<byte[]> nals = PreviewDecoder.nals(unit);
                        byte[] slice = nals.isEmpty() ? unit : nals.get(nals.size() - 1);
                        int[] grey = new int[48 * 27];
                        for (int i = 0; i < grey.length && slice.length > 0; i++) grey[i] = 0xFF000000 | 0x010101 * (slice[i * 7 % slice.length] & 255);
                        if (shown) picture = Bitmap.createBitmap(grey, 48, 27, Bitmap.Config.ARGB_8888);
                        out.position(Math.min(out.limit(), frame));
                    }
                }));
        network = new StandInCameraNetwork(camera);
        network.start();
        service = Robolectric.buildService(CameraService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraService.class),
                service.get().onBind(new Intent()));
        activities.push(Robolectric.buildActivity(MainActivity.class, launch.setClass(app, MainActivity.class)).setup());
        settle();
    }

    public void stop() {
        if (!activities.isEmpty()) activities.peek().pause().stop();
        while (!activities.isEmpty()) activities.pop().destroy();
        if (service != null) service.destroy();
        if (network != null) network.close();
        current = null;
    }

    public Activity currentActivity() { return activities.isEmpty() ? null : activities.peek().get(); }

    public CameraService service() { return service.get(); }

    /** Taps the shown view whose text equals, else first contains, the given text (in the open dialog if any). */
    public void tap(String text) {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            ListView list = ((AlertDialog) dialog).getListView();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) items.add(String.valueOf(list.getItemAtPosition(i)));
            int item = pick(items, text);
            if (item >= 0) {
                shadowOf((AlertDialog) dialog).clickOnItem(item);
                settle();
                return;
            }
        }
        List<View> targets = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (View view : views(dialog != null ? dialog.getWindow().getDecorView() : currentActivity().getWindow().getDecorView())) {
            View target = view;
            while (target != null && !target.isClickable()) target = target.getParent() instanceof View ? (View) target.getParent() : null;
            if (view instanceof TextView && view.isShown() && target != null) {
                targets.add(target);
                texts.add(((TextView) view).getText().toString());
            }
        }
        int found = pick(texts, text);
        if (found < 0) throw new AssertionError("nothing to tap shows \"" + text + "\"");
        if (!targets.get(found).isEnabled()) throw new AssertionError("\"" + text + "\" is disabled");
        targets.get(found).performClick();
        settle();
    }

    static int pick(List<String> texts, String text) {
        int index = texts.indexOf(text);
        for (int i = 0; i < texts.size() && index < 0; i++) if (texts.get(i).contains(text)) index = i;
        return index;
    }

    /** Replaces the text of the index-th shown field (from 0, in screen order). */
    public void type(int fieldIndex, String text) {
        Dialog dialog = dialog();
        int index = 0;
        for (View view : views(dialog != null ? dialog.getWindow().getDecorView() : currentActivity().getWindow().getDecorView()))
            if (view instanceof EditText && view.isShown() && index++ == fieldIndex) {
                if (!view.isEnabled()) throw new AssertionError("field " + fieldIndex + " is disabled");
                view.requestFocus();
                ((EditText) view).setText(text);
                settle();
                return;
            }
        throw new AssertionError("no field " + fieldIndex);
    }

    /** Closes the open dialog, or presses back in the current activity. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.cancel();
        else currentActivity().onBackPressed();
        settle();
    }

    /** Advances the app clock step by step, letting background threads and the camera work. */
    public void waitMs(long ms) throws InterruptedException { waitMs(ms, REAL_MS); }

    /** The same, with realMs of real time a step for background threads (0: none need it). */
    public void waitMs(long ms, long realMs) throws InterruptedException {
        for (long left = ms; left > 0; left -= STEP_MS) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.min(STEP_MS, left)));
            camera.tick();
            advertise();
            if (realMs > 0) Thread.sleep(realMs);
            settle();
        }
    }

    /** Taps the action with this title in the app's notifications. */
    public void tapNotificationAction(String title) throws Exception {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (notification.actions != null)
                for (Notification.Action action : notification.actions)
                    if (action.title.toString().contains(title)) {
                        action.actionIntent.send();
                        settle();
                        return;
                    }
        throw new AssertionError("no notification action \"" + title + "\"");
    }

    /** Draws the current activity (and the open dialog over it) into a PNG. */
    public void screenshot(File png) throws IOException {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
        View decor = currentActivity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        if (png.getParentFile() != null) png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    /** The visible texts of the current activity, of the open dialog, and the last toast, one a line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = currentActivity();
        out.append('[').append(activity == null ? "no activity" : activity.getClass().getSimpleName()).append("]\n");
        if (activity != null) texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null
                    && ((AlertDialog) dialog).getListView().getChildCount() == 0) {
                ListView list = ((AlertDialog) dialog).getListView();
                for (int i = 0; i < list.getCount(); i++) out.append("  ").append(list.getItemAtPosition(i)).append('\n');
            }
        }
        if (ShadowToast.getLatestToast() != null) out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    void texts(View root, StringBuilder out) {
        for (View view : views(root))
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
                out.append("  ").append(((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof ViewGroup)
                for (int c = 0; c < ((ViewGroup) all.get(i)).getChildCount(); c++) all.add(i + 1 + c, ((ViewGroup) all.get(i)).getChildAt(c));
        return all;
    }

    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Does what the system does after each step, until nothing more is pending. */
    void settle() {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.shadowMainLooper().idle();
            boolean acted = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; acted = true)
                if (CameraService.class.getName().equals(intent.getComponent().getClassName()))
                    service.withIntent(intent).startCommand(0, ++startId);
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; acted = true) open(intent);
            if (!acted && !permissions() && !finished() && !language() && !surfaces() && !networks() && !videos()) return;
        }
    }

    /** The app's activities start on top; the battery settings screens open, grant and return. */
    void open(Intent intent) {
        ActivityController<? extends Activity> top = activities.peek();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return; // answered by permissions()
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            top.pause();
            try {
                activities.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) { throw new AssertionError(e); }
            top.saveInstanceState(new Bundle()).stop();
            return;
        }
        if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())) {
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(intent.getData().getSchemeSpecificPart(), true);
            System.out.println("phone: battery optimisation request allowed for " + intent.getData().getSchemeSpecificPart());
        } else if (Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.equals(intent.getAction()))
            System.out.println("phone: battery optimisation list shown, closed");
        else {
            System.out.println("phone: nothing opens " + intent);
            return;
        }
        top.pause().stop().restart().resume();
    }

    /** A permission request is answered as a user tapping Allow for each. */
    boolean permissions() {
        if (activities.isEmpty()) return false;
        ShadowActivity.PermissionsRequest request = shadowOf(currentActivity()).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        answered = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        currentActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** A finished activity goes, and the one below comes back. */
    boolean finished() {
        if (activities.isEmpty() || !currentActivity().isFinishing()) return false;
        ActivityController<? extends Activity> top = activities.pop();
        top.pause();
        if (!activities.isEmpty()) activities.peek().restart().resume();
        for (View view : views(top.get().getWindow().getDecorView()))
            if (view instanceof TextureView && surfaces.containsKey(view) && ((TextureView) view).getSurfaceTextureListener() != null)
                ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaces.remove(view));
        picture = null;
        top.stop().destroy();
        return true;
    }

    /** The app language set through LocaleManager is applied to the configuration, and the activity recreated. */
    boolean language() {
        if (activities.isEmpty()) return false;
        LocaleList chosen = app.getSystemService(LocaleManager.class).getApplicationLocales();
        Locale wanted = chosen.isEmpty() ? Resources.getSystem().getConfiguration().getLocales().get(0) : chosen.get(0);
        if (currentActivity().getResources().getConfiguration().getLocales().get(0).equals(wanted)) return false;
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(wanted));
        app.getResources().updateConfiguration(configuration, app.getResources().getDisplayMetrics());
        activities.peek().configurationChange(configuration);
        if (!currentActivity().getWindow().getDecorView().isAttachedToWindow()) activities.peek().visible();
        return true;
    }

    /** A shown TextureView gets its SurfaceTexture, as hardware rendering would give it. */
    boolean surfaces() {
        boolean acted = false;
        if (!activities.isEmpty())
            for (View view : views(currentActivity().getWindow().getDecorView()))
                if (view instanceof TextureView && view.isShown() && view.getWidth() > 0 && !surfaces.containsKey(view)
                        && ((TextureView) view).getSurfaceTextureListener() != null) {
                    SurfaceTexture texture = new SurfaceTexture(0);
                    surfaces.put((TextureView) view, texture);
                    ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                    acted = true;
                }
        return acted;
    }

    /** The camera's network is joined when the request names its SSID and passphrase. */
    boolean networks() {
        List<Object[]> requests;
        synchronized (networkRequests) { requests = new ArrayList<>(networkRequests); networkRequests.clear(); }
        for (Object[] item : requests) {
            ConnectivityManager.NetworkCallback callback = (ConnectivityManager.NetworkCallback) item[1];
            if (((NetworkRequest) item[0]).getNetworkSpecifier() instanceof WifiNetworkSpecifier specifier
                    && camera.ssid().equals(specifier.ssidPatternMatcher.getPath())
                    && ("\"" + camera.password() + "\"").equals(specifier.wifiConfiguration.preSharedKey)) {
                System.out.println("phone: joined Wi-Fi " + camera.ssid());
                callback.onAvailable(ShadowNetwork.newInstance(++netId));
            } else {
                System.out.println("phone: no such Wi-Fi network " + item[0]);
                main.postDelayed(callback::onUnavailable, (Integer) item[2]);
            }
        }
        return !requests.isEmpty();
    }

    /** A started VideoView plays when its URL serves the file, else its error listener hears of it. */
    boolean videos() {
        boolean acted = false;
        Dialog dialog = dialog();
        List<View> shown = activities.isEmpty() ? new ArrayList<>() : views(currentActivity().getWindow().getDecorView());
        if (dialog != null) shown.addAll(views(dialog.getWindow().getDecorView()));
        for (View view : shown) {
            if (!(view instanceof VideoView)) continue;
            ShadowVideoView video = shadowOf((VideoView) view);
            String uri = video.getVideoURIString();
            if (video.getCurrentVideoState() != ShadowVideoView.START || uri == null || uri.equals(played.get(view))) continue;
            played.put((VideoView) view, uri);
            acted = true;
            boolean plays;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                try (InputStream in = connection.getInputStream()) { plays = in.read(new byte[4096]) > 0; }
            } catch (IOException e) { plays = false; }
            System.out.println("phone: video " + uri + (plays ? " plays" : " fails"));
            MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(view, "mOnInfoListener");
            if (plays && info != null) info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            else if (!plays && video.getOnErrorListener() != null) video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        return acted;
    }

    /** While a scan runs, the camera's advertisement reaches its callback at each step. */
    void advertise() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        if (adapter.getBluetoothLeScanner() == null) return;
        BluetoothDevice device = adapter.getRemoteDevice(camera.address);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, ScanRecord.parseFromBytes(camera.scanRecord()), -52, SystemClock.elapsedRealtimeNanos()));
    }

    /** A GATT connection to the camera's address: fff0 with fff4 (notify) and fff5 (write) on the camera's link. */
    void link(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService fff0 = new BluetoothGattService(CameraService.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(CameraService.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(CameraService.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CameraService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        fff0.addCharacteristic(notify);
        fff0.addCharacteristic(write);
        shadow.addDiscoverableService(fff0);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        StandInCamera.Link link = camera.open(value -> { if (!shadow.isClosed()) appCallback.onCharacteristicChanged(gatt, notify, value); });
        // Writes reach the camera through a callback wrapped around the app's; the shadow confirms each write.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_DISCONNECTED) link.close();
                appCallback.onConnectionStateChange(g, status, state);
            }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { appCallback.onMtuChanged(g, mtu, status); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { appCallback.onServicesDiscovered(g, status); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { appCallback.onDescriptorWrite(g, d, status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c == write) link.write(c.getValue().clone());
                appCallback.onCharacteristicWrite(g, c, status);
            }
        });
        main.post(() -> { if (!shadow.isClosed()) shadow.notifyConnection(camera.address); });
    }

    /** A TextureView shows the last picture decoded onto its SurfaceTexture (Robolectric draws none). */
    @Implements(TextureView.class)
    public static class PreviewTexture extends ShadowTextureView {
        @Implementation protected void draw(Canvas canvas) {
            Phone phone = current;
            Bitmap picture = phone == null || !phone.surfaces.containsKey((TextureView) realView) ? null : phone.picture;
            if (picture != null) canvas.drawBitmap(picture, null, new Rect(0, 0, realView.getWidth(), realView.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        /** Available once the phone has handed the view its surface. */
        @Implementation protected boolean isAvailable() {
            Phone phone = current;
            return phone != null && phone.surfaces.containsKey((TextureView) realView);
        }

        /** The last picture shown, scaled to the size asked for. */
        @Implementation protected Bitmap getBitmap(int width, int height) {
            Phone phone = current;
            Bitmap picture = isAvailable() ? phone.picture : null;
            return picture == null ? null : Bitmap.createScaledBitmap(picture, width, height, true);
        }
    }

    /** Network.openConnection opens the URL with the JVM (the camera's side listens on 127.0.0.1). */
    @Implements(Network.class)
    public static class JvmNetwork extends ShadowNetwork {
        @Implementation protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
        @Implementation protected URLConnection openConnection(URL url, Proxy proxy) throws IOException { return url.openConnection(proxy); }
    }

    /** requestNetwork also reaches the phone, which joins the network the request names. */
    @Implements(ConnectivityManager.class)
    public static class WifiRequests extends ShadowConnectivityManager {
        @Implementation protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, int timeoutMs) {
            super.requestNetwork(request, callback, timeoutMs);
            Phone phone = current;
            if (phone != null) synchronized (phone.networkRequests) { phone.networkRequests.add(new Object[]{request, callback, timeoutMs}); }
        }
    }

    /** An advertisement started reaches the camera (its manufacturer data), and the callback hears it started. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class WakeAdvertiser extends ShadowBluetoothLeAdvertiser {
        @Implementation protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            Phone phone = current;
            if (phone == null) return;
            for (int i = 0; i < data.getManufacturerSpecificData().size(); i++)
                phone.camera.advertisement(data.getManufacturerSpecificData().valueAt(i));
            phone.main.post(() -> callback.onStartSuccess(settings));
        }
    }
}
