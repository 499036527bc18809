package diwali.video.maker.filter.advanced.adjust;

import android.graphics.Color;

import diwali.video.maker.imaging.ImageFilter;

/* Spreads channels away from mid-grey by the factor contrast (0.5 to 1.5 from the editor); 1 leaves the image as it is. */
public class ContrastFilter extends ImageFilter {
    private final float contrast;

    public ContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (contrast == 1f) {
            return;
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = argb(Color.alpha(c), (Color.red(c) / 255f - 0.5f) * contrast + 0.5f,
                    (Color.green(c) / 255f - 0.5f) * contrast + 0.5f, (Color.blue(c) / 255f - 0.5f) * contrast + 0.5f);
        }
    }
}
