/*
 * Supplies the filter strip's types in declaration order and the string resource that names each
 * one.
 */
package diwali.video.maker.effect.filter;

import diwali.video.maker.R;

/* The filter strip's order and the name shown for each filter type. */
public class FilterTypeResources {
    /**
     * One array of all the constants, created once and shared by every reader of this field.
     */
    public static final FilterType[] filterTypes = FilterType.values();

    public static int getNameResId(FilterType type) {
        switch (type) {
            case GRAYSCALE:
                return R.string.filter_grayscale;
            case VIVID:
                return R.string.filter_vivid;
            case WARM:
                return R.string.filter_warm;
            case COOL:
                return R.string.filter_cool;
            case VIGNETTE:
                return R.string.filter_vignette;
            // NONE, and any type without its own case, is labelled filter_none.
            default:
                return R.string.filter_none;
        }
    }
}
