package diwali.video.maker.filter.advanced.adjust;

import android.graphics.Color;

import diwali.video.maker.imaging.ImageFilter;

/* Multiplies each channel by brightness; 1 leaves the image as it is. */
public class BrightnessFilter extends ImageFilter {
    private final float brightness;

    public BrightnessFilter(float brightness) {
        this.brightness = brightness;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (brightness == 1f) {
            return;
        }
        float gain = brightness / 255f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = argb(Color.alpha(c), Color.red(c) * gain, Color.green(c) * gain, Color.blue(c) * gain);
        }
    }
}
