package diwali.video.maker.filter.advanced.adjust;

import android.graphics.Color;

import diwali.video.maker.imaging.ImageFilter;

/* Adds brightness (a fraction of the full range, -0.5 to 0.5 from the editor) to each channel; 0 leaves the image as it is. */
public class BrightnessFilter extends ImageFilter {
    private final float brightness;

    public BrightnessFilter(float brightness) {
        this.brightness = brightness;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (brightness == 0f) {
            return;
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = argb(Color.alpha(c), Color.red(c) / 255f + brightness, Color.green(c) / 255f + brightness,
                    Color.blue(c) / 255f + brightness);
        }
    }
}
