package diwali.video.maker.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.app.AppCompatDelegate;

import diwali.video.maker.MyApplication;

/**
 * Window, view and preference helpers shared by the screens.
 */
public final class ViewUtils {
    /** Preference key of the time (millis) the app was last opened. */
    public static final String LAST_TIME_KEY = "last_time";

    private static SharedPreferences preferences;

    private ViewUtils() {
    }

    public static void setPreferences(SharedPreferences prefs) {
        preferences = prefs;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static void setNavigationBarBlack(Activity activity) {
        activity.getWindow().setNavigationBarColor(Color.BLACK);
    }

    /** Scales the view down while it is pressed; the touch is not consumed, so clicks still run. */
    @SuppressLint("ClickableViewAccessibility")
    public static void addPressAnimation(Context context, View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        break;
                }
                return false;
            }
        });
    }

    /** Turns the view round its centre without end. */
    public static void startRotateAnimation(View view, Context context) {
        RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(2000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotate);
    }

    /** Applies the night mode saved by MyApplication.setNightMode. */
    public static void applyNightMode(Context context) {
        AppCompatDelegate.setDefaultNightMode(MyApplication.isNightMode(context)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** Display size in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    /** Draws the view, at its laid-out size, into a new bitmap. */
    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
