package diwali.video.maker.filter.advanced.adjust;

import android.graphics.Color;

import diwali.video.maker.imaging.ImageFilter;

/* Multiplies each channel by 2^exposure; 0 leaves the image as it is. */
public class ExposureFilter extends ImageFilter {
    private final float exposure;

    public ExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (exposure == 0f) {
            return;
        }
        float gain = (float) Math.pow(2, exposure) / 255f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = argb(Color.alpha(c), Color.red(c) * gain, Color.green(c) * gain, Color.blue(c) * gain);
        }
    }
}
