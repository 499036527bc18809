package diwali.video.maker.model;

import android.graphics.Bitmap;

import diwali.video.maker.effect.filter.FilterType;

/**
 * One entry of the crop screen's filter strip: a thumbnail drawn with the filter, its type and
 * its name.
 */
public class FilterItem {
    private Bitmap bitmap;
    private final FilterType type;
    private String name;

    public FilterItem(Bitmap bitmap, FilterType type, String name) {
        this.bitmap = bitmap;
        this.type = type;
        this.name = name;
    }

    public FilterItem(FilterType type) {
        this.type = type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FilterType getType() {
        return type;
    }
}
