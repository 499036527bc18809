package diwali.video.maker.imaging;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

/* Renders a copy of its source pixels through its filters, in the order they were added. */
public class ImageFilterProcessor {
    private final ArrayList<ImageFilter> filters = new ArrayList<>();
    private int[] source;
    private int width;
    private int height;

    public ImageFilterProcessor(Context context) {
    }

    public void reset() {
        filters.clear();
        source = null;
    }

    /* Copies the pixels now, so the caller may recycle the bitmap; the filters are kept. */
    public void setSourceBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            source = null;
            return;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        source = new int[width * height];
        bitmap.getPixels(source, 0, width, 0, 0, width, height);
    }

    public void addFilter(ImageFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    /* Returns a new bitmap of the filtered source, or null when there is no source. */
    public Bitmap renderBitmap() {
        if (source == null) {
            return null;
        }
        int[] pixels = source.clone();
        for (ImageFilter filter : filters) {
            filter.apply(pixels, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
