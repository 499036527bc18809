/*
 * For each pixel, measures the distance of its centre from center, maps it into 0..1 between start
 * and end, and eases it with smoothstep. It then mixes the pixel's RGB towards color by that
 * amount while keeping alpha.
 */
package diwali.video.maker.filter.advanced;

import android.graphics.Color;
import android.graphics.PointF;

import diwali.video.maker.imaging.ImageFilter;

/*
 * Blends towards color (RGB in [0,1]) with the distance from center, in unit coordinates: nothing
 * inside start, fully at end and beyond, smoothly between.
 */
public class VignetteFilter extends ImageFilter {
    private final PointF center;
    private final float[] color;
    private final float start;
    private final float end;

    public VignetteFilter(PointF center, float[] color, float start, float end) {
        this.center = center;
        this.color = color;
        this.start = start;
        this.end = end;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // x and y are divided by width and height separately, so on a non-square image the
                // faded region is an ellipse.
                float u = (x + 0.5f) / width - center.x;
                float v = (y + 0.5f) / height - center.y;
                float d = (float) Math.sqrt(u * u + v * v);
                // When end is not above start the edge is hard: a distance at or past end gets
                // full color, anything nearer none. Otherwise, e.g. start 0.3, end 0.75 and d
                // 0.525 give t 0.5.
                float t = end <= start ? (d >= end ? 1f : 0f) : Math.max(0f, Math.min(1f, (d - start) / (end - start)));
                // Pixels within start are skipped, so they stay exactly as they were.
                if (t == 0f) {
                    continue;
                }
                // Smoothstep: t 0.5 stays 0.5 while t 0.25 gives 0.15625, so the fade eases in and
                // out at both edges.
                float percent = t * t * (3 - 2 * t);
                int c = pixels[y * width + x];
                pixels[y * width + x] = argb(Color.alpha(c),
                        Color.red(c) / 255f * (1 - percent) + color[0] * percent,
                        Color.green(c) / 255f * (1 - percent) + color[1] * percent,
                        Color.blue(c) / 255f * (1 - percent) + color[2] * percent);
            }
        }
    }
}
