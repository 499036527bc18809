/*
 * Maps a FilterType to a freshly built ImageFilter on each call, so no two callers share a filter
 * object.
 */
package diwali.video.maker.effect.filter;

import android.content.Context;
import android.graphics.PointF;

import diwali.video.maker.filter.advanced.FilterChain;
import diwali.video.maker.filter.advanced.VignetteFilter;
import diwali.video.maker.filter.advanced.adjust.ContrastFilter;
import diwali.video.maker.filter.advanced.adjust.SaturationFilter;
import diwali.video.maker.filter.advanced.adjust.TemperatureFilter;
import diwali.video.maker.imaging.ImageFilter;

/* Builds a new filter for a preset type; NONE gives a filter that leaves the photo as it is. */
public class EffectFactory {

    public static ImageFilter create(FilterType type, Context context) {
        switch (type) {
            case GRAYSCALE:
                // Saturation 0 removes all colour.
                return new SaturationFilter(0f);
            case VIVID: {
                // Saturation is raised first and contrast second, since the chain applies filters
                // in the order they are added.
                FilterChain chain = new FilterChain();
                chain.addFilter(new SaturationFilter(1.5f));
                chain.addFilter(new ContrastFilter(1.2f));
                return chain;
            }
            case WARM:
                return new TemperatureFilter(6500f, 0f);
            case COOL:
                return new TemperatureFilter(3500f, 0f);
            case VIGNETTE:
                // Centred in the photo and fading to black: nothing changes within 0.3 of the
                // centre, and the photo is fully black at 0.75 and beyond, in unit coordinates.
                return new VignetteFilter(new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.3f, 0.75f);
            default:
                // NONE, and any type without its own case, falls through to here.
                return new ImageFilter();
        }
    }
}
