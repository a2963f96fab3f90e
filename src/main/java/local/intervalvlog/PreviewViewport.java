/*
 * Shows a camera preview TextureView centred inside a frame shaped to the video's aspect ratio,
 * with a transparent Overlay on top that draws a faded reference still, composition guides and a
 * fullscreen bottom fade. Touches on the overlay drive pinch zoom from 1x to 4x, drag panning
 * while zoomed, and a double tap that toggles between 1x and 2x. Every change goes through update,
 * which clamps the pan with PreviewGeometry, scales and shifts the texture, redraws the overlay
 * and runs the changed callback. onMeasure computes fit, which onLayout, update and the overlay
 * all read, so the geometry is only meaningful after a measure pass.
 */
package local.intervalvlog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

final class PreviewViewport extends FrameLayout {
    /**
     * The texture is always child 0 and the overlay child 1; the measure and layout loops start at
     * index 2 because of that order.
     */
    final TextureView texture;
    final Overlay overlay;
    final ScaleGestureDetector scale;
    final GestureDetector gestures;
    /**
     * Effective width-over-height ratio, taken from captureAspect when it is positive and
     * otherwise from decodedAspect.
     */
    double videoAspect = 16.0 / 9.0;
    double decodedAspect = 16.0 / 9.0;
    /**
     * Zero, the default, means no capture aspect is set, so the decoded aspect is used instead.
     */
    double captureAspect;
    int videoWidth = 1280, videoHeight = 720;
    Bitmap reference;
    boolean fullscreen;
    /**
     * Pan is the offset in pixels of the zoomed content from the view centre, and it is reclamped
     * on every update.
     */
    float zoom = 1f, panX, panY;
    /**
     * 1 draws thirds, 2 a centre cross and 3 letterbox bars; any other value draws no guide.
     */
    int guide;
    /**
     * The callbacks default to no-ops, so they can always be run without a null check.
     */
    Runnable changed = () -> {};
    Runnable tapped = () -> {};
    /**
     * Stays empty until the first onMeasure, so update before a measure pass clamps against
     * zero-sized content.
     */
    PreviewGeometry.Fit fit = new PreviewGeometry.Fit(0, 0, 0, 0);

    PreviewViewport(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(7, 11, 19));
        setClipChildren(true);
        setClipToPadding(true);
        texture = new TextureView(context);
        // The 1x1 params are placeholders; onMeasure gives the texture its real exact size from
        // fit.
        addView(texture, new LayoutParams(1, 1));
        overlay = new Overlay(context);
        addView(overlay, new LayoutParams(-1, -1));
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Rescales the pan so the point under the fingers stays put, e.g. zoom 1 to 2 with
                // the focus 100 px right of centre and panX 0 gives panX = 100 - 100*2 = -100.
                float old = zoom;
                zoom = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor()));
                float focusX = detector.getFocusX() - getWidth() / 2f;
                float focusY = detector.getFocusY() - getHeight() / 2f;
                panX = focusX - (focusX - panX) * zoom / old;
                panY = focusY - (focusY - panY) * zoom / old;
                update();
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down is what lets the detector go on to report scrolls and taps
            // for this gesture.
            public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                // Scroll distances are previous minus current position, so subtracting them moves
                // the content with the finger; drags are ignored at 1x and during a pinch.
                if (!scale.isInProgress() && zoom > 1f) { panX -= distanceX; panY -= distanceY; update(); }
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                tapped.run();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Anything at or below 1.05 counts as unzoomed, so a near-1x zoom jumps to 2x
                // instead of snapping back.
                setZoom(zoom > 1.05 ? 1f : 2f);
                return true;
            }
        });
        overlay.setOnTouchListener((view, event) -> {
            // Stops an enclosing parent from stealing the gesture while it runs, and hands control
            // back on up or cancel.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
            scale.onTouchEvent(event);
            gestures.onTouchEvent(event);
            return true;
        });
        setContentDescription(I18n.message(context, "相机画面，双指缩放，拖动查看，双击切换放大"));
    }

    void setVideoSize(int width, int height, int decodedWidth, int decodedHeight) {
        // Non-positive sizes are ignored and leave the previous size and aspect in place.
        if (width <= 0 || height <= 0) return;
        videoWidth = width;
        videoHeight = height;
        decodedAspect = PreviewGeometry.aspect(width, height, decodedWidth, decodedHeight);
        applyAspect();
    }

    void setCaptureAspect(double value) {
        // A change below the tolerance skips a needless relayout.
        if (Math.abs(captureAspect - value) < .001) return;
        captureAspect = value;
        applyAspect();
    }

    void applyAspect() {
        double nextAspect = captureAspect > 0 ? captureAspect : decodedAspect;
        boolean changedAspect = Math.abs(nextAspect - videoAspect) > .001;
        videoAspect = nextAspect;
        // A new shape makes the reference still misaligned, so it is dropped and zoom and pan
        // reset.
        if (changedAspect) {
            clearReference();
            zoom = 1f;
            panX = panY = 0f;
        }
        requestLayout();
        update();
    }

    void setFullscreen(boolean value) {
        fullscreen = value;
        requestLayout();
    }

    void setZoom(float value) {
        zoom = Math.max(1f, Math.min(4f, value));
        // Back at 1x there is nothing to pan, so the offsets reset to the centre.
        if (zoom == 1f) panX = panY = 0f;
        update();
    }

    boolean captureReference() {
        if (!texture.isAvailable() || texture.getWidth() == 0) return false;
        // The width is capped at 960 and at the video width, and the height follows the aspect
        // with a minimum of 1, e.g. a 1920-wide 16:9 video gives 960x540.
        int width = Math.min(960, videoWidth);
        int height = Math.max(1, (int) Math.round(width / videoAspect));
        Bitmap captured = texture.getBitmap(width, height);
        if (captured == null) return false;
        // The previous still is recycled only once the new capture has succeeded.
        clearReference();
        reference = captured;
        overlay.invalidate();
        changed.run();
        return true;
    }

    void clearReference() {
        Bitmap old = reference;
        reference = null;
        // The field is cleared before recycling, so onDraw can never reach a recycled bitmap.
        if (old != null) old.recycle();
        overlay.invalidate();
        changed.run();
    }

    void setGuide(int value) {
        guide = value;
        overlay.invalidate();
    }

    void update() {
        // The clamp uses fit, so it only limits pan correctly after onMeasure has run.
        panX = PreviewGeometry.pan(panX, fit.width, getWidth(), zoom);
        panY = PreviewGeometry.pan(panY, fit.height, getHeight(), zoom);
        texture.setScaleX(zoom);
        texture.setScaleY(zoom);
        texture.setTranslationX(panX);
        texture.setTranslationY(panY);
        overlay.invalidate();
        changed.run();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // The natural height comes from the width, e.g. 1080 px at 16:9 rounds 607.5 to 608.
        int height = (int) Math.round(width / videoAspect);
        int modeHeight = MeasureSpec.getMode(heightSpec);
        int availableHeight = MeasureSpec.getSize(heightSpec);
        // Fullscreen takes all the offered height; otherwise the natural height is capped by any
        // bounded spec.
        if (fullscreen) height = availableHeight;
        else if (modeHeight != MeasureSpec.UNSPECIFIED) height = Math.min(height, availableHeight);
        setMeasuredDimension(width, Math.max(1, height));
        // The video rectangle is fitted inside the measured box, and texture, layout and overlay
        // all reuse this result.
        fit = PreviewGeometry.contain(width, height, videoAspect);
        texture.measure(MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(fit.width)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(fit.height)), MeasureSpec.EXACTLY));
        overlay.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Extra children get the parent's own specs, not the adjusted height.
        for (int index = 2; index < getChildCount(); index++) measureChild(getChildAt(index), widthSpec, heightSpec);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = Math.round(fit.left);
        int y = Math.round(fit.top);
        texture.layout(x, y, x + texture.getMeasuredWidth(), y + texture.getMeasuredHeight());
        overlay.layout(0, 0, getWidth(), getHeight());
        for (int index = 2; index < getChildCount(); index++) {
            View child = getChildAt(index);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childX = (getWidth() - childWidth) / 2;
            // Extra children are centred horizontally and sit on the bottom edge, raised by their
            // bottom margin.
            int childY = getHeight() - childHeight - params.bottomMargin;
            child.layout(childX, childY, childX + childWidth, childY + childHeight);
        }
        // Pan is reclamped after every layout, because the view size or fit may have changed.
        update();
    }

    void dispose() { clearReference(); }

    final class Overlay extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Overlay(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            // Mirrors the texture's scale-about-centre and pan, so guides and the reference line
            // up with the visible video.
            float contentWidth = fit.width * zoom;
            float contentHeight = fit.height * zoom;
            RectF bounds = new RectF((getWidth() - contentWidth) / 2f + panX, (getHeight() - contentHeight) / 2f + panY, (getWidth() + contentWidth) / 2f + panX, (getHeight() + contentHeight) / 2f + panY);
            if (reference != null) {
                // An alpha of 100 out of 255 draws the reference at about 39% opacity, ready for
                // framing against the live image.
                paint.setAlpha(100);
                canvas.drawBitmap(reference, null, bounds, paint);
                paint.setAlpha(255);
            }
            paint.setColor(0xb3ffffff);
            paint.setStrokeWidth(.65f * getResources().getDisplayMetrics().density);
            paint.setStyle(Paint.Style.STROKE);
            // Draws two vertical and two horizontal lines at one and two thirds of the content.
            if (guide == 1) for (int index = 1; index < 3; index++) {
                float x = bounds.left + contentWidth * index / 3f;
                float y = bounds.top + contentHeight * index / 3f;
                canvas.drawLine(x, bounds.top, x, bounds.bottom, paint);
                canvas.drawLine(bounds.left, y, bounds.right, y, paint);
            }
            if (guide == 2) {
                float centerX = bounds.centerX();
                float centerY = bounds.centerY();
                // Each arm of the centre cross is 16 dp long.
                float radius = 16f * getResources().getDisplayMetrics().density;
                canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);
                canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, paint);
            }
            if (guide == 3) {
                // Letterbox bars for a 2.39:1 frame.
                float halfVisible = contentWidth / 2.39f / 2f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x99000000);
                canvas.drawRect(bounds.left, bounds.top, bounds.right, Math.max(bounds.top, bounds.centerY() - halfVisible), paint);
                canvas.drawRect(bounds.left, Math.min(bounds.bottom, bounds.centerY() + halfVisible), bounds.right, bounds.bottom, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            if (fullscreen) {
                paint.setColor(Color.WHITE);
                // Fades from transparent to dark over the bottom 96 dp, and Math.max keeps the
                // rectangle inside short views.
                paint.setShader(new LinearGradient(0, getHeight() - 96f * getResources().getDisplayMetrics().density, 0, getHeight(), 0, 0xb0000000, Shader.TileMode.CLAMP));
                canvas.drawRect(0, Math.max(0, getHeight() - 96f * getResources().getDisplayMetrics().density), getWidth(), getHeight(), paint);
                // The paint is reused on every draw, so the shader must be cleared here.
                paint.setShader(null);
            }
        }
    }
}
