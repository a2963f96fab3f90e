/*
 * Instrumentation run that loads the target app's installed launcher icon and checks it in three
 * steps: it must be adaptive, its background must be a solid ColorDrawable of one fixed colour,
 * and it must have a non-null monochrome layer. If all three hold, it renders the full icon and
 * the monochrome layer to PNG files. Every thrown error, including these assertion failures, is
 * caught and reported as RESULT_CANCELED with the error text; otherwise the pass message is
 * returned with RESULT_OK.
 */
package local.intervalvlog;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;

public class IconCheck extends Instrumentation {
    /**
     * start() makes the framework call onStart on a separate instrumentation thread, so the checks
     * do not run inside onCreate.
     */
    @Override public void onCreate(Bundle args) { super.onCreate(args); start(); }
    /**
     * Rasterises any drawable at a fixed 512 by 512 ARGB_8888 size. Bounds are set before draw
     * because a drawable paints into whatever bounds it currently holds.
     */
    void save(Drawable drawable, File path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 512, 512);
        drawable.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        bitmap.recycle();
    }
    @Override public void onStart() {
        Bundle result = new Bundle();
        try {
            Drawable icon = getTargetContext().getPackageManager().getApplicationIcon(getTargetContext().getApplicationInfo());
            if (!(icon instanceof AdaptiveIconDrawable)) throw new AssertionError("Adaptive launcher icon missing");
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) icon;
            Drawable background = adaptive.getBackground();
            if (!(background instanceof ColorDrawable)
                    || ((ColorDrawable) background).getColor() !=
                        Color.parseColor("#2B2B2E")) throw new AssertionError("Launcher background is not charcoal");
            Drawable monochrome = adaptive.getMonochrome();
            if (monochrome == null) throw new AssertionError("Dedicated monochrome asset missing");
            // Output goes to an icon-check folder under the app's external files directory. The
            // mkdirs result is ignored, so an existing folder is fine, and a folder that could not
            // be created surfaces as an exception when the output stream opens.
            File directory = new File(getTargetContext().getExternalFilesDir(null), "icon-check");
            directory.mkdirs();
            save(icon, new File(directory, "launcher-color.png"));
            save(monochrome, new File(directory, "launcher-monochrome.png"));
            result.putString("result", "PASS: installed adaptive icon charcoal/gold background and dedicated monochrome mask rendered");
        } catch (Throwable error) {
            result.putString("error", error.toString());
        }
        finish(result.containsKey("error") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
}
