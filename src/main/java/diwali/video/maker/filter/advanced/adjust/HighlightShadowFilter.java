/*
 * Scales all three channels of each pixel in place by one gain worked out from the pixel's
 * luminance, so dark pixels brighten and bright pixels darken while the ratio between channels
 * stays the same until argb clamps them.
 */
package diwali.video.maker.filter.advanced.adjust;

import android.graphics.Color;

import diwali.video.maker.imaging.ImageFilter;

/*
 * Lifts dark pixels as shadows grows from 0 to 1, and darkens bright pixels as highlights falls
 * from 1 to 0; shadows 0 with highlights 1 leaves the image as it is.
 */
public class HighlightShadowFilter extends ImageFilter {
    private final float shadows;
    private final float highlights;

    public HighlightShadowFilter(float shadows, float highlights) {
        this.shadows = shadows;
        this.highlights = highlights;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (shadows == 0f && highlights == 1f) {
            return;
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // White gives 0.3 × 765 / 255 = 0.9, not 1, so this luminance tops out at 0.9.
            float luminance = 0.3f * (Color.red(c) + Color.green(c) + Color.blue(c)) / 255f;
            // Black is skipped because the gain below divides by luminance.
            if (luminance <= 0f) {
                continue;
            }
            // At shadows 0 this is −0.76·L², which the clamp below turns into no lift; at shadows
            // 1 and L = 0.1 it is 0.316 − 0.076 − 0.1 ≈ 0.14.
            double shadow = Math.pow(luminance, 1 / (shadows + 1.0)) - 0.76 * Math.pow(luminance, 2 / (shadows + 1.0)) - luminance;
            double highlight = 1 - (Math.pow(1 - luminance, 1 / (2.0 - highlights)) - 0.8 * Math.pow(1 - luminance, 2 / (2.0 - highlights))) - luminance;
            // Dividing by 255 turns the 0..255 channels into argb's [0,1] range; for L = 0.1
            // lifted by 0.14, the gain is 2.4 / 255.
            float gain = (float) (luminance + Math.max(0, Math.min(1, shadow)) + Math.max(-1, Math.min(0, highlight))) / luminance / 255f;
            pixels[i] = argb(Color.alpha(c), Color.red(c) * gain, Color.green(c) * gain, Color.blue(c) * gain);
        }
    }
}
