/*
 * Pure helpers for the preview: display aspect from decoded size and sample aspect, expected
 * aspect per capture format code, letterbox fitting, and clamping of zoomed pan offsets.
 */
package local.intervalvlog;

/** Display-aspect and fitting math for the preview. */
final class PreviewGeometry {
    static final class Fit {
        final float left, top, width, height;
        Fit(float l, float t, float w, float h) {
            left = l; top = t; width = w; height = h;
        }
    }

    /**
     * The width and height ratio is scaled by the sample aspect, with non-positive SAR parts
     * treated as 1; 1440x1080 at 4:3 gives 1920/1080, about 1.778. Non-positive sizes fall back to
     * 16:9.
     */
    static double aspect(int width, int height, int sarWidth, int sarHeight) {
        if (width <= 0 || height <= 0) return 16d / 9;
        return ((double) width * Math.max(1, sarWidth)) / ((double) height * Math.max(1, sarHeight));
    }

    /** Display aspect of an Action 4 capture format code, or 0 when unknown. */
    static double action4CaptureAspect(int format) {
        switch (format) {
            case 10:
            case 16:
            case 45:
                return 16d / 9;
            case 95:
            case 103:
                return 4d / 3;
            default: return 0;
        }
    }

    /**
     * Fits the largest rectangle of the given aspect inside the area and centres it; 1080x1920 at
     * 16:9 gives height 607.5 and top 656.25. Invalid input returns an empty Fit.
     */
    static Fit contain(int areaWidth, int areaHeight, double aspect) {
        if (areaWidth <= 0 || areaHeight <= 0
                || !Double.isFinite(aspect) || aspect <= 0)
            return new Fit(0, 0, 0, 0);
        float width = areaWidth, height = (float) (width / aspect);
        if (height > areaHeight) { height = areaHeight; width = (float) (height * aspect); }
        return new Fit((areaWidth - width) / 2, (areaHeight - height) / 2, width, height);
    }

    /** Keep zoomed content covering its reported full-screen viewport. */
    static float pan(float translation, float content, float viewport, float zoom) {
        // Half the overflow of the zoomed content over the viewport bounds the offset; content
        // 1000, zoom 2 and viewport 1000 allow ±500, and no overflow pins it to 0.
        float limit = Math.max(0, (content * zoom - viewport) / 2);
        return Math.max(-limit, Math.min(limit, translation));
    }
}
