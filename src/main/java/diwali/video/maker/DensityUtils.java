package diwali.video.maker;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtils {

    /**
     * Uses physical horizontal dpi divided by 160, so 320 xdpi gives 2.0.
     */
    private static float getDensity(Context context) {
        return context
                .getResources()
                .getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 10 dp at 2.5 gives 25 px.
        return Math.round(dp * getDensity(context));
    }

}
