/*
 * Instrumentation run that launches MainActivity, moves it to page 3, then presses the English,
 * Chinese and System language buttons in turn. After each press it checks that the activity was
 * recreated on the same page, that the chosen button is selected, that the resource locale matches
 * and that the "draft" SharedPreferences are unchanged. Each switch replaces the activity, so a
 * lifecycle callback keeps the newest MainActivity in latest and every step reads it from there.
 * The finally block resets the language to system and unregisters the callback whether the run
 * passed or failed.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

public class LocaleCheck extends Instrumentation {
    /**
     * Written by lifecycle callbacks on the main thread and read from the instrumentation thread,
     * hence the atomic holder.
     */
    final AtomicReference<MainActivity> latest = new AtomicReference<>();

    @Override public void onCreate(Bundle args) { super.onCreate(args); start(); }
    /**
     * Polls every 100 ms for up to 12 seconds, then checks once more after the deadline, so a
     * condition that turns true at the last moment still counts. On timeout it returns false
     * rather than throwing.
     */
    boolean await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < deadline) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
    void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
    @Override public void onStart() {
        Bundle result = new Bundle();
        Application application = (Application) getTargetContext().getApplicationContext();
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            // Created, started and resumed all record the instance, so latest points at the
            // recreated activity as early as possible.
            public void onActivityCreated(Activity activity, Bundle state) { if (activity instanceof MainActivity) latest.set((MainActivity) activity); }
            public void onActivityStarted(Activity activity) { if (activity instanceof MainActivity) latest.set((MainActivity) activity); }
            public void onActivityResumed(Activity activity) { if (activity instanceof MainActivity) latest.set((MainActivity) activity); }
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        };
        application.registerActivityLifecycleCallbacks(callbacks);
        SharedPreferences draft = getTargetContext().getSharedPreferences("draft", Activity.MODE_PRIVATE);
        Map<String, ?> before = new HashMap<>(draft.getAll());
        try {
            MainActivity first = (MainActivity) startActivitySync(
                    new Intent(getTargetContext(), MainActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK));
            runOnMainSync(() -> {
                first.getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                first.saveDraft();
                first.page = 3;
                first.build();
            });
            // The baseline is retaken after saveDraft has written the draft, so each later
            // comparison checks only that a language switch leaves those preferences exactly as
            // they were.
            before = new HashMap<>(draft.getAll());
            String[] languages = {"en", "zh", "system"};
            for (String language : languages) {
                MainActivity source = latest.get();
                // source is read before the click because the click recreates the activity, and
                // latest then moves to the new instance.
                runOnMainSync(() -> source.languageButtons.get(language).performClick());
                // All of these must hold together: the stored language equals the button key, a
                // recreated activity exists, it is still on page 3, and its matching button is
                // selected. The null checks cover the gap between destroying the old activity and
                // creating the new one.
                require(await(() -> language.equals(I18n.language(getTargetContext())) && latest.get() != null && latest.get().page == 3 && latest.get().languageButtons.get(language) != null && latest.get().languageButtons.get(language).isSelected()),
                        "Locale recreation failed " + language);
                // Extra settle time after the condition first holds, before the activity is read
                // for the detailed checks.
                Thread.sleep(300);
                MainActivity activity = latest.get();
                require(before.equals(draft.getAll()), "Language switch changed capture draft");
                require(activity.page == 3, "Settings page was lost");
                String locale = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
                // For "system" the effective locale depends on the device, so only the explicit
                // languages are compared against the resource locale.
                if (!language.equals("system")) require(locale.equals(language), "Wrong resource locale " + locale);
                require(activity.languageButtons.get(language).isSelected(), "Language selection marker missing");
                if (language.equals("en")) {
                    require(activity.getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName())).equals("Luma"), "English brand mismatch");
                    String notification = I18n.message(activity, "\u95f4\u5f55 \u00b7 \u5b9a\u65f6\u62cd\u6444\u8fdb\u884c\u4e2d");
                    require(notification.equals("Luma \u00b7 Interval capture running"), "Notification not translated: " + notification);
                }
                if (language.equals("zh")) require(activity.getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName())).equals("留光"), "Chinese brand mismatch");
                result.putBoolean(language + "_button_and_recreation", true);
            }
            result.putString("result", "PASS: English / Chinese / System language buttons, selected markers, resource and notification names, draft and settings-page preservation");
        } catch (Throwable error) {
            result.putString("error", error.toString());
            MainActivity activity = latest.get();
            // Debug line records the stored language, the current page (-1 when no activity was
            // captured) and the activity's locale tags, to show how far recreation got.
            result.putString("debug", I18n.language(getTargetContext()) + " / page=" + (activity == null ? -1 : activity.page) + " / locale=" + (activity == null ? "none" : activity.getResources().getConfiguration().getLocales().toLanguageTags()));
        } finally {
            runOnMainSync(() -> I18n.language(getTargetContext(), "system"));
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
        finish(result.containsKey("error") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
}
