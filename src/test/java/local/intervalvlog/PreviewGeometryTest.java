/*
 * Checks PreviewGeometry's aspect, fit and pan arithmetic against hand-worked values, each
 * compared within a small tolerance.
 */
package local.intervalvlog;

import static org.junit.Assert.*;

import org.junit.Test;

public class PreviewGeometryTest {
    @Test public void aspectAppliesSampleAspect() {
        // 1440 × 4 / (1080 × 3) = 16/9; a zero or negative sample aspect leaves the plain
        // 1440/1080 = 4/3, and a zero width yields 16/9.
        assertEquals(16d / 9, PreviewGeometry.aspect(1440, 1080, 4, 3), 1e-9);
        assertEquals(4d / 3, PreviewGeometry.aspect(1440, 1080, 0, -1), 1e-9);
        assertEquals(16d / 9, PreviewGeometry.aspect(0, 1080, 1, 1), 1e-9);
        assertEquals(4d / 3, PreviewGeometry.action4CaptureAspect(95), 1e-9);
        assertEquals(0, PreviewGeometry.action4CaptureAspect(11), 0);
    }

    @Test public void containCentresTheLargestFit() {
        PreviewGeometry.Fit tall = PreviewGeometry.contain(1080, 1920, 16d / 9);
        // Full width 1080 gives height 1080 / (16/9) = 607.5, centred at top (1920 − 607.5) / 2 =
        // 656.25; the wide case fills the height with 1440 × 1080 at left (1920 − 1440) / 2 = 240.
        assertArrayEquals(new float[]{0, 656.25f, 1080, 607.5f}, new float[]{tall.left, tall.top, tall.width, tall.height}, 0.01f);
        PreviewGeometry.Fit wide = PreviewGeometry.contain(1920, 1080, 4d / 3);
        assertArrayEquals(new float[]{240, 0, 1440, 1080}, new float[]{wide.left, wide.top, wide.width, wide.height}, 0.01f);
        assertEquals(0, PreviewGeometry.contain(1080, 1920, Double.NaN).width, 0);
        assertEquals(0, PreviewGeometry.contain(0, 1920, 1).height, 0);
    }

    @Test public void panIsClampedToTheZoomOverflow() {
        // The limit of 500 is (1000 × 2 − 1000) / 2; at zoom 1 the expected pan is 0.
        assertEquals(500, PreviewGeometry.pan(700, 1000, 1000, 2), 0);
        assertEquals(-500, PreviewGeometry.pan(-700, 1000, 1000, 2), 0);
        assertEquals(120, PreviewGeometry.pan(120, 1000, 1000, 2), 0);
        assertEquals(0, PreviewGeometry.pan(50, 1000, 1200, 1), 0);
    }
}
