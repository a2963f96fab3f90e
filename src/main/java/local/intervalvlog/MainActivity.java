/*
 * Builds and refreshes the whole screen of an interval-recording controller that talks to a bound
 * CameraService. build() discards and recreates the view tree for the current page, and first
 * nulls every widget field so that render() can tell which page's widgets exist. render() copies
 * the service's public fields into those widgets and runs every 500 ms while the activity is
 * started. User actions reach the service only as intents sent through startForegroundService
 * after a permission check. Form values survive rebuilds through the draft preferences.
 */
package local.intervalvlog;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Widget fields are valid only for the page last built, so every reader checks them for null
 * before use.
 */
public class MainActivity extends Activity {
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop, so every read of its
     * fields is guarded by a null check.
     */
    CameraService service;
    /**
     * Holds the result of bindService from onStart; onStop unbinds only when it is true, so a
     * connection that never bound is not unbound.
     */
    boolean bound;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Selects the page build() constructs: 0 shooting, 1 camera tools, 2 history, and any other
     * value settings. It is kept across recreation through the saved instance state.
     */
    int page;
    LinearLayout body;
    /**
     * Colours are copied from the Visual palette on each build; shape() compares fills against
     * card, accent and soft by value, so these must hold the current palette.
     */
    int ink, muted, line, card, soft, accent, bg;
    boolean dark;
    /**
     * build() never resets this, so the open or closed state of the connection actions survives
     * page, theme and language rebuilds.
     */
    boolean connectionExpanded = true;
    LinearLayout cameraConnectionActions;
    TextView connectionLabel, cameraTitle, cameraDetail, completed, next, battery, feedback;
    TextView cameraParams, logText, preview;
    /**
     * Holds the five value cells of the camera tools page in label order; cameraParams aliases
     * index 0 and serves as the page-1 marker in render.
     */
    TextView[] cameraValues;
    EditText interval, clip, total;
    Button singleCapture, connectionToggle;
    Button reconnectButton;
    Button trial;
    Button primary;
    Button scanButton;
    /**
     * Order matters: index 0 requests mode 1 and index 1 requests mode 5, and render uses the same
     * mapping when marking the active button.
     */
    final ArrayList<Button> cameraControls = new ArrayList<>();
    /**
     * Each button's tag is an array of label, interval, clip and total, which
     * updatePresetSelection compares against the fields.
     */
    final ArrayList<Button> presetButtons = new ArrayList<>();
    /**
     * Holds the preset buttons and number fields, which render enables or disables together.
     */
    final ArrayList<View> editable = new ArrayList<>();
    final Map<String, Button> languageButtons = new HashMap<>();
    /**
     * These caches of the last rendered camera list and log text let render rebuild views only on
     * change. build resets deviceSignature to empty and lastLog to null so the first render after
     * a rebuild fills the new widgets.
     */
    String deviceSignature = "", lastLog = "";
    LinearLayout cameras;
    Visual visual;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A fresh launch opens the shooting page, and a recreated activity returns to the saved
        // page.
        page = saved == null ? 0 : saved.getInt("page");
        build();
        // Asking at startup lets a later tap on a camera action proceed without a prompt; the
        // returned flag is ignored here.
        permissions();
    }

    /**
     * Binding callbacks that hand the local service object to the activity and repaint at once
     * instead of waiting for the next poll.
     */
    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((CameraService.LocalBinder) binder).get();
            if (getIntent().getBooleanExtra("diagnostic_scan", false)) {
                // The extra is removed before sending, so a later rebind does not trigger a second
                // scan from the same launch intent.
                getIntent().removeExtra("diagnostic_scan");
                send("SCAN", null);
            }
            render();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            render();
        }
    };

    /**
     * The service is polled rather than observed: each run repaints and reschedules itself 500 ms
     * later. onStart posts it and onStop removes it, so it runs only while the activity is
     * visible.
     */
    final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            render();
            handler.postDelayed(this, 500);
        }
    };

    boolean isDark() {
        String choice = getSharedPreferences("ui", MODE_PRIVATE).getString("theme", "dark");
        // The theme preference is dark when unset. Because && binds tighter than ||, the result is
        // true for an explicit dark choice, or for system when the night bits of the configuration
        // are set. The light choice never matches.
        return choice.equals("dark") || choice.equals("system")
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Recreates the entire content view and is called from onCreate and on every page, theme or
     * language change. Widgets from the previous tree are dropped by nulling their fields, and the
     * final render fills the new ones.
     */
    void build() {
        dark = isDark();
        // The theme and palette are applied before any view is created, so every new widget picks
        // up the chosen colours.
        setTheme(Visual.theme(this, dark));
        visual = new Visual(dark);
        bg = visual.bg;
        card = visual.surface;
        ink = visual.ink;
        muted = visual.muted;
        line = visual.line;
        accent = visual.accent;
        soft = visual.soft;
        // Without clearing, these lists would keep buttons from the discarded tree, and render
        // would keep updating detached views.
        editable.clear(); languageButtons.clear(); cameraControls.clear(); presetButtons.clear();
        singleCapture = null; cameraParams = null; total = null;
        clip = null; interval = null; preview = null; logText = null; battery = null; next = null;
        completed = null; feedback = null; cameraDetail = null; cameraTitle = null; connectionLabel = null;
        reconnectButton = null;
        scanButton = null;
        trial = null; primary = null; cameras = null; deviceSignature = ""; lastLog = null;
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(bg);
        // In light mode the flags ask for dark bar icons; in dark mode passing 0 clears them.
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0 :
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout root = col();
        root.setBackground(visual.background());
        setContentView(root);
        // The status bar is transparent, so the root pads itself by the system bar insets to keep
        // the header and navigation clear of the bars.
        root.setOnApplyWindowInsetsListener((ignored, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            root.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });

        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(20), dp(12), dp(24), dp(12));
        // Layout params use -1 for match_parent and -2 for wrap_content throughout this class.
        root.addView(top, new LinearLayout.LayoutParams(-1, dp(68)));
        Mark mark = new Mark(this);
        mark.setContentDescription(localize("ui_e637c9bb3b"));
        top.addView(mark, new LinearLayout.LayoutParams(dp(30), dp(30)));
        LinearLayout identity = col();
        // Zero width with weight 1 lets the identity column take all spare room, which pushes the
        // connection label to the right edge.
        LinearLayout.LayoutParams identityLayout = new LinearLayout.LayoutParams(0, -2, 1);
        identityLayout.leftMargin = dp(12);
        top.addView(identity, identityLayout);
        text(identity, localize("ui_e762e407ab"), 21, ink, false).setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        connectionLabel = text(top, localize("ui_f2f3e9803c"), 11, muted, true);
        connectionLabel.setPadding(dp(12), dp(7), dp(12), dp(7));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Zero height with weight 1 gives the scroll view whatever height remains between the
        // header and the bottom bars.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = col();
        body.setPadding(dp(20), dp(10), dp(20), dp(20));
        body.setClipChildren(false);
        scroll.addView(body);

        if (page == 0) shooting();
        else if (page == 1) cameraTools();
        else if (page == 2) history();
        else settings();

        // shooting() creates the primary button inside the scrolling body. Here it is detached and
        // re-added to a fixed bar above the navigation, so it stays visible while the form
        // scrolls. Removing it first is required because a view can have only one parent.
        if (page == 0) {
            LinearLayout recordBar = col(); recordBar.setPadding(dp(20), dp(4), dp(20), dp(4));
            recordBar.setBackgroundColor(Color.TRANSPARENT);
            ((LinearLayout) primary.getParent()).removeView(primary);
            recordBar.addView(primary, new LinearLayout.LayoutParams(-1, dp(52)));
            root.addView(recordBar);
        }
        LinearLayout nav = row();
        nav.setPadding(dp(6), dp(5), dp(6), dp(5));
        nav.setBackgroundColor(bg);
        LinearLayout.LayoutParams navLayout = new LinearLayout.LayoutParams(-1, dp(68));
        navLayout.setMargins(dp(16), dp(8), dp(16), dp(6));
        root.addView(nav, navLayout);
        String[] names = new String[]{localize("ui_591dd2483f"), localize("ui_6042a0b155"), localize("ui_9058a1c2c5"), localize("ui_7debf9cb03")};
        String[] icons = new String[]{"◉", "▣", "≡", "☷"};
        // Builds four tabs whose index equals the page number they open; the selected tab gets the
        // accent rule background and ink colour.
        for (int i = 0; i < 4; i++) {
            LinearLayout item = col();
            item.setGravity(Gravity.CENTER);
            item.addView(new Visual.Glyph(this, i, page == i ? ink : muted), new LinearLayout.LayoutParams(dp(23), dp(23)));
            gap(item, 5);
            text(item, names[i], 11, page == i ? ink : muted, page == i).setGravity(Gravity.CENTER);
            item.setBackground(ripple(page == i ? visual.rule(accent) : new ColorDrawable(Color.TRANSPARENT)));
            item.setSelected(page == i);
            item.setStateDescription(page == i ? localize("ui_b2e2340397") : localize("ui_65fc81e161") + names[i]);
            item.setContentDescription(names[i]);
            item.setFocusable(true);
            // The loop index is copied into a local because the lambda needs an effectively final
            // value.
            int target = i;
            item.setOnClickListener(view -> {
                // build replaces the EditTexts, so typed but unstarted values are saved as a draft
                // first and reloaded by shooting().
                saveDraft();
                page = target;
                build();
            });
            LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(0, -1, 1);
            itemLayout.setMargins(dp(4), 0, dp(4), 0);
            nav.addView(item, itemLayout);
        }
        render();
    }

    /**
     * Adds a page title and an optional description to body; an empty description adds only the
     * trailing gap.
     */
    void heading(String eyebrow, String title, String description) {
        text(body, title, 28, ink, false).setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (!description.isEmpty()) { gap(body, 8); text(body, description, 12, muted, false); }
        gap(body, 24);
    }

    /**
     * Builds page 0: a status card with the device identity, connection actions, camera list and
     * three metrics, followed by the presets, the three-number form, a computed preview and the
     * record controls.
     */
    void shooting() {
        LinearLayout status = col(); status.setPadding(0, 0, 0, dp(16));
        status.setBackground(visual.section());
        body.addView(status);

        LinearLayout device = row();
        device.setGravity(Gravity.CENTER_VERTICAL);
        status.addView(device);
        CameraDrawing drawing = new CameraDrawing(this);
        drawing.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams drawingLayout = new LinearLayout.LayoutParams(dp(92), dp(84));
        drawingLayout.rightMargin = dp(12);
        device.addView(drawing, drawingLayout);
        LinearLayout identity = col();
        device.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
        cameraTitle = text(identity, "Osmo Action 4", 17, ink, true);
        cameraTitle.setMaxLines(2);
        gap(identity, 7);
        cameraDetail = text(identity, localize("ui_5496f3e83b"), 12, muted, false);
        // Flips connectionExpanded and re-renders, and render then shows or hides the action row.
        // When system animations are on, a 180 ms auto transition animates the status card's
        // layout change.
        connectionToggle = button(device, localize("ui_1951d50940"), false, view -> {
            connectionExpanded = !connectionExpanded;
            if (ValueAnimator.areAnimatorsEnabled())
                TransitionManager.beginDelayedTransition(status,
                        new AutoTransition().setDuration(180));
            render();
        });
        connectionToggle.setTextSize(11);
        connectionToggle.setLayoutParams(new LinearLayout.LayoutParams(dp(92), dp(48)));
        gap(status, 12);
        LinearLayout connectionRow = row();
        cameraConnectionActions = connectionRow;
        status.addView(connectionRow);
        // Sends SCAN; render switches this label while the service reports it is scanning and
        // disables the button during recording or waking.
        scanButton = button(connectionRow, localize("ui_d7cc21f96a"), true, view -> send("SCAN", null));
        scanButton.setLayoutParams(new LinearLayout.LayoutParams(0, dp(48), 1));
        scanButton.setTextColor(accent);
        scanButton.setBackground(ripple(visual.control(false)));
        // Reconnects to the service's last address and does nothing when there is none; render
        // shows this button only when such an address exists and the service is not ready.
        reconnectButton = button(connectionRow, localize("ui_df53c9ec7d"), false, view -> {
            if (service != null && service.lastAddress != null) send("CONNECT", service.lastAddress);
        });
        LinearLayout.LayoutParams reconnectLayout = new LinearLayout.LayoutParams(0, dp(48), 1);
        reconnectLayout.leftMargin = dp(8); reconnectButton.setLayoutParams(reconnectLayout);
        reconnectButton.setTextSize(12); reconnectButton.setTextColor(accent);
        reconnectButton.setBackground(ripple(visual.control(false)));
        // render fills this container with one button per discovered device.
        cameras = col();
        status.addView(cameras);

        LinearLayout stats = row();
        stats.setPadding(0, dp(15), 0, dp(12));
        status.addView(stats);
        completed = metric(stats, localize("ui_e99b48a29b"), localize("ui_b075531b4f"));
        next = metric(stats, localize("ui_648d460988"), "—");
        battery = metric(stats, localize("ui_482b90c5c5"), "—");
        // The feedback line stays hidden until render has a service status worth showing.
        feedback = text(status, localize("ui_f4dca96f67"), 10, muted, false);
        feedback.setMaxLines(2);
        feedback.setVisibility(View.GONE);

        gap(body, 19);
        section(body, localize("ui_d8c7353b4b"), localize("ui_366d27abde"));
        gap(body, 12);
        LinearLayout presets = row();
        body.addView(presets);
        // Each preset passes interval seconds, clip seconds and total minutes, in the same order
        // as the three form fields below.
        preset(presets, localize("ui_8752d081d4"), 300, 10, 120);
        preset(presets, localize("ui_d229a71fa5"), 180, 10, 120);
        preset(presets, localize("ui_d82b4003c2"), 30, 5, 3);

        gap(body, 13);
        LinearLayout form = row();
        form.setPadding(0, dp(8), 0, dp(8));
        form.setBackground(shape(card, 12, line));
        body.addView(form);
        // Each field takes its draft value first, then the last started task's value, and finally
        // the fixed defaults of 300, 10 and 120.
        SharedPreferences current = getSharedPreferences("task", MODE_PRIVATE);
        SharedPreferences drafts = getSharedPreferences("draft", MODE_PRIVATE);
        interval = field(form, localize("ui_940c88657e"), "", drafts.getString("interval", current.getLong("interval", 300) + ""), localize("ui_eb6aaba1a1"));
        clip = field(form, localize("ui_70a1195f49"), "", drafts.getString("clip", current.getLong("clip", 10) + ""), localize("ui_eb6aaba1a1"));
        total = field(form, localize("ui_29d0552d2e"), "", drafts.getString("total", current.getLong("total", 120) + ""), localize("ui_0d7416e2e2"));
        gap(body, 11);
        preview = text(body, "", 12, muted, false);

        gap(body, 18);
        // Order matters. A running session is ended, and a busy or pending recording is stopped.
        // Otherwise permissions are checked, and only a fresh service gets a new run; any other
        // state shows a toast.
        primary = button(body, localize("ui_d3d1d6a8ef"), true, view -> {
            if (service != null && service.running) send("END", null);
            else if (service != null && (service.owned || service.pendingStart || service.pendingStop)) send("STOP", null);
            else if (!permissions()) return;
            else if (service != null && service.fresh()) {
                saveDraft(); hideKeyboard();
                try {
                    // RUN carries the three parsed numbers as extras. Empty or non-numeric text
                    // makes Long.parseLong throw, which shows a toast instead of starting.
                    startForegroundService(intent("RUN")
                            .putExtra("interval", Long.parseLong(interval.getText().toString()))
                            .putExtra("clip", Long.parseLong(clip.getText().toString()))
                            .putExtra("total", Long.parseLong(total.getText().toString())));
                } catch (NumberFormatException exception) {
                    toast(localize("ui_568c9aaf9b"));
                }
            } else toast(localize("ui_1194e310a8"));
        });
        LinearLayout record = row();
        body.addView(record);
        // The trial button sends REC; render enables it only when the service is fresh and nothing
        // is running or pending.
        trial = smallButton(record, localize("ui_28d7984f03"), view -> send("REC", null));
        smallButton(record, localize("ui_38baee1e5f"), view -> send("STOP", null));
        gap(body, 10);
        text(body, localize("ui_60e2b7fa8e"), 10, muted, false);
    }

    /**
     * Returns the large value view so render can overwrite it; the label stays fixed.
     */
    TextView metric(LinearLayout parent, String label, String value) {
        LinearLayout item = col();
        parent.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        text(item, label, 10, muted, false);
        gap(item, 5);
        TextView number = text(item, value, 22, ink, false);
        number.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        return number;
    }

    /**
     * Each preset button is tagged with its values and registered both for check marking and for
     * locking during recording. A click fills the fields, saves the draft and re-renders, so the
     * preview and check mark update at once.
     */
    void preset(LinearLayout parent, String label, int seconds, int clipSeconds, int minutes) {
        Button item = smallButton(parent, label, view -> {
            // Guards against a click arriving after build has cleared the form fields.
            if (interval != null) {
                interval.setText(seconds + ""); clip.setText(clipSeconds + ""); total.setText(minutes + "");
                saveDraft(); render(); toast(localize("ui_196152db3f") + label + localize("ui_c91e89dbb6"));
            }
        });
        item.setTextSize(11);
        item.setTag(new Object[]{label, seconds, clipSeconds, minutes});
        presetButtons.add(item);
        editable.add(item);
    }

    /**
     * Creates a number-only, single-line input that selects all text on focus, so a tap replaces
     * the value. It is added to editable so render can lock it while recording.
     */
    EditText field(LinearLayout parent, String label, String hint, String value, String unit) {
        LinearLayout item = col();
        item.setPadding(0, dp(10), dp(10), dp(6));
        parent.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        text(item, label + "  ✎", 11, muted, false);
        gap(item, 7);
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        row.setBaselineAligned(true);
        item.addView(row);
        EditText input = new EditText(this);
        input.setText(value);
        input.setTextSize(36);
        input.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        input.setHighlightColor(soft); input.setTextColor(ink); input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(); input.setSelectAllOnFocus(true); input.setGravity(Gravity.TOP | Gravity.START);
        input.setIncludeFontPadding(false); input.setPadding(0, 0, 0, 0);
        input.setBackground(visual.field());
        input.setContentDescription(label + localize("ui_01fa0a079f") + unit);
        row.addView(input, new LinearLayout.LayoutParams(0, dp(48), 1));
        text(row, unit, 10, muted, false);
        editable.add(input);
        return input;
    }

    /**
     * Builds page 1: two mode buttons, a single-capture button, a five-row read-only parameter
     * table and a diagnostic launcher.
     */
    void cameraTools() {
        heading("", localize("ui_6042a0b155"), "");
        LinearLayout modePanel = panel(localize("ui_f99af7021f"), "");
        LinearLayout modes = row();
        modePanel.addView(modes);
        cameraControls.add(smallButton(modes, localize("ui_d2110673f0"), view -> changeMode(1)));
        cameraControls.add(smallButton(modes, localize("ui_3da4b3651a"), view -> changeMode(5)));
        // The action is chosen at click time. It is STOP while the service owns a recording, PHOTO
        // when the mode is 5, and otherwise MANUAL_REC. render keeps the label in step using the
        // same conditions.
        singleCapture = button(modePanel, localize("ui_33d671ee31"), true, view ->
                send(service != null && service.owned ? "STOP" : (service != null && service.mode == 5) ? "PHOTO" : "MANUAL_REC", null));

        gap(body, 20);
        LinearLayout panel = panel(localize("ui_ae25f8e912"), "");
        cameraValues = new TextView[5];
        String[] labels = new String[]{
                localize("ui_ed0eea8f20"), localize("ui_53af00e12c"),
                localize("ui_42e0d33cb1"), localize("ui_7f0db2de85"),
                localize("ui_66489936fd")
        };
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) divider(panel);
            LinearLayout item = row();
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(0, dp(13), 0, dp(13));
            panel.addView(item);
            text(item, labels[i], 12, muted, false).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            cameraValues[i] = text(item, "—", 13, ink, true);
            cameraValues[i].setGravity(Gravity.END);
        }
        // render treats a non-null cameraParams as proof that the page-1 widgets exist.
        cameraParams = cameraValues[0];

        gap(body, 20);
        LinearLayout diagnostic = panel(localize("ui_201055c822"), localize("ui_7d595ab751"));
        // The diagnostic activity opens only when the service reports it can configure the camera;
        // otherwise a toast is shown.
        button(diagnostic, localize("ui_72b838ba71"), false, view -> {
            if (service != null && service.canConfigure())
                startActivity(new Intent(this, ObserveActivity.class));
            else toast(localize("ui_c0d8f1d162"));
        });
    }

    /**
     * Sends MODE with the requested mode number. Without permissions nothing is sent, because
     * permissions() requests them and returns false.
     */
    void changeMode(int mode) {
        if (permissions()) startForegroundService(intent("MODE").putExtra("mode", mode));
    }

    /**
     * Maps resolution codes to labels. Negative codes show a dash, and unlisted non-negative codes
     * show a localized prefix followed by the raw number, so 200 appears as that prefix plus 200.
     */
    String resolutionName(int code) {
        switch (code) {
            case 4: return localize("ui_fcd32aa9ab");
            case 3: return localize("ui_7a5a291168");
            case 16: return "4K · 16:9";
            case 67: return "2.7K · 9:16";
            case 109: return "4K · 9:16";
            case 103: return "4K · 4:3";
            case 45: return "2.7K · 16:9";
            case 95: return "2.7K · 4:3";
            case 10: return "1080P · 16:9";
            case 66: return "1080P · 9:16";
            default: return code < 0 ? "—" : localize("ui_c2794e8f84") + code;
        }
    }

    /**
     * Uses the same fallback as resolutionName. The codes are not in rate order: 10 maps above 6
     * and below 7.
     */
    String fpsName(int code) {
        switch (code) {
            case 1: return "24 fps";
            case 2: return "25 fps";
            case 3: return "30 fps";
            case 4: return "48 fps";
            case 5: return "50 fps";
            case 6: return "60 fps";
            case 10: return "100 fps";
            case 7: return "120 fps";
            case 8: return "240 fps";
            default: return code < 0 ? "—" : localize("ui_c2794e8f84") + code;
        }
    }

    /**
     * Indexes a five-entry array, so codes outside 0 to 4, including negatives, show a dash.
     */
    String eisName(int code) {
        String[] names = new String[]{localize("ui_6c14bd7f6f"), "RockSteady", "HorizonSteady", "RockSteady+", "HorizonBalancing"};
        return code >= 0 && code < names.length ? names[code] : "—";
    }

    /**
     * Builds page 2. The log view starts with a placeholder, which the first render replaces
     * because build reset lastLog.
     */
    void history() {
        heading("", localize("ui_87d46714ea"), "");
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(head);
        text(head, localize("ui_8a95b9e9ff"), 15, ink, true).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        Button copy = button(head, localize("ui_4edd1d0087"), false, view -> {
            // Copies the live service log when bound and the saved history preference otherwise.
            // The text passes through I18n.message, as the on-screen text does.
            String text = service == null ? getSharedPreferences("history", MODE_PRIVATE).getString("events", "") : service.logs.toString();
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(localize("ui_75ed864e2e"), I18n.message(this, text))); toast(localize("ui_ccbc052cd9"));
        });
        copy.setTextSize(12); copy.setLayoutParams(new LinearLayout.LayoutParams(dp(68), dp(48)));
        gap(body, 12);
        LinearLayout panel = col();
        panel.setPadding(0, dp(16), 0, dp(16));
        panel.setBackground(shape(card, 12, line));
        body.addView(panel);
        logText = text(panel, localize("ui_4f9ba23510"), 12, ink, false);
        logText.setTypeface(Typeface.MONOSPACE); logText.setLineSpacing(dp(5), 1); logText.setTextIsSelectable(true);
        gap(body, 12);
        // Clearing needs confirmation and then empties both the live log and the saved history.
        // lastLog becomes empty to match, so render leaves alone the placeholder set here.
        button(body, localize("ui_471a44a6ca"), false, view -> {
            new AlertDialog.Builder(this).setTitle(localize("ui_f90434e74e")).setMessage(localize("ui_798dc662a9"))
                    .setNegativeButton(localize("ui_4d0b4688c7"), null)
                    .setPositiveButton(localize("ui_84fcd70d42"), (ignored, which) -> {
                        if (service != null) service.logs.setLength(0);
                        getSharedPreferences("history", MODE_PRIVATE).edit().remove("events").apply();
                        lastLog = "";
                        if (logText != null) logText.setText(localize("ui_920daa51ce"));
                    }).show();
        });
    }

    /**
     * Builds the settings page: language and theme choices, battery exemption, disconnect, hidden
     * advanced actions and about information.
     */
    void settings() {
        heading("", localize("ui_7debf9cb03"), "");
        section(body, localize("language_title"), "");
        gap(body, 12);
        LinearLayout languageRow = row();
        body.addView(languageRow);
        String language = I18n.language(this);
        String[] values = new String[]{"system", "zh", "en"};
        String[] names = new String[]{localize("language_system"), "中文", "English"};
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            // Saves the draft, then stores the choice through I18n. The page is rebuilt here only
            // when the language in use already equals the effective choice, with system resolved
            // to the device language.
            Button item = smallButton(languageRow, names[i], view -> {
                saveDraft();
                String before = getResources().getConfiguration().getLocales().get(0).getLanguage();
                String chosenLanguage = value.equals("system") ? Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage() : value;
                I18n.language(this, value);
                if (before.equals(chosenLanguage)) build();
            });
            // Marks the current language with a check and the selected background.
            languageButtons.put(value, item);
            if (language.equals(value)) {
                item.setText("✓ " + names[i]); item.setSelected(true); item.setBackground(ripple(visual.control(true)));
            }
        }

        gap(body, 24);
        section(body, localize("ui_09b58aa342"), ""); gap(body, 12);
        LinearLayout themeRow = row(); body.addView(themeRow);
        String theme = getSharedPreferences("ui", MODE_PRIVATE).getString("theme", "dark");
        String[] themeValues = new String[]{"system", "light", "dark"};
        String[] themeNames = new String[]{localize("ui_f4bbd91f79"), localize("ui_80ec9e2b1b"), localize("ui_30b2c979ac")};
        for (int i = 0; i < 3; i++) {
            String value = themeValues[i];
            // Persists the theme and rebuilds at once; build rereads it through isDark and
            // restyles the window bars.
            Button item = smallButton(themeRow, themeNames[i], view -> {
                saveDraft();
                getSharedPreferences("ui", MODE_PRIVATE).edit().putString("theme", value).apply();
                build();
            });
            if (theme.equals(value)) {
                item.setBackground(ripple(visual.control(true)));
                item.setText("✓ " + themeNames[i]); item.setSelected(true); item.setTextColor(ink);
            }
        }

        gap(body, 23);
        LinearLayout power = panel(localize("ui_d8478a3802"), localize("ui_7ab3f767b2"));
        // If the app is already exempt, this opens the general battery optimization list;
        // otherwise it opens the exemption request for this package.
        button(power, localize("ui_ea632291b2"), false, view -> startActivity(((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())
                ? new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                : new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))));

        gap(body, 15);
        button(panel(localize("ui_01f2c16cda"), localize("ui_1751c10301")), localize("ui_a88c9a64e7"), false,
                view -> send("DISCONNECT", null));

        gap(body, 15);
        LinearLayout advanced = panel(localize("ui_4ae2c4c7e7"), localize("ui_57a73ad600"));
        TextView toggle = text(advanced, localize("ui_971d466646"), 13, accent, true);
        toggle.setPadding(0, dp(14), 0, dp(14));
        toggle.setMinHeight(dp(48));
        LinearLayout content = col();
        content.setVisibility(View.GONE);
        advanced.addView(content);
        button(content, localize("ui_f01deee5ce"), false, view -> send("WAKE", null));
        button(content, localize("ui_2bf0dfd6ad"), false, view -> new AlertDialog.Builder(this).setTitle(localize("ui_eca8c1770e"))
                .setMessage(localize("ui_7c50c1e1ad")).setNegativeButton(localize("ui_4d0b4688c7"), null)
                .setPositiveButton(localize("ui_e0a5a2239a"), (dialog, which) -> send("SLEEP", null)).show());
        // The advanced content starts collapsed. The toggle shows or hides the WAKE and SLEEP
        // buttons and swaps its own label, and SLEEP needs a dialog confirmation before sending.
        toggle.setOnClickListener(view -> {
            boolean visible = content.getVisibility() != View.VISIBLE;
            content.setVisibility(visible ? View.VISIBLE : View.GONE);
            toggle.setText(localize(visible ? "ui_15f3f89359" : "ui_971d466646"));
        });

        gap(body, 25);
        text(body, localize("ui_fbc390e968"), 17, ink, true);
        gap(body, 5);
        text(body, "0.7.1 · Osmo Action 4", 12, muted, false);
        // Reads the bundled license asset fully as UTF-8 and shows it in a scrollable, selectable
        // dialog; a read failure shows a toast. Try-with-resources closes the stream on both
        // paths.
        button(body, localize("ui_3f3a8abb15"), false, view -> {
            try (InputStream input = getAssets().open("THIRD_PARTY_LICENSE.txt")) {
                String notice = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                ScrollView noticeScroll = new ScrollView(this);
                TextView noticeText = new TextView(this);
                noticeText.setText(notice); noticeText.setTextColor(ink); noticeText.setTextSize(11);
                noticeText.setPadding(dp(18), dp(12), dp(18), dp(12)); noticeText.setTextIsSelectable(true);
                noticeScroll.addView(noticeText);
                new AlertDialog.Builder(this).setTitle(localize("ui_3f3a8abb15")).setView(noticeScroll)
                        .setPositiveButton(localize("action_close"), null).show();
            } catch (IOException exception) { toast(localize("ui_1953382051")); }
        });
    }

    /**
     * Always appends to body, not to a caller-given parent, and returns the panel so callers can
     * add controls inside it.
     */
    LinearLayout panel(String title, String explanation) {
        LinearLayout panel = col();
        panel.setPadding(0, dp(18), 0, dp(12));
        panel.setBackground(shape(card, 12, line));
        body.addView(panel);
        text(panel, title, 16, ink, true);
        if (!explanation.isEmpty()) { gap(panel, 8); text(panel, explanation, 12, muted, false); }
        return panel;
    }

    /**
     * Called by the poll loop, the binding callbacks and user actions. It updates the header label
     * on every page, then handles only the page currently built and returns early. Each page
     * branch also checks that page's widgets for null, so a call during a rebuild is harmless.
     */
    void render() {
        // The first true condition wins, in this order: unbound, auxiliary link active, sleeping,
        // running, owned, ready, then whether a GATT object exists.
        if (connectionLabel != null) connectionLabel.setText(service == null ? localize("ui_f2f3e9803c")
                : service.auxiliaryActive ? localize(service.auxiliaryWifi ? "ui_e676b76104" : "ui_a0e7d30e4d")
                : service.sleeping ? localize("ui_e842c0a5b5")
                : service.running ? localize("ui_8e5dbad1d1")
                : service.owned ? localize("ui_1063cdd378")
                : service.ready ? localize("ui_65fe35c45e")
                : service.gatt == null ? localize("ui_f2f3e9803c") : localize("ui_699ade1654"));
        if (page == 2 && logText != null) {
            String value = service == null ? getSharedPreferences("history", MODE_PRIVATE).getString("events", "") : service.logs.toString();
            // The view is rewritten only when the log string changes, so a user's text selection
            // is not reset every half second.
            if (!value.equals(lastLog)) { lastLog = value; logText.setText(value.isEmpty() ? localize("ui_920daa51ce") : I18n.message(this, value)); }
            return;
        }
        if (page == 1 && cameraParams != null) {
            boolean ready = service != null && service.canConfigure();
            for (int i = 0; i < cameraControls.size(); i++) {
                Button item = cameraControls.get(i);
                String name = i == 0 ? localize("ui_d2110673f0") : localize("ui_3da4b3651a");
                // A mode button is marked active only when the service data is fresh and its mode
                // matches the index mapping, 0 to 1 and 1 to 5. Both buttons are dimmed and
                // disabled until the camera can be configured.
                boolean active = service != null && service.fresh() && service.mode == (i == 0 ? 1 : 5);
                item.setText((active ? "✓ " : "") + name); item.setSelected(active);
                item.setBackground(ripple(visual.control(active)));
                item.setStateDescription(localize(active ? "ui_aa1eef00be" : "ui_05a368b8ec"));
                item.setEnabled(ready); item.setAlpha(ready ? 1 : .45f);
            }
            boolean busy = service != null && service.owned;
            singleCapture.setText(busy ? localize("ui_38baee1e5f") : localize((service != null && service.mode == 5) ? "ui_94f966a2f2" : "ui_33d671ee31"));
            // Enabled while a capture is owned, so it can stop it, or when the camera can be
            // configured. It is never enabled during a running session.
            singleCapture.setEnabled(service != null && !service.running && (busy || ready));
            singleCapture.setAlpha(singleCapture.isEnabled() ? 1 : .45f);
            // Without fresh data, the first row shows the not-connected text and the other four
            // show dashes.
            String[] values = service == null || !service.fresh()
                ? new String[]{localize("ui_f2f3e9803c"), "—", "—", "—", "—"}
                : new String[]{
                    service.mode == 5 ? localize("ui_3da4b3651a")
                        : service.mode == 1 ? localize("ui_fa4e33b698") : localize("ui_1a26edf94a"),
                    resolutionName(service.resolution) + " / " + fpsName(service.fps),
                    eisName(service.eis),
                    service.freeMb < 0 ? "—"
                        : String.format(Locale.US, "%.1f GB", service.freeMb / 1024d),
                    service.photoCount + localize("ui_972cc4b623")
                };
            for (int i = 0; i < cameraValues.length; i++)
                cameraValues[i].setText(values[i]);
            return;
        }
        // Everything below needs the shooting page, identified by the primary button existing.
        if (page != 0 || primary == null) return;
        boolean running = service != null && service.running;
        // Covers an owned recording and pending starts or stops, which lock the controls just as a
        // running session does.
        boolean recordingBusy = service != null && (service.owned || service.pendingStart || service.pendingStop);
        primary.setText(running ? localize("ui_5ee2dae6ae") : recordingBusy ? localize("ui_38baee1e5f") : localize("ui_d3d1d6a8ef"));
        primary.setBackground(ripple(running || recordingBusy
                ? shape(visual.warning, 18, 0) : visual.action(dp(18))));
        primary.setTextColor(visual.onAccent);
        // Locks presets and fields while anything runs or is pending, so the shown values cannot
        // drift from what the service was started with.
        for (View item : editable) { item.setEnabled(!running && !recordingBusy); item.setAlpha(running || recordingBusy ? .5f : 1); }
        trial.setEnabled(service != null && service.fresh() && !running && !recordingBusy);
        trial.setAlpha(trial.isEnabled() ? 1 : .45f);
        scanButton.setText(localize(service != null && service.scanning ? "ui_455d870542" : "ui_d7cc21f96a"));
        // Reconnect appears only when a previous address exists and the camera is not yet ready.
        reconnectButton.setVisibility(service != null && service.lastAddress != null
                && !service.ready ? View.VISIBLE : View.GONE);
        // Both connection actions are also disabled while the service is waking.
        reconnectButton.setEnabled(!running && !recordingBusy
                && (service == null || !service.waking));
        scanButton.setEnabled(!running && !recordingBusy
                && (service == null || !service.waking));
        if (cameraConnectionActions != null)
            cameraConnectionActions.setVisibility(connectionExpanded ? View.VISIBLE : View.GONE);
        if (connectionToggle != null) {
            connectionToggle.setText(localize(connectionExpanded ? "ui_e5f3ffe534" : "ui_1951d50940"));
            connectionToggle.setStateDescription(localize(
                    connectionExpanded ? "ui_fa83a257f6" : "ui_5dd9d53e97"));
        }
        // Runs on every poll, so typing a preset's exact values marks that preset without a click.
        updatePresetSelection();
        if (service != null) {
            // The title comes from the name saved when a device button was tapped, with a fixed
            // default.
            cameraTitle.setText(getSharedPreferences("camera", MODE_PRIVATE)
                    .getString("name", "Osmo Action 4"));
            cameraDetail.setText(service.sleeping ? localize("ui_c4c8bbe995")
                    : service.owned ? localize("ui_1063cdd378")
                    : service.ready ? localize("ui_69351225d6")
                        + (service.mode == 1 ? localize("ui_fa4e33b698")
                        : service.mode == 5 ? localize("ui_3da4b3651a") : localize("ui_9464b2154c"))
                    : service.gatt == null ? localize("ui_f2f3e9803c") : localize("ui_2650cbe7f9"));
            completed.setText(service.completed + localize("ui_f4dd925ebe"));
            battery.setText(service.battery < 0 ? "—" : service.battery + "%");
            // Rounds the milliseconds until service.next up to whole seconds by adding 999 before
            // dividing, and clamps overdue times to zero. For example, 61001 ms gives 62 s, shown
            // as 01:02.
            next.setText(running ? clock(Math.max(0, (service.next - SystemClock.elapsedRealtime() + 999) / 1000)) : "—");
            // Shorten the service's status message before it is translated and shown
            String status = service.message.startsWith("扫描结束")
                    ? (service.devices.isEmpty() ? "未找到相机，请保持开机" : "请选择相机")
                    : service.message.startsWith("正在扫描") ? "搜索中…" : service.message;
            // These matches run on the untranslated service text, before I18n.message, so the
            // prefixes must stay in the service's wording.
            status = status.replace("请确认相机配对提示，验证码 ", "请在相机确认配对 · ");
            if (status.startsWith("设备版本：")) status = "相机已就绪";
            if (status.startsWith("已确认停止录像")) status = "录像已停止";
            if (status.startsWith("已确认开始录像")) status = "录像中";
            feedback.setText(I18n.message(this, status));
            // The line is hidden for two specific statuses, one of them the replacement chosen
            // above for the version prefix; every other status is shown.
            feedback.setVisibility(status.equals("未连接") || status.equals("相机已就绪")
                    ? View.GONE : View.VISIBLE);
            // Rebuild the camera list only when the found devices or the state change
            String signature = service.devices.toString() + "/" + service.ready + "/" + running + "/" + recordingBusy;
            if (!signature.equals(deviceSignature)) {
                deviceSignature = signature;
                cameras.removeAllViews();
                // Device buttons are listed only while the camera is not ready and nothing is
                // running or pending; otherwise the cleared list stays empty.
                if (!service.ready && !running && !recordingBusy) for (Map.Entry<String, String> entry : service.devices.entrySet()) {
                    String address = entry.getKey(), name = entry.getValue();
                    // A tap saves the device name as the camera title, then asks the service to
                    // connect to its address.
                    Button device = button(cameras, name + "  →", false,
                            view -> { getSharedPreferences("camera", MODE_PRIVATE)
                                    .edit().putString("name", name).apply();
                                send("CONNECT", address); });
                    device.setTextColor(accent);
                    device.setBackground(ripple(shape(card, 10, line)));
                }
            }
        }
        // The preview needs the form fields, which exist only on the shooting page.
        if (preview == null || interval == null) return;
        try {
            long seconds = Long.parseLong(interval.getText().toString());
            long videoLength = Long.parseLong(clip.getText().toString());
            long minutes = Long.parseLong(total.getText().toString());
            // The shot count is the ceiling of total seconds over the interval, using integer
            // division. For example, 7 minutes at 300 s gives (420 + 299) / 300 = 2. A zero
            // interval yields 0 instead of dividing by zero, and unparsable text falls into the
            // catch below.
            long shots = seconds > 0 ? (minutes * 60 + seconds - 1) / seconds : 0;
            preview.setText(localize("ui_a3202533ca") + duration(seconds) + " / " + videoLength + localize("ui_20b7545275") + shots + localize("ui_f4dd925ebe"));
        } catch (Exception exception) { preview.setText(localize("ui_a5194c545a")); }
    }

    /**
     * A preset is active only when all three fields equal its tag values as strings, so 0300 does
     * not match 300. Buttons whose state and label already agree are skipped, which avoids a new
     * background every half second.
     */
    void updatePresetSelection() {
        if (interval == null) return;
        for (Button item : presetButtons) {
            Object[] tag = (Object[]) item.getTag();
            boolean active = interval.getText().toString().equals(tag[1].toString())
                    && clip.getText().toString().equals(tag[2].toString())
                    && total.getText().toString().equals(tag[3].toString());
            if (item.isSelected() == active
                    && item.getText().toString().equals((active ? "✓ " : "") + tag[0]))
                continue;
            item.setSelected(active); item.setText((active ? "✓ " : "") + tag[0]);
            item.setBackground(ripple(visual.control(active)));
            item.setStateDescription(localize(active ? "ui_1cb5ba6f47" : "ui_add4ef79b9"));
        }
    }

    /**
     * Whole minutes are shown in minutes and anything else in seconds. 300 becomes 5 with the
     * minute suffix, 90 stays 90 with the second suffix, and 0 counts as whole minutes.
     */
    String duration(long seconds) {
        return seconds % 60 == 0
                ? seconds / 60 + localize("ui_5b0acd185d")
                : seconds + localize("ui_d9ad5055c3");
    }
    /**
     * Minutes do not wrap into hours, so 3725 seconds shows 62:05.
     */
    String clock(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Stores the raw text, even if it is not a number; shooting() reads the draft before the last
     * task's values. It does nothing when no form exists.
     */
    void saveDraft() {
        if (interval == null) return;
        getSharedPreferences("draft", MODE_PRIVATE).edit()
                .putString("interval", interval.getText().toString())
                .putString("clip", clip.getText().toString())
                .putString("total", total.getText().toString()).apply();
    }

    Intent intent(String action) { return new Intent(this, CameraService.class).setAction(action); }
    /**
     * The address extra is null for actions without a target. Nothing is sent until all
     * permissions are granted.
     */
    void send(String action, String address) {
        if (permissions()) startForegroundService(intent(action).putExtra("address", address));
    }

    /**
     * The scan is handled here only when already bound. Otherwise the extra stays on the stored
     * intent and onServiceConnected consumes it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (service != null && intent.getBooleanExtra("diagnostic_scan", false)) {
            intent.removeExtra("diagnostic_scan");
            send("SCAN", null);
        }
    }

    /**
     * Returns true only when all four permissions are granted. At the first one not granted, it
     * requests the whole set with request code 7 and returns false, so the user must repeat the
     * action after granting.
     */
    boolean permissions() {
        String[] needed = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS};
        for (String permission : needed) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(needed, 7); return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed. The poll loop starts at once, and render
        // copes with the service still being null.
        bound = bindService(intent("BIND"), connection, BIND_AUTO_CREATE);
        handler.post(refresh);
    }

    @Override
    protected void onStop() {
        // The draft is saved before teardown, and service is nulled so render and clicks treat the
        // activity as unbound until the next onStart.
        saveDraft();
        handler.removeCallbacks(refresh);
        if (bound) unbindService(connection);
        bound = false;
        service = null;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) { saveDraft(); state.putInt("page", page); super.onSaveInstanceState(state); }

    void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    String localize(String key) { return I18n.text(this, key); }
    int color(String value) { return Color.parseColor(value); }
    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel: 12 dp at
     * density 2.75 gives 33.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    LinearLayout col() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); return item; }
    LinearLayout row() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.HORIZONTAL); return item; }

    /**
     * Creates and appends a label. Tabular figures keep changing numbers, such as the countdown,
     * from shifting width.
     */
    TextView text(LinearLayout parent, String value, float size, int color, boolean strong) {
        TextView item = new TextView(this); item.setText(value); item.setTextSize(size); item.setTextColor(color);
        item.setFontFeatureSettings("tnum");
        item.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        item.setIncludeFontPadding(false); item.setLineSpacing(dp(2), 1); parent.addView(item);
        return item;
    }

    /**
     * Adds an empty 1 px wide view of the given height as vertical spacing.
     */
    void gap(LinearLayout parent, int value) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(value))); }

    /**
     * Adds a row with a weighted title and a small trailing text aligned to the right.
     */
    void section(LinearLayout parent, String title, String action) {
        LinearLayout item = row();
        item.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(item);
        text(item, title, 17, ink, true).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        text(item, action, 10, muted, false);
    }

    void divider(LinearLayout parent) {
        View item = new View(this);
        item.setBackgroundColor(line);
        parent.addView(item, new LinearLayout.LayoutParams(-1, 1));
    }

    /**
     * Card and accent fills reuse Visual's drawables. Any other fill gets a plain
     * GradientDrawable, with soft turned transparent.
     */
    GradientDrawable shape(int fill, float radius, int stroke) {
        if (fill == card) return visual.section();
        if (fill == accent) return visual.action(0);
        GradientDrawable item = new GradientDrawable();
        item.setColor(fill == soft ? Color.TRANSPARENT : fill);
        return item;
    }

    /**
     * The ripple tint follows the theme, and the given drawable serves as both the visible content
     * and the ripple's shape.
     */
    RippleDrawable ripple(Drawable mask) {
        return new RippleDrawable(ColorStateList.valueOf(dark ? 0x25D8B76A : 0x18805B1B),
                mask, null);
    }

    /**
     * Filled buttons use Visual's action drawable with onAccent text, and others use the control
     * drawable with ink text. Each button is appended full width and 52 dp tall with an 8 dp top
     * margin; many callers replace these params afterwards.
     */
    Button button(LinearLayout parent, String value, boolean filled, View.OnClickListener click) {
        Button item = new Button(this); item.setText(value); item.setAllCaps(false); item.setTextSize(14); item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        item.setTextColor(filled ? visual.onAccent : ink); item.setBackground(ripple(filled
                ? visual.action(0) : visual.control(false)));
        item.setIncludeFontPadding(false); item.setGravity(Gravity.CENTER); item.setPadding(dp(14), 0, dp(14), 0);
        item.setMinWidth(0); item.setMinimumWidth(0); item.setMinHeight(dp(50)); item.setMinimumHeight(dp(50));
        // Removing the state list animator drops the default press elevation and shadow.
        item.setStateListAnimator(null);
        item.setOnClickListener(click); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(52));
        layout.topMargin = dp(8); parent.addView(item, layout); return item;
    }

    /**
     * Makes an equal-weight row button. button() has already appended it, so a child count above
     * one means a sibling precedes it and gets an 8 dp gap, while the first sits flush.
     */
    Button smallButton(LinearLayout parent, String value, View.OnClickListener click) {
        Button item = button(parent, value, false, click);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(48), 1);
        layout.setMargins(parent.getChildCount() > 1 ? dp(8) : 0, dp(6), 0, 0);
        item.setLayoutParams(layout);
        item.setTextSize(12);
        item.setPadding(dp(4), 0, dp(4), 0);
        return item;
    }

    void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }

    /**
     * Draws the header mark in a 40-unit square scaled to the view width: four corner brackets, a
     * filled accent dot and two short strokes in the onAccent colour.
     */
    final class Mark extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Mark(Context context) { super(context); }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Only the width is used, which fits because the view is laid out square at 30 by 30
            // dp.
            float scale = getWidth() / 40f;
            canvas.save();
            canvas.scale(scale, scale);
            paint.setColor(accent); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2); paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(11, 17, 11, 11, paint); canvas.drawLine(11, 11, 17, 11, paint);
            canvas.drawLine(23, 11, 29, 11, paint); canvas.drawLine(29, 11, 29, 17, paint);
            canvas.drawLine(11, 23, 11, 29, paint); canvas.drawLine(11, 29, 17, 29, paint);
            canvas.drawLine(23, 29, 29, 29, paint); canvas.drawLine(29, 29, 29, 23, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(accent); canvas.drawCircle(20, 20, 5, paint);
            paint.setColor(visual.onAccent); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f);
            canvas.drawLine(20, 17, 20, 20, paint); canvas.drawLine(20, 20, 22, 21, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }
    }

    /**
     * Draws the status-card illustration in a 100 by 90 unit space, scaled uniformly and centred
     * in the view.
     */
    final class CameraDrawing extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        CameraDrawing(Context context) { super(context); }
        @Override protected void onDraw(Canvas canvas) {
            // The smaller ratio fits the drawing inside the view. For a 92 by 84 px view, the
            // scale is min(0.92, 0.933) = 0.92, with no horizontal offset and a vertical offset of
            // (84 − 82.8) / 2 = 0.6 px.
            float scale = Math.min(getWidth() / 100f, getHeight() / 90f);
            canvas.save();
            canvas.translate((getWidth() - 100f * scale) / 2, (getHeight() - 90f * scale) / 2);
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.6f); paint.setColor(line);
            canvas.drawCircle(68, 43, 33, paint); canvas.drawLine(1, 43, 99, 43, paint);
            canvas.drawLine(68, 5, 68, 81, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(soft);
            canvas.drawRoundRect(5, 20, 94, 73, 5, 5, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.1f); paint.setColor(ink);
            canvas.drawRoundRect(5, 20, 94, 73, 5, 5, paint);
            paint.setColor(muted); canvas.drawRoundRect(13, 32, 43, 58, 2, 2, paint);
            canvas.drawLine(16, 62, 31, 62, paint);
            paint.setColor(accent); canvas.drawCircle(68, 43, 16, paint);
            paint.setColor(muted); canvas.drawCircle(68, 43, 12, paint);
            paint.setColor(ink); canvas.drawCircle(68, 43, 6, paint);
            canvas.drawLine(15, 16, 30, 16, paint); paint.setStyle(Paint.Style.FILL);
            paint.setColor(accent); canvas.drawCircle(38, 26, 1.6f, paint);
            paint.setTextSize(5); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            canvas.drawText("ACTION 4", 53, 67, paint);
            canvas.restore();
        }
    }
}
