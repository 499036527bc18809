/*
 * Sharpens or softens the image in place by comparing each pixel with the pixels left, right,
 * above and below it, which are read from a copy taken before any writes; at the image border, a
 * neighbour outside the image is replaced by the pixel on the edge.
 */
package diwali.video.maker.filter.advanced.adjust;

import android.graphics.Color;

import diwali.video.maker.imaging.ImageFilter;

/*
 * Moves each channel away from the mean of its four neighbours (sharpen, up to 1) or towards it
 * (blur, down to -1); 0 leaves the image as it is.
 */
public class SharpenFilter extends ImageFilter {
    private final float sharpness;

    public SharpenFilter(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (sharpness == 0f) {
            return;
        }
        // Sharpening is scaled by 4, so 1 pushes a channel four times its distance from the mean.
        // Blurring is used as it is, so −1 gives c − (c − mean), which is exactly the mean.
        float weight = sharpness > 0 ? 4 * sharpness : sharpness;
        // Writes go to pixels and reads come from this copy; without it, channels already changed
        // would feed into the next pixels' means.
        int[] source = pixels.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = source[y * width + x];
                int left = source[y * width + Math.max(x - 1, 0)];
                int right = source[y * width + Math.min(x + 1, width - 1)];
                int up = source[Math.max(y - 1, 0) * width + x];
                int down = source[Math.min(y + 1, height - 1) * width + x];
                float meanRed = (Color.red(left) + Color.red(right) + Color.red(up) + Color.red(down)) / 4f;
                float meanGreen = (Color.green(left) + Color.green(right) + Color.green(up) + Color.green(down)) / 4f;
                float meanBlue = (Color.blue(left) + Color.blue(right) + Color.blue(up) + Color.blue(down)) / 4f;
                // For example, red 100 with a mean of 80 and sharpness 0.5 (weight 2) gives 100 +
                // 2·20 = 140, then 140 / 255 for argb, which clamps the result.
                pixels[y * width + x] = argb(Color.alpha(c), (Color.red(c) + weight * (Color.red(c) - meanRed)) / 255f,
                        (Color.green(c) + weight * (Color.green(c) - meanGreen)) / 255f,
                        (Color.blue(c) + weight * (Color.blue(c) - meanBlue)) / 255f);
            }
        }
    }
}
