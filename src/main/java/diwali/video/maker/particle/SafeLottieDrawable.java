package diwali.video.maker.particle;

import android.graphics.Canvas;

import com.airbnb.lottie.LottieDrawable;

/**
 * A null canvas never reaches LottieDrawable.draw.
 */
public class SafeLottieDrawable extends LottieDrawable {
    // Skips drawing when no canvas is given
    @Override
    public void draw(Canvas canvas) {
        if (canvas != null) {
            super.draw(canvas);
        }
    }
}
