package diwali.video.maker.filter.advanced;

import java.util.ArrayList;

import diwali.video.maker.imaging.ImageFilter;

/* Applies its filters one after another, in the order they were added. */
public class FilterChain extends ImageFilter {
    private final ArrayList<ImageFilter> filters = new ArrayList<>();

    public void addFilter(ImageFilter filter) {
        filters.add(filter);
    }

    public int size() {
        return filters.size();
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (ImageFilter filter : filters) {
            filter.apply(pixels, width, height);
        }
    }
}
