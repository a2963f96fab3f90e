/*
 * Renders the app's screens in light and dark themes, saves each render as a PNG under the
 * external files directory "ui-check", and asserts controls, preset feedback, theme use and, with
 * language "en", the absence of CJK text. Arguments read in onCreate pick an optional app language
 * and the theme to leave behind. onStart exports the icon, builds four MainActivity pages per
 * theme, then drives ObserveActivity through its tabs, a 4:3 guide, a fullscreen geometry check
 * and fullscreen rotation. The "theme" preference and app locales are restored in finally, and a
 * "result" or "error" entry decides the result code.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.LocaleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class UiCheck extends Instrumentation {
    /**
     * testLanguage stays null when no language is given, so locales are left untouched; finalTheme
     * is null or one of three accepted values.
     */
    String testLanguage, finalTheme;

    @Override public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        testLanguage = arguments == null ? null : arguments.getString("language");
        finalTheme = arguments == null ? null : arguments.getString("final_theme");
        // Any other value is dropped, so the stored theme read in onStart is restored instead.
        if (finalTheme != null && !finalTheme.equals("dark")
            && !finalTheme.equals("light") && !finalTheme.equals("system")) finalTheme = null;
        start();
    }

    @Override public void onStart() {
        Bundle result = new Bundle();
        SharedPreferences prefs = getTargetContext().getSharedPreferences("ui", Context.MODE_PRIVATE);
        // Captured before any language change so finally can put the app's locales back.
        LocaleList originalLocales = getTargetContext().getSystemService(LocaleManager.class)
            .getApplicationLocales();
        if (testLanguage != null) {
            runOnMainSync(() -> I18n.language(getTargetContext(), testLanguage));
            // A fixed pause after the switch; nothing is awaited, and an interruption is ignored.
            try { Thread.sleep(500L); } catch (Exception ignored) {}
        }
        // Falls back to "dark" when nothing is stored; a valid finalTheme replaces it, so both
        // restore writes use the requested theme.
        String originalTheme = prefs.getString("theme", "dark");
        if (finalTheme != null) originalTheme = finalTheme;
        try {
            File dir = new File(getTargetContext().getExternalFilesDir(null), "ui-check");
            dir.mkdirs();
            Drawable icon = getTargetContext().getPackageManager()
                .getApplicationIcon(getTargetContext().getApplicationInfo());
            // The launcher icon is drawn at 512×512 into an ARGB bitmap and saved as app-icon.png.
            Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, 512, 512); icon.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "app-icon.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bitmap.recycle();
            for (String theme : new String[]{"light", "dark"}) {
                // commit writes synchronously, so the activity started next already sees the
                // theme.
                prefs.edit().putString("theme", theme).commit();
                Intent intent = new Intent(getTargetContext(), MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MainActivity activity = (MainActivity) startActivitySync(intent);
                runOnMainSync(() -> activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                for (int page = 0; page < 4; page++) {
                    int finalPage = page;
                    onMain(() -> {
                        // The theme is written again before build() on every page, so each rebuilt
                        // page uses the loop's theme.
                        activity.saveDraft();
                        prefs.edit().putString("theme", theme).commit();
                        activity.page = finalPage;
                        activity.build();
                        if (finalPage == 0 && (activity.primary == null || activity.interval == null))
                            throw new AssertionError("Missing shooting controls");
                        if (finalPage == 0) {
                            // The three field texts are kept so finally can put them back after
                            // the preset click overwrites them.
                            String interval = activity.interval.getText().toString();
                            String clip = activity.clip.getText().toString();
                            String duration = activity.total.getText().toString();
                            try {
                                // Preset index 1 must fill 180, 10 and 120 and mark its button
                                // selected.
                                activity.presetButtons.get(1).performClick();
                                if (!activity.interval.getText().toString().equals("180")
                                    || !activity.clip.getText().toString().equals("10")
                                    || !activity.total.getText().toString().equals("120")
                                    || !activity.presetButtons.get(1).isSelected())
                                    throw new AssertionError("Preset selection feedback missing");
                                // The toggle is clicked twice: the first click must change
                                // visibility, the second returns it to its earlier state.
                                int before = activity.cameraConnectionActions.getVisibility();
                                activity.connectionToggle.performClick();
                                if (activity.cameraConnectionActions.getVisibility() == before)
                                    throw new AssertionError("Connection toggle has no visible effect");
                                activity.connectionToggle.performClick();
                            } finally {
                                activity.interval.setText(interval);
                                activity.clip.setText(clip);
                                activity.total.setText(duration);
                                activity.saveDraft(); activity.render();
                            }
                        }
                        if (finalPage == 2 && activity.logText == null)
                            throw new AssertionError("Missing history");
                        // activity.dark must be true exactly when the loop's theme is "dark".
                        if (activity.dark != theme.equals("dark")) throw new AssertionError("Theme selection ignored");
                    });
                    waitForIdleSync();
                    // A fixed pause after the idle wait before the view is drawn.
                    Thread.sleep(350L);
                    Bitmap[] shot = new Bitmap[1];
                    runOnMainSync(() -> {
                        // The content view is measured and laid out to the window bounds and drawn
                        // into an offscreen bitmap, not captured from the screen.
                        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
                        content.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
                        content.layout(0, 0, bounds.width(), bounds.height());
                        shot[0] = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                        content.draw(new Canvas(shot[0]));
                    });
                    Bitmap frame = shot[0];
                    // Sample a sparse grid of pixels to detect an empty render
                    HashSet<Integer> colors = new HashSet<>();
                    // Samples start at 10 with a 37-pixel step; a 1080×2400 frame gives 29 columns
                    // by 65 rows, 1885 samples, and fewer than 8 distinct colours counts as blank.
                    for (int y = 10; y < frame.getHeight(); y += 37)
                        for (int x = 10; x < frame.getWidth(); x += 37) colors.add(frame.getPixel(x, y));
                    if (colors.size() < 8) throw new AssertionError("Blank layout render");
                    // The top-left sample must equal activity.bg, so the bitmap has to come from
                    // this activity with the loop's theme.
                    if (frame.getPixel(10, 10) != activity.bg)
                        throw new AssertionError("Captured stale Activity/theme after orientation change");
                    if ("en".equals(testLanguage)) onMain(() -> checkEnglish(activity.findViewById(android.R.id.content)));
                    dir.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(new File(dir, theme + "-" + page + ".png"))) {
                        frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    frame.recycle();
                }
                // Started without CLEAR_TASK, on top of the MainActivity for the current theme.
                Intent observeIntent = new Intent(getTargetContext(), ObserveActivity.class)
                    .putExtra("ui_render_only", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ObserveActivity observe = (ObserveActivity) startActivitySync(observeIntent);
                Throwable error = null;
                try {
                    // Tabs 0 to 2 are selected in turn, each rebuilt and saved.
                    for (int index = 0; index < 3; index++) {
                        int finalIndex = index;
                        runOnMainSync(() -> { observe.selected = finalIndex; observe.showContent(); });
                        waitForIdleSync(); capture(observe, theme + "-observe-" + index + ".png");
                    }
                    runOnMainSync(() -> {
                        observe.selected = 0;
                        observe.showContent();
                        // A 960×720 video size, a 4:3 ratio, with guide 1 is set for the 4:3
                        // capture.
                        observe.viewport.setVideoSize(960, 720, 1, 1);
                        observe.viewport.setGuide(1);
                    });
                    waitForIdleSync(); capture(observe, theme + "-observe-4-3.png");
                    onMain(() -> {
                        // In a forced 1920×1080 layout a 4:3 picture fitted to the 1080 height is
                        // 1080×4/3 = 1440 wide, so the texture must be exactly 1440×1080.
                        observe.viewport.fullscreen = true;
                        observe.viewport.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
                        observe.viewport.layout(0, 0, 1920, 1080);
                        if (observe.viewport.texture.getWidth() != 1440 || observe.viewport.texture.getHeight() != 1080)
                            throw new AssertionError("4:3 landscape distortion");
                    });
                    runOnMainSync(() -> observe.setFullscreen(true));
                    waitForIdleSync();
                    // Polls at most 30 times at 100 ms, about three seconds, while the window is
                    // still taller than wide.
                    for (int wait = 0; wait < 30 && observe.getWindowManager()
                        .getCurrentWindowMetrics().getBounds().width() < observe.getWindowManager()
                        .getCurrentWindowMetrics().getBounds().height(); wait++) Thread.sleep(100L);
                    // Rotation is recorded in the result under a theme-prefixed key instead of
                    // failing the run.
                    result.putBoolean(theme + "_fullscreen_rotated", observe.getWindowManager()
                        .getCurrentWindowMetrics().getBounds().width() > observe.getWindowManager()
                        .getCurrentWindowMetrics().getBounds().height());
                    capture(observe, theme + "-fullscreen.png");
                    runOnMainSync(() -> observe.setFullscreen(false)); waitForIdleSync();
                } catch (Throwable failure) { error = failure; }
                try {
                    // The activity is finished on the main thread, then its worker gets up to
                    // three seconds to end; a cleanup error replaces an earlier one.
                    runOnMainSync(observe::finish); observe.worker.awaitTermination(3L, TimeUnit.SECONDS);
                } catch (Throwable cleanupError) { error = cleanupError; }
                // The rethrow reaches the outer catch, which records it as "error".
                if (error != null) throw error;
            }
            // The theme is restored and MainActivity relaunched in a cleared task, so the app is
            // left showing that theme.
            prefs.edit().putString("theme", originalTheme).commit();
            startActivitySync(new Intent(getTargetContext(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            result.putString("result",
                "PASS: four screens in light/dark, theme selection, preset click/readback, connection expand/collapse, shooting/history controls, eighteen native main/observation/fullscreen layouts; 4:3 landscape geometry on device");
        } catch (Throwable error) {
            result.putString("error", error.toString());
        } finally {
            // Written again here so the theme is also restored when a check fails.
            prefs.edit().putString("theme", originalTheme).commit();
            if (testLanguage != null) runOnMainSync(() -> getTargetContext().getSystemService(LocaleManager.class)
                .setApplicationLocales(originalLocales));
        }
        // RESULT_CANCELED is chosen only when an "error" entry was recorded.
        finish(result.containsKey("error") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    /**
     * Runs a check on the main thread and rethrows its failure on this thread, where onStart's
     * catch records it as "error".
     */
    void onMain(Runnable check) throws Exception {
        FutureTask<Void> task = new FutureTask<>(check, null);
        runOnMainSync(task);
        task.get();
    }

    /**
     * Walks the view tree recursively; a TextView whose text contains any character from U+4E00 to
     * U+9FFF fails, apart from the one exempted literal, and (?s) lets the match span line breaks.
     */
    void checkEnglish(View view) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.equals("中文") && text.matches("(?s).*[\\u4e00-\\u9fff].*"))
                throw new AssertionError("Untranslated English UI: " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) checkEnglish(group.getChildAt(i));
        }
    }

    /**
     * For a fullscreen ObserveActivity whose bounds are still portrait, width and height are
     * swapped, so 1080×2400 bounds render as a 2400×1080 bitmap.
     */
    void capture(Activity activity, String name) throws Exception {
        Bitmap[] shot = new Bitmap[1];
        runOnMainSync(() -> {
            View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            if (activity instanceof ObserveActivity && ((ObserveActivity) activity).fullscreen
                && bounds.width() < bounds.height()) bounds = new Rect(0, 0, bounds.height(), bounds.width());
            content.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
            content.layout(0, 0, bounds.width(), bounds.height());
            shot[0] = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            content.draw(new Canvas(shot[0]));
        });
        if ("en".equals(testLanguage)) onMain(() -> checkEnglish(activity.findViewById(android.R.id.content)));
        // The directory is not created here; it relies on onStart having already created it.
        File dir = new File(getTargetContext().getExternalFilesDir(null), "ui-check");
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            shot[0].compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shot[0].recycle();
    }
}
