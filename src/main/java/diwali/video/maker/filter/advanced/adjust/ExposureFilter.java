package diwali.video.maker.filter.advanced.adjust;

import android.graphics.Color;

import diwali.video.maker.imaging.ImageFilter;

/* Multiplies each channel by 2^exposure (exposure -0.5 to 0.5 from the editor); 0 leaves the image as it is. */
public class ExposureFilter extends ImageFilter {
    private final float gain;

    public ExposureFilter(float exposure) {
        this.gain = (float) Math.pow(2, exposure);
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (gain == 1f) {
            return;
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = argb(Color.alpha(c), Color.red(c) / 255f * gain, Color.green(c) / 255f * gain, Color.blue(c) / 255f * gain);
        }
    }
}
