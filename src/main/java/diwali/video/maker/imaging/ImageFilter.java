package diwali.video.maker.imaging;

/* A photo filter working on ARGB pixels; this base filter leaves them as they are. */
public class ImageFilter {

    /* Transforms the pixels of a width x height image in place. */
    public void apply(int[] pixels, int width, int height) {
    }

    /* Packs channels given in [0,1] (clamped, rounded to 0..255) with the given alpha. */
    protected static int argb(int alpha, float red, float green, float blue) {
        return alpha << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
    }
}
