package diwali.video.maker.filter.advanced.adjust;

import android.graphics.Color;

import diwali.video.maker.imaging.ImageFilter;

/* Moves each channel from the pixel's luminance by the factor saturation: 0 is grey, 1 leaves the image as it is. */
public class SaturationFilter extends ImageFilter {
    private final float saturation;

    public SaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (saturation == 1f) {
            return;
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float r = Color.red(c) / 255f, g = Color.green(c) / 255f, b = Color.blue(c) / 255f;
            float luminance = 0.2125f * r + 0.7154f * g + 0.0721f * b;
            pixels[i] = argb(Color.alpha(c), luminance + saturation * (r - luminance),
                    luminance + saturation * (g - luminance), luminance + saturation * (b - luminance));
        }
    }
}
