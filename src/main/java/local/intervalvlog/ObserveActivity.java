/*
 * Borrows the camera from the bound CameraService to watch it without recording. The user first
 * pairs over Bluetooth through a MimoLink, which reads the camera's Wi-Fi name and passphrase, and
 * then joins that Wi-Fi through a ConnectivityManager request. Three tabs follow: a live preview
 * fed into a PreviewDecoder, a list of camera parameters, and an album of files. Slow work runs in
 * order on one worker thread and its results are posted to the main handler. A generation counter
 * drops results from a tab the user has already left. LiveBackend and MediaBackend hand one
 * DumlTransport back and forth as the user moves between tabs, and onDestroy hands the camera back
 * to the service.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.window.OnBackInvokedDispatcher;

import dev.ellenex.osmosis.net.DumlTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

/**
 * Holds Bluetooth, Wi-Fi and backend state as fields shared between the main thread and the
 * worker. The volatile flags and the generation ticket keep the two threads in step without other
 * locking, except for the decoder and surface pair (guarded by the activity monitor) and the album
 * list (guarded by itself).
 */
public class ObserveActivity extends Activity {
    /**
     * Theme colours are copied once from Visual in onCreate. shape() compares incoming colours
     * against card and soft to choose a drawable.
     */
    int ink, bg, card, muted, soft;
    Visual visual;
    boolean dark;

    /**
     * Pairing link owned by the activity. The worker creates it in connect, and it is closed once
     * the camera Wi-Fi becomes available or when the connect attempt fails.
     */
    MimoLink ble;
    CameraService service;
    /**
     * Read from the worker, from the main thread and from the decoder frame callback, hence
     * volatile. openAlbum and closeView swap it to null before releasing it.
     */
    volatile LiveBackend live;
    MediaBackend media;
    Network cameraNetwork;
    ConnectivityManager connectivity;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * A single thread, so connect, tab loads, parameter writes, format polls and teardown never
     * run camera commands at the same time. Each task checks destroyed and its ticket itself.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Two threads that only fetch album thumbnails and full photos over HTTP, so image downloads
     * never queue behind camera commands.
     */
    final ExecutorService images = Executors.newFixedThreadPool(2);
    final Handler main = new Handler(Looper.getMainLooper());
    volatile boolean destroyed = false, connected = false, connecting = false,
            bluetoothReady = false;
    /**
     * selected indexes the tabs in build order: 0 live, 1 parameters, 2 album. generation is
     * bumped on every tab switch and on destroy. Each background task captures it as a ticket and
     * gives up once the two differ.
     */
    volatile int selected = 0, generation = 0, readableParameters = 0;
    /**
     * The service's auxiliaryGeneration value taken at bind time. Later callbacks act on the
     * service only while it still equals this, so a newer borrower is not disturbed.
     */
    int auxiliaryLease;
    boolean bound;
    volatile boolean parametersLoaded = false, albumLoaded = false, videoRendered = false;
    volatile String connectionError;

    LinearLayout root, livePage, liveTools, content, connectionOptions;
    ScrollView pageScroll;
    FrameLayout stage;
    PreviewViewport viewport;
    volatile PreviewDecoder decoder;
    volatile Surface previewSurface;
    TextView channels, status, statistics;
    Button connectButton, moreButton;
    Button fullscreenButton, zoomButton, referenceButton;
    boolean fullscreen = false;
    int previousOrientation;
    long formatPollAt = 0L;
    boolean formatPollQueued = false;

    /**
     * Album entries as string arrays. The code reads index 0 as the title, 1 as the remote file, 2
     * as the thumbnail path, 3 as the port, 4 as "true" for videos, 5 as a value shown with a
     * unit, 7 as a detail line and 8 as an alternative video path. Access is synchronized on the
     * list.
     */
    final ArrayList<String[]> files = new ArrayList<>();
    final ArrayList<Button> viewTabs = new ArrayList<>();
    VideoView activeVideo;
    AlertDialog previewDialog;

    /**
     * Decides at bind time whether this screen may borrow the camera. If it may not, the activity
     * finishes with a toast.
     */
    final ServiceConnection binding = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((CameraService.LocalBinder) binder).get();
            // Observing only borrows the camera while no capture is running.
            if (!service.running && !service.captureBusy() && service.cameraState != 3) {
                // Taking a new generation makes this activity the current borrower, and later
                // checks compare against auxiliaryLease. The scan is stopped so the service does
                // not claim the camera while it is borrowed.
                auxiliaryLease = ++service.auxiliaryGeneration;
                service.auxiliaryActive = true;
                service.auxiliaryWifi = false;
                service.stopScan();
                log("");
                return;
            }
            toast(text("observe_camera_busy"));
            finish();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped. Every later use checks service for null first.
            service = null;
        }
    };


    /**
     * Binding is skipped when the "ui_render_only" extra is set. service then stays null, and
     * connect() refuses with a toast.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String mode = getSharedPreferences("ui", MODE_PRIVATE).getString("theme", "dark");
        // && binds tighter than ||, so this reads as "dark, or system while the device is in night
        // mode". For example, "system" with UI_MODE_NIGHT_NO gives a light theme.
        dark = mode.equals("dark") || mode.equals("system")
                && (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        setTheme(Visual.theme(this, dark)); visual = new Visual(dark);
        bg = visual.bg;
        ink = visual.ink; card = visual.surface; muted = visual.muted; soft = visual.soft;
        connectivity = getSystemService(ConnectivityManager.class);
        build();
        if (!getIntent().getBooleanExtra("ui_render_only", false))
            bound = bindService(new Intent(this, CameraService.class), binding,
                    BIND_AUTO_CREATE);
    }

    /**
     * Builds the whole view tree in code. It ends with showContent, so the placeholder text
     * matches the initial tab before any connection exists.
     */
    void build() {
        root = col();
        root.setBackground(visual.background());
        setContentView(root);
        getWindow().setNavigationBarColor(bg);
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0 :
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // System bar insets become top and bottom padding, and the sides get 20 dp. In fullscreen
        // all padding is zero, which is why setFullscreen calls requestApplyInsets to rerun this
        // listener.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            root.setPadding(fullscreen ? 0 : dp(20), fullscreen ? 0 : bars.top,
                    fullscreen ? 0 : dp(20), fullscreen ? 0 : bars.bottom);
            return insets;
        });

        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(top, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));
        Visual.Glyph back = new Visual.Glyph(this, 4, visual.accent);
        back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        back.setContentDescription(text("observe_back"));
        back.setFocusable(true); back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(40), dp(48));
        // The negative left margin pulls the 40 dp back glyph toward the edge, so its drawn arrow
        // lines up with the 20 dp page padding.
        backParams.leftMargin = -dp(12); top.addView(back, backParams);
        TextView heading = label(top, text("observe_title"), 23, ink);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1));
        heading.setGravity(Gravity.CENTER_VERTICAL);

        channels = label(root, text("observe_bluetooth"), 11, muted);
        // Refreshes the channel line every second until destroyed. The Bluetooth part shows
        // "ready" when the service reports fresh, "borrowed" while this screen connects or is
        // connected, and otherwise the fallback key. The Wi-Fi part follows connected and
        // connecting.
        main.post(new Runnable() { @Override public void run() {
            if (destroyed) return;
            channels.setText(text("observe_bluetooth")
                    + (service != null && service.fresh() ? text("observe_bluetooth_ready") :
                    (connecting || connected ? text("observe_bluetooth_borrowed")
                    : text("ui_f2f3e9803c")))
                    + " · " + (connected ? text("observe_wifi_connected")
                    : connecting ? text("observe_wifi_connecting") : text("observe_wifi_off")));
            main.postDelayed(this, 1000);
        }});

        status = label(root, text("observe_status_idle"), 11, muted);
        connectionOptions = col(); root.addView(connectionOptions);
        connectButton = button(connectionOptions, text("observe_connect"), v -> connect());
        connectButton.setBackground(shape(visual.accent));
        connectButton.setTextColor(visual.onAccent);
        // Option 0 pairs over Bluetooth only (connect(false)) and ends on the parameters tab.
        // Option 1 forgets the stored Wi-Fi details and reconnects so they are read from the
        // camera again. Forgetting is refused while a connection is running or up.
        button(connectionOptions, text("observe_connection_options"), v -> new AlertDialog.Builder(this)
                .setTitle(text("observe_connection_options")).setItems(new String[]{text("observe_bluetooth_only"),
                        text("observe_forget_wifi")}, (dialog, which) -> {
                    if (which == 0) connect(false);
                    else if (connecting || connected)
                        toast(text("observe_forget_busy"));
                    else {
                        getSharedPreferences("mimo", MODE_PRIVATE).edit()
                                .remove("wifi_camera").remove("ssid").remove("password").apply();
                        connect();
                    }
                })
                .setNegativeButton(text("ui_4d0b4688c7"), null).show());

        LinearLayout viewRow = row();
        LinearLayout.LayoutParams viewRowParams =
                new LinearLayout.LayoutParams(-1, dp(56));
        viewRowParams.topMargin = dp(12); root.addView(viewRow, viewRowParams);
        // Tab presses are ignored while the live backend reports recording state 1, so a running
        // recording's transport is not detached or reused by another tab.
        Button[] tabs = new Button[3];
        String[] views = {text("observe_tab_live"), text("observe_tab_parameters"), text("observe_tab_album")};
        for (int i = 0; i < 3; i++) {
            int index = i; tabs[i] = button(viewRow, views[i], v -> {
                if (live != null && live.getRecordingState() == 1) {
                    toast(text("observe_recording_busy"));
                    return;
                } selected = index; switchContent(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(44), 1);
            p.leftMargin = i == 0 ? 0 : dp(8); tabs[i].setLayoutParams(p);
            viewTabs.add(tabs[i]);
        }

        // Stacks the live page and the scrolling page in one frame. showContent shows one of them,
        // and the live page becomes INVISIBLE rather than GONE so the preview view stays attached
        // and keeps its size.
        stage = new FrameLayout(this);
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        livePage = col(); livePage.setPadding(0, dp(14), 0, dp(12));
        stage.addView(livePage, new FrameLayout.LayoutParams(-1, -1));
        viewport = new PreviewViewport(this);
        viewport.setBackground(shape(Color.rgb(7, 11, 19)));
        viewport.setClipToOutline(false);
        livePage.addView(viewport, new LinearLayout.LayoutParams(-1, -2));
        // The surface is created when the TextureView is ready. A decoder is attached right away
        // only when the live tab is active and a backend exists; otherwise openLive waits for the
        // surface and attaches it itself.
        viewport.texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                previewSurface = new Surface(texture);
                if (connected && selected == 0 && live != null) attachDecoder();
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Holds the same monitor as attachDecoder, so a decoder is never built on a
                // surface that is being released. Returning true lets the TextureView release the
                // SurfaceTexture.
                synchronized (ObserveActivity.this) {
                    PreviewDecoder oldDecoder = decoder; decoder = null;
                    if (oldDecoder != null) oldDecoder.close();
                    if (previewSurface != null) previewSurface.release();
                    previewSurface = null;
                    return true;
                }
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}
            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
        });
        statistics = label(livePage, text("observe_connect_first"), 11, muted);
        statistics.setPadding(0, dp(10), 0, 0);
        liveTools = row();
        liveTools.setGravity(Gravity.CENTER_VERTICAL);
        livePage.addView(liveTools);

        fullscreenButton = monitorButton(text("observe_fullscreen"), v -> setFullscreen(!fullscreen));
        // 1.05 is the threshold used throughout for "zoomed", so the toggle flips between 1x and
        // 2x even if the stored zoom is not exactly 1.
        zoomButton = monitorButton(text("observe_zoom"),
                v -> viewport.setZoom(viewport.zoom > 1.05 ? 1f : 2f));
        monitorButton(text("observe_guides"), v -> new AlertDialog.Builder(this)
                .setTitle(text("observe_guides")).setSingleChoiceItems(new String[]{text("observe_guide_none"), text("observe_guide_thirds"),
                        text("observe_guide_center"), text("observe_guide_letterbox")}, viewport.guide, (dialog, which) -> {
                    viewport.setGuide(which);
                    dialog.dismiss();
                }).setNegativeButton(text("ui_4d0b4688c7"), null).show());
        // A second press clears an existing reference. A new one is captured only after the
        // decoder has rendered at least one frame; otherwise the "unavailable" toast is shown.
        referenceButton = monitorButton(text("observe_reference"), v -> {
            if (viewport.reference != null) {
                viewport.clearReference();
                return;
            }
            if (decoder != null && decoder.rendered != 0 && viewport.captureReference()) {
                toast(text("observe_reference_saved"));
                return;
            }
            toast(text("observe_reference_unavailable"));
        });
        // Viewport callback that keeps the zoom and reference button labels and their selected
        // state in step. Text is only reassigned when it differs, which avoids relayout on every
        // change.
        viewport.changed = () -> {
            String zoomText = String.format(Locale.US, text(viewport.zoom > 1.05 ? "observe_zoom_level" : "observe_zoom"),
                    viewport.zoom);
            String referenceText = text(viewport.reference == null ? "observe_reference" : "observe_reference_clear");
            if (zoomButton != null && !zoomText.contentEquals(zoomButton.getText()))
                zoomButton.setText(zoomText);
            if (referenceButton != null && !referenceText.contentEquals(referenceButton.getText()))
                referenceButton.setText(referenceText);
            if (referenceButton != null) referenceButton.setSelected(viewport.reference != null);
            if (zoomButton != null) zoomButton.setSelected(viewport.zoom > 1.05);
        };
        // In fullscreen a tap on the preview toggles the monitor tools.
        viewport.tapped = () -> {
            if (fullscreen)
                liveTools.setVisibility(liveTools.getVisibility() == View.VISIBLE
                        ? View.INVISIBLE : View.VISIBLE);
        };

        pageScroll = new ScrollView(this);
        pageScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        stage.addView(pageScroll, new FrameLayout.LayoutParams(-1, -1));
        content = col(); content.setPadding(0, dp(16), 0, dp(20));
        pageScroll.addView(content);
        // Back gesture path on newer platforms. It matches onBackPressed, so back first leaves
        // fullscreen and finishes the activity only after that.
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                    if (fullscreen) setFullscreen(false);
                    else finish();
                });
        showContent();
    }

    /**
     * Every message goes to logcat. Messages with the listed prefixes are kept off the status
     * line. Known long messages are cut to their prefix, for example "画面通道中断：timeout" shows
     * "画面通道中断". The format message shows only the part after its prefix, and the text is
     * translated by I18n.message on the main thread.
     */
    void log(String value) {
        Log.i("IntervalVlog", value);
        if (value.startsWith("观察应答 ") || value.startsWith("9004")
                || value.startsWith("辅助通道已连接")
                || value.startsWith("H.265 解码器已就绪") || value.startsWith("画面数据通道已打开")
                || value.matches(""))
            return;
        final String shown = value.startsWith("请在相机上确认新的辅助连接配对提示") ? "请在相机确认配对" :
                value.startsWith("画面通道中断：") ? "画面通道中断" :
                        value.startsWith("画面解码失败：") ? "画面解码失败" :
                                value.startsWith("相机画面格式：") ? value.replace("相机画面格式：", "") :
                                        value.startsWith("蓝牙发送被拒绝：") ? "蓝牙发送被拒绝" : value;
        main.post(() -> {
            if (!destroyed && status != null) status.setText(I18n.message(this, shown));
        });
    }

    void connect() { connect(true); }

    /**
     * The flag chooses between joining the camera Wi-Fi (true) and stopping after Bluetooth
     * pairing to show parameters (false). The nearby Wi-Fi permission is asked for only on the
     * Wi-Fi path, and onRequestPermissionsResult retries with request code 20.
     */
    void connect(boolean requestSharedPassword) {
        if (connecting || connected) return;
        if (service == null || !service.auxiliaryActive) {
            toast(text("ui_f2f3e9803c"));
            return;
        }
        if (requestSharedPassword
                && checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.NEARBY_WIFI_DEVICES"}, 20);
            return;
        }
        // Both flags are set and the button is disabled before the worker runs. Double taps and
        // the options dialog therefore cannot start a second attempt.
        connectionError = null; connecting = true;
        connectButton.setEnabled(false);
        worker.execute(() -> {
            try {
                SharedPreferences setup = getSharedPreferences("camera", MODE_PRIVATE);
                String address = setup.getString("address", null);
                SharedPreferences saved = getSharedPreferences("mimo", MODE_PRIVATE);
                String ssid = saved.getString("ssid", null);
                String password = saved.getString("password", null);
                // Reuse the stored Wi-Fi credentials when they belong to the same camera.
                if (requestSharedPassword && address != null && address.equals(saved.getString("wifi_camera", null))
                        && ssid != null && !ssid.isEmpty()
                        && password != null && password.length() >= 8) {
                    log("");
                    main.post(() -> requestCameraNetwork(ssid, password));
                    return;
                }
                // The service's own GATT connection is closed on the main thread, and only if this
                // activity still holds the lease. The worker waits up to 3 seconds so the new
                // MimoLink does not race the service for the same device.
                CountDownLatch disconnected = new CountDownLatch(1);
                main.post(() -> {
                    if (service != null && service.auxiliaryGeneration
                            == auxiliaryLease) service.closeGatt();
                    disconnected.countDown();
                });
                if (!disconnected.await(3, TimeUnit.SECONDS))
                    throw new IOException(text("observe_release_timeout"));
                if (!bluetoothReady) {
                    // Up to three attempts. Attempt 2 waits 3000 ms and attempt 3 waits 4500 ms
                    // (1500 × attempt). A failure is retried only when its message contains
                    // "蓝牙断开"; any other IOException, or the third failure, goes to the outer
                    // catch.
                    for (int attempt = 1; attempt <= 3; attempt++) {
                        ble = new MimoLink(this, this::log);
                        try {
                            if (attempt > 1) {
                                log("" + attempt + "");
                                Thread.sleep(1500L * attempt);
                            }
                            if (destroyed) return;
                            ble.connect(address);
                            bluetoothReady = true;
                            break;
                        } catch (IOException retryable) {
                            ble.close();
                            ble = null;
                            if (attempt == 3 || retryable.getMessage() == null
                                    || !retryable.getMessage()
                                    .contains("蓝牙断开")) throw retryable;
                        }
                    }
                }
                // Bluetooth-only path. The link stays open with bluetoothReady set, and
                // switchContent then loads parameters through it with a null backend.
                if (!requestSharedPassword) {
                    connecting = false;
                    main.post(() -> {
                        connectButton.setEnabled(true);
                        selected = 1;
                        switchContent();
                    });
                    return;
                }
                String ssidValue = null, passwordValue = null;
                // Up to three rounds, each asking for both values after short pauses, with a 6 s
                // timeout per request. The loop ends early once the name is non-empty and the
                // passphrase has at least 8 characters.
                for (int attempt=0;attempt<3&&(ssidValue==null||ssidValue.isEmpty()
                        ||passwordValue==null||passwordValue.length()<8);attempt++) {
                    Thread.sleep(500);
                    ssidValue=Duml.statusString(ble.request(7,7,7,new byte[0],6000).payload);
                    Thread.sleep(300);
                    passwordValue=Duml.statusString(ble.request(7,7,14,new byte[0],6000).payload);
                }
                if(ssidValue==null||ssidValue.isEmpty()||passwordValue==null
                        ||passwordValue.length()<8) throw new IOException(
                        text("observe_wifi_credentials_missing"));
                // The credentials are saved together with the camera's Bluetooth address, so the
                // next connect can reuse them only for the same camera.
                saved.edit().putString("wifi_camera", address)
                        .putString("ssid", ssidValue)
                        .putString("password", passwordValue).apply();
                String finalSsid = ssidValue, finalPassword = passwordValue;
                main.post(() -> requestCameraNetwork(finalSsid, finalPassword));
            } catch (Exception exception) {
                // On any failure the error is kept and the flags are reset. The pairing link is
                // closed and bluetoothReady is cleared, so the next attempt pairs from scratch.
                connectionError = exception.getMessage();
                connecting = false;
                log("" + exception.getMessage());
                main.post(() -> connectButton.setEnabled(true));
                if (ble != null) ble.close();
                bluetoothReady = false;
            }
        });
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 20 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) connect();
    }

    /**
     * Any earlier callback is removed first, because each request registers a new one. The request
     * asks for this exact Wi-Fi without requiring internet access, and it gives up after 45 s
     * through onUnavailable.
     */
    void requestCameraNetwork(String ssid, String password) {
        if (destroyed) return;
        if (networkCallback != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) {}
        }
        log("");
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid).setWpa2Passphrase(password).build();
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier).build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Binding the process makes later sockets, such as the backends and the HTTP image
            // fetches, use the camera Wi-Fi. The Bluetooth pairing link is no longer needed and is
            // closed here.
            @Override public void onAvailable(Network network) {
                if (destroyed) return;
                cameraNetwork = network;
                connectivity.bindProcessToNetwork(network);
                MimoLink pairingLink = ble; ble = null; bluetoothReady = false;
                if (pairingLink != null) pairingLink.close();
                connected = true; connecting = false;
                if (service != null && service.auxiliaryGeneration == auxiliaryLease)
                    service.auxiliaryWifi = true;
                log(service != null && service.ready
                        ? "" : "");
                CameraService camera = service;
                // After 700 ms the service may reconnect its own Bluetooth to lastAddress. It does
                // so only if this lease is still current, Wi-Fi is marked, and the service has no
                // GATT and is not ready. This restores the channel that connect() released.
                if (camera != null) camera.h.postDelayed(() -> {
                    if (camera.alive
                            && camera.auxiliaryGeneration == auxiliaryLease
                            && camera.auxiliaryWifi && !camera.ready
                            && camera.gatt == null
                            && camera.lastAddress != null)
                        camera.connect(camera.lastAddress);
                }, 700L);
                main.post(() -> {
                    connectButton.setText(text("observe_connected"));
                    connectionOptions.setVisibility(View.GONE);
                    switchContent();
                });
            }
            @Override public void onUnavailable() {
                connected = false; connecting = false;
                log("");
                main.post(() -> connectButton.setEnabled(true));
            }
            // Only connected is cleared. The button and the visible tab are left as they are.
            @Override public void onLost(Network network) {
                connected = false; log("");
            }
        };
        // A failure to register comes back here instead of through onUnavailable, so the flags and
        // the button are reset in this place too.
        try { connectivity.requestNetwork(request, networkCallback, 45000); }
        catch (Exception exception) {
            connecting = false; connectButton.setEnabled(true);
            log("" + exception.getMessage());
        }
    }

    /**
     * Every call invalidates running tab work by taking a new ticket, and it redraws the
     * placeholders straight away. Background loading starts only when Wi-Fi is up, or for the
     * parameters tab when a Bluetooth link is ready.
     */
    void switchContent() {
        parametersLoaded = false; albumLoaded = false;
        int ticket = ++generation; showContent();
        if (!connected && !(selected == 1 && bluetoothReady)) return;
        worker.execute(() -> {
            try {
                if (destroyed || ticket != generation) return;
                if (selected == 2) {
                    // The first album visit opens a MediaBackend. Later visits reuse it together
                    // with a copy of the cached file list, so pages already loaded are not fetched
                    // again.
                    if (media == null) openAlbum(ticket);
                    else {
                        String[][] existing;
                        synchronized (files) { existing = files.toArray(new String[0][]); }
                        albumLoaded = true; renderAlbum(existing, ticket);
                    }
                }
                else if (selected == 1 && !connected && bluetoothReady)
                    loadParameters(null, ticket);
                else openLive(ticket);
            } catch (Exception exception) {
                // Any failure closes the live, decoder and media objects, so the next switch
                // starts with new backends.
                closeView(); log("" + exception.getMessage());
            }
        });
    }

    /**
     * Builds placeholder text only. Loaded data replaces content later through posted runnables
     * that check the ticket.
     */
    void showContent() {
        if (fullscreen && selected != 0) setFullscreen(false);
        for (int i = 0; i < viewTabs.size(); i++) {
            viewTabs.get(i).setBackground(i == selected ? visual.rule(ink) : new ColorDrawable(Color.TRANSPARENT));
            viewTabs.get(i).setTextColor(i == selected ? ink : muted);
            viewTabs.get(i).setSelected(i == selected);
            viewTabs.get(i).setStateDescription(text(i == selected ? "ui_b2e2340397" : "observe_tab_unselected"));
        }
        livePage.setVisibility(selected == 0 ? View.VISIBLE : View.INVISIBLE);
        pageScroll.setVisibility(selected == 0 ? View.GONE : View.VISIBLE);
        content.removeAllViews(); moreButton = null;
        if (selected == 0) statistics.setText(text(connected ? "observe_live_waiting" : "observe_connect_first"));
        else if (selected == 1) {
            label(content, text("observe_tab_parameters"), 21, ink);
            label(content, text(connected || bluetoothReady ? "observe_loading" : "observe_connect_first"), 13, muted);
        } else {
            label(content, text("observe_tab_album"), 21, ink);
            label(content, text("observe_album_hint"), 12, muted);
            label(content, text(connected ? "observe_loading" : "observe_connect_first"), 13, muted);
        }
    }

    /**
     * Adds an equal-width 48 dp button to the monitor tool row, with a 6 dp gap before each one
     * except the first.
     */
    Button monitorButton(String label, View.OnClickListener listener) {
        Button button = button(liveTools, label, listener);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(48), 1);
        p.leftMargin = liveTools.getChildCount() > 1 ? dp(6) : 0;
        button.setLayoutParams(p); button.setTextSize(11); return button;
    }

    /**
     * Does nothing when a decoder already exists or there is no surface, so both the surface
     * callback and openLive can call it safely. Size reports are posted to the main thread for the
     * viewport.
     */
    synchronized void attachDecoder() {
        if (destroyed || previewSurface == null || decoder != null) return;
        decoder = new PreviewDecoder(previewSurface, this::log, (w, h, pw, ph) ->
                main.post(() -> {
                    if (!destroyed && viewport != null) viewport.setVideoSize(w, h, pw, ph);
                }));
    }

    /**
     * Entering fullscreen remembers the requested orientation, hides every root child except the
     * stage, and moves the tool row from the live page into the viewport as a bottom overlay.
     * Leaving reverses each step and shows the connection options again only while not connected.
     */
    void setFullscreen(boolean value) {
        if (value == fullscreen) return;
        fullscreen = value;
        if (value) previousOrientation = getRequestedOrientation();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child != stage) child.setVisibility(value ? View.GONE : View.VISIBLE);
        }
        if (!value) connectionOptions.setVisibility(connected ? View.GONE : View.VISIBLE);
        livePage.setPadding(0, value ? 0 : dp(14), 0, value ? 0 : dp(12));
        statistics.setVisibility(value ? View.GONE : View.VISIBLE);
        viewport.setFullscreen(value);
        viewport.setLayoutParams(value
                ? new LinearLayout.LayoutParams(-1, 0, 1)
                : new LinearLayout.LayoutParams(-1, -2));
        if (liveTools.getParent() != null) ((ViewGroup) liveTools.getParent()).removeView(liveTools);
        if (value) {
            // Overlay width is at most 440 dp and leaves a 16 dp margin on each side. On a 360 dp
            // wide screen it is 360 − 32 = 328 dp.
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    Math.min(dp(440), getResources().getDisplayMetrics().widthPixels - dp(32)),
                    dp(54), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            p.bottomMargin = dp(18); liveTools.setPadding(dp(8), dp(3), dp(8), dp(3));
            liveTools.setBackgroundColor(Color.TRANSPARENT); viewport.addView(liveTools, p);
        } else {
            liveTools.setPadding(0, 0, 0, 0); liveTools.setBackgroundColor(Color.TRANSPARENT);
            livePage.addView(liveTools, new LinearLayout.LayoutParams(-1, dp(54)));
        }
        liveTools.setVisibility(View.VISIBLE);
        fullscreenButton.setText(text(value ? "observe_fullscreen_exit" : "observe_fullscreen"));
        // Restyles every tool button for the current mode: white text with a shadow over video,
        // and accent text on the page.
        for (int i = 0; i < liveTools.getChildCount(); i++) {
            Button button = (Button) liveTools.getChildAt(i);
            button.setTextColor(value ? Color.WHITE : visual.accent);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                    value ? 0x22FFFFFF : 0x18888888), monitorOutline(value), null));
            button.setShadowLayer(value ? dp(3) : 0, 0, dp(1), Color.BLACK);
        }
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            int bars = WindowInsets.Type.systemBars();
            if (value) controller.hide(bars);
            else controller.show(bars);
        }
        // Sensor landscape in fullscreen. On exit the orientation saved on entry is restored,
        // which may be unspecified.
        setRequestedOrientation(value ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : previousOrientation);
        root.requestApplyInsets(); root.requestLayout();
    }

    /**
     * A 1-pixel outline with a 2-pixel radius. Its colour depends on whether it sits over the
     * video (active) and on the theme.
     */
    GradientDrawable monitorOutline(boolean active) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(Color.TRANSPARENT);
        value.setStroke(1, active ? 0xAAFFFFFF : dark ? 0xFF646464 : 0xFFB2B2B2);
        value.setCornerRadius(2f);
        return value;
    }

    /**
     * Recomputes viewport layout and inset padding after a configuration change such as rotation.
     * It returns early if the views were not built.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (viewport == null) return;
        viewport.requestLayout();
        root.requestApplyInsets();
    }

    @Override public void onBackPressed() { if (fullscreen) setFullscreen(false);
    else super.onBackPressed(); }

    /**
     * Creates the live backend only once and reuses it across live and parameter visits. If the
     * album backend exists, its transport is detached and passed in so the Wi-Fi session carries
     * over. Each frame is fed to whatever decoder is current at that moment.
     */
    void openLive(int ticket) throws Exception {
        LiveBackend backend = live;
        boolean created = backend == null;
        if (created) {
            DumlTransport retained = null;
            if (media != null) { retained = media.detachTransport(); media = null; }
            backend = live = new LiveBackend(this::log, bytes -> {
                PreviewDecoder active = decoder;
                if (active != null) active.feed(bytes); },
                    getSharedPreferences("mimo", MODE_PRIVATE)
                            .getString("identity", ""), retained,
                    service != null && service.mode == 5 ? 5 : 1);
        }
        // The surface can arrive after the backend. The method polls every 50 ms for up to 4 s
        // before attaching, and if no surface appears, the surface listener attaches later.
        if (selected == 0) {
            for (long limit = System.currentTimeMillis() + 4000; previewSurface == null
                    && !destroyed && System.currentTimeMillis() < limit;) Thread.sleep(50);
            if (previewSurface != null) attachDecoder();
        }
        if (created) backend.open(cameraAddress());
        // A tab switch during open makes this result stale. The backend stays in live for the next
        // visit.
        if (ticket != generation) return;
        if (selected == 1) loadParameters(backend, ticket);
        else {
            LiveBackend opened = backend;
            // Repeats every 500 ms until the ticket changes or destroy clears the handler. The
            // stats line shows the video size and "4:3" when the aspect is within 0.01 of 4/3; for
            // example 1440×1080 gives 1.333 and shows 4:3.
            main.post(new Runnable() {
                @Override public void run() {
                    if (destroyed || ticket != generation || statistics == null) return;
                    PreviewDecoder active = decoder;
                    statistics.setText(active == null || active.rendered <= 0 ? text("observe_live_waiting")
                            : "" + viewport.videoWidth + " × " + viewport.videoHeight + " · "
                            + (Math.abs(viewport.videoAspect - 4.0 / 3.0) < .01
                            ? "4:3" : "16:9"));
                    pollCaptureFormat(opened, ticket); main.postDelayed(this, 500);
                }
            });
        }
    }

    /**
     * Uses the service's fresh state when it has one. Otherwise at most one camera query is
     * queued, no more often than every 2.5 s, and only for the current backend on the live tab.
     * The flag is reset on the main thread, the only thread that reads it.
     */
    void pollCaptureFormat(LiveBackend opened, int ticket) {
        if (service != null && service.fresh()) {
            viewport.setCaptureAspect(service.mode == 1
                    ? PreviewGeometry.action4CaptureAspect(service.resolution) : 0.0);
            return;
        }
        if (formatPollQueued || SystemClock.elapsedRealtime() - formatPollAt < 2500
                || opened != live || selected != 0) return;
        formatPollQueued = true; formatPollAt = SystemClock.elapsedRealtime();
        worker.execute(() -> {
            try {
                byte[] observed = query(opened, 1, 2, 25, new byte[0]);
                main.post(() -> {
                    // The reply is used only if it has a zero status byte and at least two data
                    // bytes; its first data byte is passed to action4CaptureAspect.
                    if (destroyed || ticket != generation
                            || opened != live
                            || observed == null || observed.length <= 2 || observed[0] != 0)
                        return;
                    viewport.setCaptureAspect(service != null && service.mode != 1 ? 0.0
                            : PreviewGeometry.action4CaptureAspect(observed[1] & 255));
                });
            } catch (Exception ignored) {
            } finally {
                main.post(() -> formatPollQueued = false);
            }
        });
    }

    /**
     * Reads seven values in the order of names, each with the id at the same index; id 142 needs a
     * fixed request body. If the screen closes or the tab changes partway, the rest stay null and
     * show as "no reply". A null backend sends each query over the Bluetooth link.
     */
    void loadParameters(LiveBackend backend, int ticket) throws Exception {
        readableParameters = 0;
        String[] names = {text("observe_video_format"), text("observe_exposure_mode"), "ISO",
                text("observe_shutter"), text("observe_white_balance"), text("observe_exposure_compensation"),
                text("observe_fov")};
        int[] definitions = {25, 31, 43, 41, 45, 47, 142};
        byte[][] values = new byte[names.length][];
        for (int index = 0; index < values.length && !destroyed
                && ticket == generation; index++) {
            values[index] = query(backend, 1, 2, definitions[index],
                    definitions[index] == 142 ? new byte[]{0, 1, 9, 0} : new byte[0]);
            log(String.format(Locale.US, "", definitions[index],
                    values[index] == null ? "" :
                            values[index].length == 0 ? "" :
                                    "" + (values[index][0] & 255) + " · "
                                            + values[index].length));
        }
        main.post(() -> {
            if (destroyed || ticket != generation) return;
            content.removeAllViews();
            label(content, text("observe_tab_parameters"), 21, ink);
            label(content, text("observe_parameters_hint"), 11, muted);
            // A row is enabled and counted as readable only when its reply has a zero status byte
            // and at least one data byte. Other rows are dimmed to 45% opacity and ignore taps.
            for (int index = 0; index < names.length; index++) {
                byte[] value = values[index];
                String shown = describe(index, value);
                if (value != null && value.length > 1 && value[0] == 0)
                    readableParameters++;
                int parameter = index;
                Button button = button(content,
                        names[index] + " · " + shown + "",
                        v -> chooseParameter(parameter, backend, ticket));
                button.setEnabled(value != null && value.length > 1
                        && value[0] == 0);
                button.setAlpha(button.isEnabled() ? 1 : .45f);
            }
            button(content, text("observe_refresh"), v -> switchContent());
            parametersLoaded = true;
        });
    }

    /**
     * The first byte is a status and must be 0. The meaning of the rest depends on the row index,
     * matching the order used in loadParameters.
     */
    String describe(int parameter, byte[] value) {
        if (value == null) return text("observe_no_reply");
        if (value.length == 0 || value[0] != 0) return text("observe_unavailable");
        switch (parameter) {
            case 0:
                // Resolution and frame-rate codes. For example {0, 10, 3} shows "1080P · 16:9 / 30
                // fps".
                return value.length > 2 ? resolution(value[1] & 255)
                        + " / " + fps(value[2] & 255) + " fps" : text("observe_unavailable");
            case 1:
                return value.length > 1 && value[1] == 4 ? text("observe_manual") : text("observe_auto");
            case 2:
                // Codes from 3 upward double from ISO 100, with the shift capped at 12: 3 gives
                // 100, 5 gives 400, 9 gives 6400. Lower codes show as auto.
                return value.length > 1 && value[1] >= 3
                        ? "" + (100L << Math.min(12, value[1] - 3)) : text("observe_auto");
            case 3:
                if (value.length > 4) {
                    // The top bit of the 16-bit value marks a fraction. 0x8000 | 500 shows
                    // "1/500", and without the bit the plain number is shown.
                    int shutter = Protocol.u16(value, 2); int denominator = shutter & 32767;
                    return (shutter & 32768) != 0 ? "1/" + denominator
                            + text("ui_d9ad5055c3") : denominator + text("ui_d9ad5055c3");
                }
                return text("observe_unavailable");
            case 4:
                // Mode byte 6 means a fixed temperature in hundreds of kelvin, so 56 shows 5600K.
                return value.length > 2 && value[1] == 6
                        ? (value[2] & 255) * 100 + "K" : text("observe_auto");
            case 5:
                // Steps of a third of a stop around code 16: 10 gives -2.0 EV, 16 gives +0.0 EV,
                // 22 gives +2.0 EV.
                return value.length > 1 ? String.format(Locale.US, "%+.1f EV", ((value[1] & 255) - 16) / 3.0)
                        : text("observe_unavailable");
            default:
                // The field-of-view reply is read at byte 6. Any code without a named label shows
                // as the fallback text plus the number.
                if (value.length <= 6) return text("observe_unavailable");
                return value[6] == 0 ? text("observe_fov_0")
                        : value[6] == 1 ? text("observe_fov_1") : value[6] == 2 ? text("observe_fov_2") : value[6] == 5 ? text("observe_fov_5")
                        : text("ui_c2794e8f84") + (value[6] & 255);
        }
    }

    /**
     * Each choice turns into one apply call with a write id and payload, a read-back id and body,
     * the bytes expected in the reply, and the offset where they start. The payloads match what
     * describe decodes, so a successful write reads back as the chosen label.
     */
    void chooseParameter(int parameter, LiveBackend backend, int ticket) {
        if (parameter == 0) {
            String[] resolutions = {"1080P · 16:9", "2.7K · 16:9", "2.7K · 4:3",
                    "4K · 16:9", "4K · 4:3"};
            int[] resolutionValues = {10, 45, 95, 16, 103};
            // Two dialogs in a row: resolution first, then frame rate. For example 4K · 4:3 at 30
            // fps writes {103, 3, 0, 0, 0} and expects 103, 3 right after the status byte.
            choose(text("observe_video_format"), resolutions, resolutionIndex -> {
                String[] frameRates = {"24 fps", "25 fps", "30 fps",
                        "48 fps", "50 fps", "60 fps"};
                int[] frameRateValues = {1, 2, 3, 4, 5, 6};
                choose(text("observe_frame_rate"), frameRates, frameRateIndex -> apply(backend, 24,
                        new byte[]{(byte) resolutionValues[resolutionIndex],
                                (byte) frameRateValues[frameRateIndex], 0, 0, 0},
                        25, new byte[0],
                        new byte[]{(byte) resolutionValues[resolutionIndex],
                                (byte) frameRateValues[frameRateIndex]},
                        1, ticket));
            });
        } else if (parameter == 1) {
            choose(text("observe_exposure_mode"), new String[]{text("observe_auto"), text("observe_manual")},
                    index -> apply(backend, 30,
                            new byte[]{(byte) (index == 0 ? 1 : 4), 0},
                            31, new byte[0],
                            new byte[]{(byte) (index == 0 ? 1 : 4)}, 1, ticket));
        } else if (parameter == 2) {
            String[] isoLabels = {"100", "200", "400", "800", "1600", "3200", "6400"};
            choose(text("observe_iso"), isoLabels, index -> {
                // Index 0 (ISO 100) becomes code 3, the inverse of describe's 100 << (code − 3).
                byte value = (byte) (index + 3);
                apply(backend, 42, new byte[]{value}, 43, new byte[0],
                        new byte[]{value}, 1, ticket);
            });
        } else if (parameter == 3) {
            int[] shutterValues = {25, 30, 50, 60, 100, 120, 240, 500, 1000, 2000};
            String[] shutterLabels = new String[10];
            for (int index = 0; index < 10; index++)
                shutterLabels[index] = "1/" + shutterValues[index]
                        + text("ui_d9ad5055c3");
            choose(text("observe_shutter"), shutterLabels, index -> {
                // A 7-byte payload. The 1/x flag is set on the chosen denominator, so the
                // read-back must repeat the same two bytes after a leading 1 and before a 0.
                byte[] payload = new byte[7];
                payload[0] = 1; Protocol.put(payload, 1, 32768 | shutterValues[index], 2);
                apply(backend, 40, payload, 41, new byte[0],
                        new byte[]{1, payload[1], payload[2], 0}, 1, ticket);
            });
        } else if (parameter == 4) {
            String title = text("observe_white_balance");
            String[] whiteBalanceModes = {text("observe_auto"), "3000K", "4000K",
                    "5000K", "5600K", "6500K", "7500K"};
            int[] whiteBalanceValues = {0, 3000, 4000, 5000, 5600, 6500, 7500};
            choose(title, whiteBalanceModes, index -> {
                byte[] payload = new byte[]{(byte) (index == 0 ? 0 : 6),
                        (byte) (whiteBalanceValues[index] / 100), 0, 0, 0};
                // Auto sends mode 0 with a value of 0 and expects no bytes, so only the zero
                // status of the read-back is checked.
                apply(backend, 44, payload, 45, new byte[0], index == 0
                        ? new byte[]{} : new byte[]{6, payload[1]}, 1, ticket); });
        } else if (parameter == 5) {
            choose(text("observe_exposure_compensation"), new String[]{"-2.0 EV", "-1.0 EV",
                            "+0.0 EV", "+1.0 EV", "+2.0 EV"},
                    index -> {
                        // Index 0..4 maps to codes 10, 13, 16, 19, 22, which describe shows as
                        // -2.0 to +2.0 EV.
                        byte value = (byte) (index * 3 + 10);
                        apply(backend, 46, new byte[]{value}, 47, new byte[0],
                                new byte[]{value}, 1, ticket);
                    });
        } else { int[] modes = {0, 1, 2, 5};
            // Both the write and the read-back use id 142. The mode is checked at offset 6, the
            // same byte describe reads.
            choose(text("observe_fov"), new String[]{
                    text("observe_fov_0"), text("observe_fov_1"), text("observe_fov_2"), text("observe_fov_5")},
                    index -> apply(backend, 142,
                            new byte[]{1, 1, 9, 0, 1, (byte) modes[index]}, 142,
                            new byte[]{0, 1, 9, 0}, new byte[]{(byte) modes[index]}, 6, ticket));
        }
    }

    /**
     * A null backend sends over the Bluetooth link with a 3 s timeout; otherwise the Wi-Fi backend
     * is used. An IOException whose message starts with "request_unanswered" becomes null, which
     * callers show as "no reply". Any other failure propagates.
     */
    byte[] query(LiveBackend backend, int type, int set, int id, byte[] body)
            throws Exception {
        try {
            return backend == null
                    ? ble.request(type, set, id, body, 3000).payload
                    : backend.command(type, set, id, body);
        } catch (IOException notSupported) {
            if (notSupported.getMessage() != null && notSupported.getMessage()
                    .startsWith("request_unanswered")) return null;
            throw notSupported;
        }
    }

    /**
     * Runs on the worker. It refuses while either transport reports recording state 1, writes the
     * value, requires a zero status, waits 350 ms and reads the value back. Success reloads the
     * whole parameter list under the same ticket. Failures only reach the status line.
     */
    void apply(LiveBackend backend, int setId, byte[] setPayload, int readId,
               byte[] readPayload, byte[] expected, int prefix, int ticket) {
        log("");
        worker.execute(() -> {
            try {
                if (destroyed || ticket != generation) return;
                if ((backend != null && backend.getRecordingState() == 1)
                        || (backend == null && ble != null && ble.recordingState == 1))
                    throw new IOException(text("observe_recording_busy"));
                byte[] response = query(backend, 1, 2, setId, setPayload);
                if (response == null || response.length == 0 || response[0] != 0)
                    throw new IOException(text("observe_apply_failed")
                            + (response != null && response.length > 0
                            ? " · " + (response[0] & 255) + "" : ""));
                Thread.sleep(350); byte[] applied = query(backend, 1, 2, readId, readPayload);
                // The read-back must echo the expected bytes after the status prefix.
                boolean accepted = applied != null && applied.length >= prefix + expected.length
                        && applied[0] == 0;
                // For example the exposure mode "manual" expects {4} at prefix 1, so a reply {0,
                // 4, …} passes and {0, 1, …} fails.
                for (int index = 0; accepted && index < expected.length; index++) accepted = applied[prefix + index] == expected[index];
                if (!accepted) throw new IOException(text("observe_readback_mismatch"));
                log(""); loadParameters(backend, ticket);
            } catch (Exception exception) { log("" + exception.getMessage()); }
        });
    }

    void choose(String title, String[] items, IntConsumer action) {
        new AlertDialog.Builder(this).setTitle(title)
                .setItems(items, (dialog, which) -> action.accept(which))
                .setNegativeButton(text("ui_4d0b4688c7"), null).show();
    }

    /**
     * The live transport is moved into the new MediaBackend, and the decoder is closed under the
     * same monitor used by the surface callback. The first page replaces the cached file list.
     */
    void openAlbum(int ticket) throws Exception {
        DumlTransport retained = null;
        if (live != null) { retained = live.detachTransport(); live = null; }
        synchronized (this) { PreviewDecoder oldDecoder = decoder; decoder = null; if (oldDecoder != null) oldDecoder.close(); }
        media = new MediaBackend(this::log, getSharedPreferences("mimo", MODE_PRIVATE)
                .getString("identity", ""), retained);
        String[][] first = media.open(cameraAddress()); synchronized (files) {
            files.clear(); files.addAll(Arrays.asList(first)); }
        albumLoaded = true; renderAlbum(first, ticket);
    }
    /**
     * Rebuilds the album list on the main thread. The "more" button loads the next page on the
     * worker, appends it to the cache, and moves itself below the new rows; it is disabled once
     * there are no more pages.
     */
    void renderAlbum(String[][] photos, int ticket) {
        main.post(() -> {
            if (destroyed || ticket != generation) return;
            content.removeAllViews(); label(content, text("observe_tab_album"), 21, ink);
            label(content, text("observe_album_hint"), 12, muted);
            addRows(photos, ticket);
            if (media != null && media.hasMore()) moreButton = button(content,
                    text("observe_more"), v -> worker.execute(() -> {
                        try { String[][] next = media.next(); synchronized (files) {
                            files.addAll(Arrays.asList(next)); }
                            main.post(() -> { if (!destroyed && ticket == generation) {
                                content.removeView(moreButton); addRows(next, ticket);
                                content.addView(moreButton); moreButton.setEnabled(media.hasMore()); }});
                        } catch (Exception exception) { log("" + exception.getMessage()); }
                    }));
            // The empty notice is added after the rows and the button, so it appears only for an
            // album with no entries.
            if (photos.length == 0) label(content, text("observe_album_empty"), 14, ink);
        });
    }

    /**
     * Each row's thumbnail is fetched on the image pool with a 2,000,000-byte cap. It is applied
     * only if the screen is alive and the ticket is unchanged.
     */
    void addRows(String[][] photos, int ticket) {
        for (String[] item : photos) {
            LinearLayout row = row(); row.setPadding(dp(12), dp(12), dp(12), dp(12));
            row.setBackground(shape(card));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(104));
            p.topMargin = dp(8); content.addView(row, p);
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(preview, new LinearLayout.LayoutParams(dp(100), dp(70)));
            LinearLayout details = col();
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, -2, 1);
            detailsParams.leftMargin = dp(12); row.addView(details, detailsParams);
            TextView title = label(details, item[0] + "", 13, ink); title.setMaxLines(2);
            label(details, item[4].equals("true") ? text("observe_video") + item[5] + text("ui_d9ad5055c3") : text("observe_photo"), 11, muted);
            label(details, item[7], 10, muted); row.setOnClickListener(v -> preview(item));
            images.execute(() -> {
                try {
                    Bitmap value = fetchImage(item[2], Integer.parseInt(item[3]), 2_000_000);
                    main.post(() -> { if (!destroyed && ticket == generation && value != null)
                        preview.setImageBitmap(value); });
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * The Wi-Fi address comes from the "camera" preferences, with a built-in fallback. It is read
     * on each call, so a change takes effect on the next request.
     */
    String cameraAddress() {
        return getSharedPreferences("camera", MODE_PRIVATE).getString("wifi_address", "192.168.2.1");
    }

    String url(String remote, int port) {
        if (remote == null || remote.contains("..")
                || (!remote.startsWith("/") && !remote.startsWith("exif:")))
            throw new IllegalArgumentException(text("observe_invalid_path"));
        return "http://" + cameraAddress() + "/" + port + "" + Uri.encode(remote, "/");
    }

    Bitmap fetchImage(String remote, int port, int limit) throws Exception {
        // Opening the connection through the camera Network sends the request over that Wi-Fi even
        // if the process binding changes.
        HttpURLConnection connection = (HttpURLConnection) cameraNetwork
                .openConnection(new URL(url(remote, port)));
        connection.setConnectTimeout(4000); connection.setReadTimeout(6000);
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Reading stops at the limit; what arrived so far is still decoded.
            byte[] buffer = new byte[8192]; for (int count;
                                                 (count = in.read(buffer)) >= 0 && out.size()
                    + count <= limit;) out.write(buffer, 0, count);
            byte[] bytes = out.toByteArray();
            Bitmap value = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (value != null) return value;
            // Skip any leading header by retrying from each JPEG start marker.
            for (int index = 0; index + 2 < bytes.length; index++)
                if ((bytes[index] & 255) == 255 && (bytes[index + 1] & 255) == 216) {
                    value = BitmapFactory.decodeByteArray(bytes, index, bytes.length - index);
                    if (value != null) return value;
                }
            return null;
        } finally { connection.disconnect(); }
    }

    /**
     * Videos play in a dialog. The alternative path in item[8] is tried first, and item[1] is used
     * if it is empty; the first error switches once to the original file. Photos are fetched with
     * a 12,000,000-byte cap and shown only if the dialog is still open.
     */
    void preview(String[] item) {
        if (item[4].equals("true")) {
            FrameLayout overlay = new FrameLayout(this); VideoView video = new VideoView(this);
            activeVideo = video; videoRendered = false;
            video.setOnInfoListener((player, what, value) -> { if (what
                    == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) videoRendered = true; return false; });
            overlay.addView(video, new FrameLayout.LayoutParams(-1, dp(260)));
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(text("observe_video"))
                    .setView(overlay).setPositiveButton(text("action_close"), null).create();
            previewDialog = dialog;
            // Dismissing the dialog stops playback and clears the references that onDestroy would
            // otherwise stop.
            dialog.setOnDismissListener(value -> { video.stopPlayback();
                activeVideo = null; previewDialog = null; });
            dialog.show(); MediaController controller = new MediaController(this);
            controller.setAnchorView(video); video.setMediaController(controller);
            String path = item[8].isEmpty() ? item[1].replaceFirst("", "") : item[8];
            // On the first playback error fall back to the original file once.
            boolean[] retried = {false}; video.setOnErrorListener((player, what, value) -> {
                if (!retried[0]) { retried[0] = true; video.setVideoURI(Uri.parse(url(item[1],
                        Integer.parseInt(item[3])))); video.start(); }
                else toast(text("observe_video_failed")); return true; });
            video.setVideoURI(Uri.parse(url(path, Integer.parseInt(item[3]))));
            video.start(); return;
        }
        ImageView view = new ImageView(this); view.setAdjustViewBounds(true);
        view.setMinimumHeight(dp(180));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(text("observe_photo"))
                .setView(view).setPositiveButton(text("action_close"), null).create();
        dialog.show(); images.execute(() -> {
            try { Bitmap value = fetchImage(item[1], Integer.parseInt(item[3]), 12_000_000);
                main.post(() -> { if (dialog.isShowing() && value != null)
                    view.setImageBitmap(value); }); }
            catch (Exception exception) { main.post(() -> toast(text("observe_photo_failed")));}
        });
    }

    /**
     * Each field is set to null before its object is closed, so other threads reading it see null
     * rather than a closing object.
     */
    void closeView() {
        LiveBackend oldLive = live; live = null; if (oldLive != null) oldLive.close();
        PreviewDecoder oldDecoder = decoder; decoder = null; if (oldDecoder != null)
            oldDecoder.close();
        MediaBackend oldMedia = media; media = null; if (oldMedia != null) oldMedia.close();
    }

    /**
     * Setting destroyed and bumping generation invalidates every queued task and posted runnable.
     * Removing main callbacks ends the status and stats loops. The network callback and the
     * process binding are released right away.
     */
    @Override protected void onDestroy() {
        destroyed = true; generation++;
        if (viewport != null) viewport.dispose();
        if (previewDialog != null) previewDialog.dismiss();
        if (activeVideo != null) activeVideo.stopPlayback();
        main.removeCallbacksAndMessages(null);
        if (networkCallback != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) {}
        }
        connectivity.bindProcessToNetwork(null);
        CameraService camera = service;
        // Teardown is queued behind any running worker task. After 700 ms, and only if this lease
        // is still current, the auxiliary flags are cleared and the service reconnects its
        // Bluetooth when it is idle. shutdown lets this final task run, while the image pool is
        // interrupted.
        worker.execute(() -> {
            closeView(); if (ble != null) ble.close();
            if (camera != null) camera.h.postDelayed(() -> {
                if (camera.alive && camera.auxiliaryGeneration == auxiliaryLease) {
                    camera.auxiliaryActive = false; camera.auxiliaryWifi = false;
                    if (!camera.ready && !camera.running
                            && !camera.captureBusy()
                            && camera.lastAddress != null)
                        camera.connect(camera.lastAddress);
                }
            }, 700L);
        });
        worker.shutdown(); images.shutdownNow(); if (bound) unbindService(binding);
        super.onDestroy();
    }

    /**
     * Uses the same resolution codes as the format chooser. Any other code shows as the fallback
     * text plus the number.
     */
    String resolution(int value) {
        return switch (value) {
            case 10 -> "1080P · 16:9";
            case 16 -> "4K · 16:9";
            case 45 -> "2.7K · 16:9";
            case 95 -> "2.7K · 4:3";
            case 103 -> "4K · 4:3";
            default -> text("ui_c2794e8f84") + value;
        };
    }
    /**
     * Codes 0–8 index the table (3 gives 30, 7 gives 120), and 10 gives 100. Any other code is
     * returned unchanged.
     */
    int fps(int code) {
        int[] table = {0, 24, 25, 30, 48, 50, 60, 120, 240};
        return code >= 0 && code < 9 ? table[code] : code == 10 ? 100 : code;
    }
    String text(String key) { return I18n.text(this, key); }
    int color(String value) { return Color.parseColor(value); }
    /**
     * Converts dp to pixels and rounds. At density 2.75, 20 dp gives 55 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout col() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL);
        return value; }
    LinearLayout row() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.HORIZONTAL);
        return value; }
    /**
     * Card and accent colours map to Visual's section and action drawables. The soft colour
     * becomes transparent, and any other colour becomes a plain fill.
     */
    GradientDrawable shape(int color) {
        if (color == card) return visual.section();
        if (color == visual.accent) return visual.action(0);
        GradientDrawable out = new GradientDrawable();
        out.setColor(color == soft ? Color.TRANSPARENT : color);
        return out;
    }
    /**
     * Labels of size 20 or more use the medium font. Each label gets a 10 dp bottom margin.
     */
    TextView label(LinearLayout parent, String text, int size, int color) {
        TextView value = new TextView(this);
        value.setText(text); value.setTextSize(size); value.setTextColor(color);
        value.setIncludeFontPadding(false); value.setLineSpacing(dp(3), 1);
        value.setTypeface(Typeface.create(size >= 20
                ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.bottomMargin = dp(10); parent.addView(value, p); return value;
    }
    /**
     * Full width and 50 dp tall by default. Callers such as the tab row and monitorButton replace
     * these layout params after creation.
     */
    Button button(LinearLayout parent, String text, View.OnClickListener listener) {
        Button value = new Button(this); value.setText(text); value.setTextColor(ink);
        value.setTextSize(13); value.setAllCaps(false);
        value.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22888888), visual.control(false), null));
        value.setIncludeFontPadding(false); value.setPadding(dp(14), 0, dp(14), 0);
        value.setMinWidth(0); value.setMinimumWidth(0); value.setMinHeight(0);
        value.setMinimumHeight(0); value.setStateListAnimator(null);
        value.setOnClickListener(listener);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(50));
        p.setMargins(0, dp(4), 0, dp(8)); parent.addView(value, p); return value;
    }
    void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
}
