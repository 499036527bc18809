package diwali.video.maker.filter.advanced.adjust;

/* Multiplies each channel by 2^exposure; 0 leaves the image as it is. */
public class ExposureFilter extends BrightnessFilter {

    public ExposureFilter(float exposure) {
        super((float) Math.pow(2, exposure));
    }
}
