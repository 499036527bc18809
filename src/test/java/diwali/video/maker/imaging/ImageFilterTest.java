/*
 * Tests cover ImageFilterProcessor and the filter classes it runs, mostly through render. render
 * builds a fresh processor, sets the source, adds the filters in order and returns the output
 * pixels as an array. The tests check that each adjustment leaves pixels exactly unchanged at its
 * neutral arguments and moves channels the expected way on a small photo. They also check that a
 * FilterChain equals running its members one after another, and that the processor keeps its
 * source and filters until reset. Finally, each strip filter except NONE must change the photo.
 */
package diwali.video.maker.imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Random;

import diwali.video.maker.effect.filter.EffectFactory;
import diwali.video.maker.effect.filter.FilterType;
import diwali.video.maker.effect.filter.FilterTypeResources;
import diwali.video.maker.filter.advanced.FilterChain;
import diwali.video.maker.filter.advanced.VignetteFilter;
import diwali.video.maker.filter.advanced.adjust.BrightnessFilter;
import diwali.video.maker.filter.advanced.adjust.ContrastFilter;
import diwali.video.maker.filter.advanced.adjust.ExposureFilter;
import diwali.video.maker.filter.advanced.adjust.HighlightShadowFilter;
import diwali.video.maker.filter.advanced.adjust.SaturationFilter;
import diwali.video.maker.filter.advanced.adjust.SharpenFilter;
import diwali.video.maker.filter.advanced.adjust.TemperatureFilter;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {
    private static final int SIZE = 9;
    /**
     * The base colour has high red (200) and low blue (60), which gives the warming and sharpening
     * checks a known gap to measure.
     */
    private static final int BASE = Color.rgb(200, 120, 60);
    private final Context context = RuntimeEnvironment.getApplication();

    /* A 9x9 photo of one colour with a grey pixel in the centre. */
    private static Bitmap photo() {
        int[] pixels = new int[SIZE * SIZE];
        Arrays.fill(pixels, BASE);
        // SIZE*SIZE/2 = 81/2 = 40, which is row 4, column 4: the exact centre.
        pixels[SIZE * SIZE / 2] = Color.rgb(100, 100, 100);
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }

    private int[] render(Bitmap source, ImageFilter... filters) {
        // Each call builds a new processor, so filters added in one render never carry over to
        // another.
        ImageFilterProcessor processor = new ImageFilterProcessor(context);
        processor.setSourceBitmap(source);
        for (ImageFilter filter : filters) {
            processor.addFilter(filter);
        }
        Bitmap out = processor.renderBitmap();
        int[] pixels = new int[out.getWidth() * out.getHeight()];
        out.getPixels(pixels, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        return pixels;
    }

    @Test
    public void adjustmentsAreTheIdentityAtTheirNeutralValues() {
        int[] pixels = new int[32 * 32];
        // The fixed seed gives the same pixels on every run. The 0xFF000000 mask keeps every pixel
        // opaque, so only the colour channels are compared.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap source = Bitmap.createBitmap(pixels, 32, 32, Bitmap.Config.ARGB_8888);
        // These arguments are the ones each filter must treat as "no change": exposure 0,
        // brightness 0, contrast 1, saturation 1, sharpen 0, equal vignette values 0.75 and 0.75,
        // temperature 5000 with 0, and highlight/shadow 0 and 1.
        ImageFilter[] neutral = {new ExposureFilter(0f), new BrightnessFilter(0f), new ContrastFilter(1f),
                new SaturationFilter(1f), new SharpenFilter(0f),
                new VignetteFilter(new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.75f, 0.75f),
                new TemperatureFilter(5000f, 0f), new HighlightShadowFilter(0f, 1f),
                EffectFactory.create(FilterType.NONE, context)};
        for (ImageFilter filter : neutral) {
            // The comparison is exact, so a single value of rounding drift fails it, and the class
            // name reports which filter drifted.
            assertArrayEquals(filter.getClass().getSimpleName(), pixels, render(source, filter));
        }
    }

    @Test
    public void adjustmentsMovePixelsTheWayTheirNamesSay() {
        Bitmap photo = photo();
        int corner = 0, centre = SIZE * SIZE / 2, nextToCentre = centre - 1;
        // Saturation 0 must leave the corner grey, with red, green and blue equal.
        int grey = render(photo, new SaturationFilter(0f))[corner];
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        int[] warmer = render(photo, new TemperatureFilter(7000f, 0f));
        // The source corner's red minus blue is 200 - 60 = 140, and warming to 7000 must widen
        // that gap.
        assertTrue(Color.red(warmer[corner]) - Color.blue(warmer[corner]) > 200 - 60);
        // Sharpening widens the step between the centre and its neighbour; a negative value narrows it.
        int[] sharper = render(photo, new SharpenFilter(1f));
        int[] softer = render(photo, new SharpenFilter(-1f));
        // nextToCentre is index 39, the centre's left neighbour, with red 200 against the centre's
        // 100, a step of 100.
        int step = 200 - 100;
        assertTrue(Color.red(sharper[nextToCentre]) - Color.red(sharper[centre]) > step);
        assertTrue(Color.red(softer[nextToCentre]) - Color.red(softer[centre]) < step);
        // Changing the vignette's third argument from 0.75 to 0 makes it darken the corner while
        // leaving the grey centre exactly as it was.
        int[] vignetted = render(photo, new VignetteFilter(new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0f, 0.75f));
        assertTrue(Color.red(vignetted[corner]) < 200);
        assertEquals(Color.rgb(100, 100, 100), vignetted[centre]);
        Bitmap brightAndDark = Bitmap.createBitmap(new int[]{Color.rgb(230, 230, 230), Color.rgb(77, 77, 77)}, 2, 1, Bitmap.Config.ARGB_8888);
        int[] highlights = render(brightAndDark, new HighlightShadowFilter(0f, 0f));
        // HighlightShadowFilter(0, 0) must lower the bright pixel (230) and leave the dark one
        // (77) alone.
        assertTrue(Color.red(highlights[0]) < 230);
        assertEquals(Color.rgb(77, 77, 77), highlights[1]);
    }

    @Test
    public void chainAppliesItsFiltersInOrder() {
        Bitmap photo = photo();
        FilterChain chain = new FilterChain();
        chain.addFilter(new BrightnessFilter(0.2f));
        chain.addFilter(new ContrastFilter(1.5f));
        assertEquals(2, chain.size());
        ImageFilterProcessor processor = new ImageFilterProcessor(context);
        processor.setSourceBitmap(photo);
        processor.addFilter(new BrightnessFilter(0.2f));
        // The first render applies brightness only. Contrast then runs in a second render, and the
        // result must equal the chain's single render.
        Bitmap halfway = processor.renderBitmap();
        int[] oneByOne = render(halfway, new ContrastFilter(1.5f));
        assertArrayEquals(oneByOne, render(photo, chain));
        // The reversed order must give a different result, which shows the chain check is
        // sensitive to order.
        assertFalse(Arrays.equals(oneByOne, render(photo, new ContrastFilter(1.5f), new BrightnessFilter(0.2f))));
    }

    @Test
    public void processorKeepsItsSourceAndFiltersUntilReset() {
        ImageFilterProcessor processor = new ImageFilterProcessor(context);
        // With no source set, renderBitmap gives null.
        assertNull(processor.renderBitmap());
        Bitmap photo = photo();
        int[] expected = render(photo, new SaturationFilter(0f));
        // The filter is added before the source, so the order of setup does not matter.
        processor.addFilter(new SaturationFilter(0f));
        processor.setSourceBitmap(photo);
        // The crop screen recycles its drawing cache before the done handler renders.
        photo.recycle();
        Bitmap out = processor.renderBitmap();
        // reset clears the source and filters, yet the bitmap already returned stays readable and
        // matches the earlier render.
        processor.reset();
        int[] pixels = new int[SIZE * SIZE];
        out.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        assertArrayEquals(expected, pixels);
        assertNull(processor.renderBitmap());
    }

    @Test
    public void filterStripStartsWithNoneAndNamesEveryType() {
        assertEquals(FilterType.NONE, FilterTypeResources.filterTypes[0]);
        Bitmap photo = photo();
        for (FilterType type : FilterTypeResources.filterTypes) {
            assertFalse(context.getString(FilterTypeResources.getNameResId(type)).isEmpty());
            if (type != FilterType.NONE) {
                // render(photo) with no filters gives the unfiltered baseline that each filter's
                // output must differ from.
                assertFalse(type.name(), Arrays.equals(render(photo), render(photo, EffectFactory.create(type, context))));
            }
        }
    }
}
