package diwali.video.maker.effect.filter;

/* The preset filters of the crop screen's filter strip; NONE, the unfiltered photo, comes first. */
public enum FilterType {
    NONE,
    GRAYSCALE,
    VIVID,
    WARM,
    COOL,
    VIGNETTE
}
