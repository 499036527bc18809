/*
 * Robolectric tests check EffectConfig's frame generators. They cover Effect.getFrame(src, src,
 * index, count) for zoom and pan, Transition.getFrame(from, to, index) across TRANSITION_FRAMES,
 * and the resources each Theme points to. Synthetic bitmaps make the results readable pixel by
 * pixel. In framed() a black border shows which edges a window cut, and in gradient() red varies
 * along one axis so the two photos differ everywhere. Pixels are judged by their red channel alone
 * through dark.
 */
package diwali.video.maker.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;

import diwali.video.maker.theme.Theme;

@RunWith(RobolectricTestRunner.class)
public class EffectConfigTest {
    /**
     * N is the frame count passed to each effect, so index 0 is the first frame and 56 the last.
     */
    private static final int W = 50, H = 40, N = 57;

    /* White photo with a 3-pixel black border, so a zoomed or panned window shows which edges it cut. */
    private static Bitmap framed() {
        int[] pixels = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The border covers x 0..2 and 47..49, and y 0..2 and 37..39.
                boolean border = x < 3 || y < 3 || x >= W - 3 || y >= H - 3;
                pixels[y * W + x] = border ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap gradient(boolean horizontal, int color) {
        int[] pixels = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Red runs from 0 in the first column to 255 in the last: x = 49 gives 49*255/49 =
                // 255, and x = 25 gives 130.
                int level = (horizontal ? x * 255 / (W - 1) : y * 255 / (H - 1));
                pixels[y * W + x] = Color.rgb(level, Color.green(color), Color.blue(color));
            }
        }
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static boolean dark(Bitmap bitmap, int x, int y) {
        // framed pixels are pure black or white, so a red value under 128 separates them, even
        // where scaling blends the two.
        return Color.red(bitmap.getPixel(x, y)) < 128;
    }

    @Test
    public void zoomInStartsOnThePhotoAndEndsInsideIt() {
        Bitmap src = framed();
        Bitmap first = EffectConfig.Effect.ZOOM_IN.getFrame(src, src, 0, N);
        Bitmap last = EffectConfig.Effect.ZOOM_IN.getFrame(src, src, N - 1, N);
        // Frame 0 must match the source exactly, meaning the zoom starts at scale 1.
        assertArrayEquals(pixels(src), pixels(first));
        assertEquals(W, last.getWidth());
        assertEquals(H, last.getHeight());
        // At 1.2x around the centre the 3-pixel border is cut off on every side.
        assertFalse(dark(last, 0, 0));
        assertFalse(dark(last, W - 1, H - 1));
        assertFalse(dark(last, W / 2, H / 2));
        // The same source is passed for every index, so getFrame must leave it usable.
        assertFalse(src.isRecycled());
        assertNull(EffectConfig.Effect.ZOOM_IN.getFrame(null, null, 0, N));
    }

    @Test
    public void panLeftToRightMovesTheWindowAcross() {
        Bitmap src = framed();
        Bitmap first = EffectConfig.Effect.PAN_LEFT_TO_RIGHT.getFrame(src, src, 0, N);
        Bitmap last = EffectConfig.Effect.PAN_LEFT_TO_RIGHT.getFrame(src, src, N - 1, N);
        // The first window sits at the left, so its left column shows the border while its right
        // column does not. The last window is the mirror case.
        assertTrue(dark(first, 0, H / 2));
        assertFalse(dark(first, W - 1, H / 2));
        assertFalse(dark(last, 0, H / 2));
        assertTrue(dark(last, W - 1, H / 2));
        assertEquals(W, last.getWidth());
        assertEquals(H, last.getHeight());
    }

    @Test
    public void everyTransitionGoesFromTheOutgoingToTheIncomingPhoto() {
        Bitmap from = gradient(true, Color.rgb(0, 40, 200));
        Bitmap to = gradient(false, Color.rgb(0, 220, 10));
        // TRANSITION_FRAMES must be 12, giving indices 0 to 11 and a middle index of 11/2 = 5.
        int last = (int) EffectConfig.TRANSITION_FRAMES - 1;
        assertEquals(11, last);
        for (EffectConfig.Transition transition : EffectConfig.Transition.values()) {
            assertArrayEquals(transition.name(), pixels(from), pixels(transition.getFrame(from, to, 0)));
            assertArrayEquals(transition.name(), pixels(to), pixels(transition.getFrame(from, to, last)));
            int[] middle = pixels(transition.getFrame(from, to, last / 2));
            // A transition that jumped straight from one photo to the other would fail here,
            // because the middle frame matches neither end.
            assertFalse(transition.name(), Arrays.equals(pixels(from), middle) || Arrays.equals(pixels(to), middle));
        }
    }

    @Test
    public void everyThemeHasTransitionsMusicAndThumbnail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Theme.Shine, Theme.values()[0]);
        for (Theme theme : Theme.values()) {
            // Callers pick index % (size - 1), so one transition is not enough.
            assertTrue(theme.name(), theme.getTransitions().size() >= 2);
            try (InputStream in = context.getResources().openRawResource(theme.getMusicResId())) {
                // Reading four bytes shows that the raw music resource resolves and is not empty.
                assertTrue(theme.name(), in.read(new byte[4]) == 4);
            }
            assertNotNull(theme.name(), context.getDrawable(theme.getThumbId()));
        }
    }
}
