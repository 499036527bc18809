/*
 * Recolours each pixel in place in two steps. If tint is non-zero, the pixel goes through YIQ,
 * where only Q moves, and comes back. Then each channel moves towards or away from an overlay of
 * itself with the fixed warm colour, by a weight taken from the temperature.
 */
package diwali.video.maker.filter.advanced.adjust;

import android.graphics.Color;

import diwali.video.maker.imaging.ImageFilter;

/*
 * White balance: above 5000 K the image warms (towards orange), below it cools (towards blue);
 * tint shifts green (negative) or magenta (positive). 5000 K with tint 0 leaves the image as it is.
 */
public class TemperatureFilter extends ImageFilter {
    private static final float[] WARM = {0.93f, 0.54f, 0f};
    private final float temperature;
    private final float tint;

    public TemperatureFilter(float temperature, float tint) {
        this.temperature = temperature;
        this.tint = tint;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (temperature == 5000f && tint == 0f) {
            return;
        }
        // The weight is negative below 5000, which pushes channels away from the warm overlay, and
        // the slope is steeper on that side: 4000 gives −0.4, while 6000 gives only 0.06.
        float weight = temperature < 5000 ? 0.0004f * (temperature - 5000) : 0.00006f * (temperature - 5000);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float[] rgb = {Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f};
            if (tint != 0f) {
                float y = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
                float in = 0.596f * rgb[0] - 0.274f * rgb[1] - 0.322f * rgb[2];
                float q = 0.212f * rgb[0] - 0.523f * rgb[1] + 0.311f * rgb[2];
                // Tint 100 adds 0.05226 to Q, and Q is kept within ±0.5226.
                q = Math.max(-0.5226f, Math.min(0.5226f, q + tint / 100f * 0.05226f));
                rgb[0] = y + 0.956f * in + 0.621f * q;
                rgb[1] = y - 0.272f * in - 0.647f * q;
                rgb[2] = y - 1.105f * in + 1.702f * q;
            }
            for (int k = 0; k < 3; k++) {
                // Overlay multiplies dark channels and screens bright ones; for red 0.25 this is
                // 2·0.25·0.93 = 0.465.
                float overlay = rgb[k] < 0.5f ? 2 * rgb[k] * WARM[k] : 1 - 2 * (1 - rgb[k]) * (1 - WARM[k]);
                rgb[k] += weight * (overlay - rgb[k]);
            }
            pixels[i] = argb(Color.alpha(c), rgb[0], rgb[1], rgb[2]);
        }
    }
}
