package diwali.video.maker;

import android.content.Context;

public class DensityUtils {

    /**
     * The logical density: densityDpi divided by 160, so an xhdpi screen gives 2.0.
     */
    private static float getDensity(Context context) {
        return context
                .getResources()
                .getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 10 dp at 2.5 gives 25 px.
        return Math.round(dp * getDensity(context));
    }

}
