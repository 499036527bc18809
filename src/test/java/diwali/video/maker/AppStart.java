package diwali.video.maker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import diwali.video.maker.activity.DVM_LauncherActivity;
import diwali.video.maker.activity.DVM_SplashActivity;
import diwali.video.maker.util.ViewUtils;

/**
 * Starts the app in Robolectric as its launcher icon does (README "Start"), with the content server running:
 * the splash until its start button shows, then a tap on start and the launcher it opens; saves a screenshot of
 * each as target/start-splash.png and target/start-launcher.png. Not a test of the normal run (no *Test name):
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @ClassRule
    public static ContentServerRule server = new ContentServerRule();

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), DVM_SplashActivity.class.getName());
        DVM_SplashActivity splash = Robolectric.buildActivity(DVM_SplashActivity.class, launch).setup().get();
        View start = splash.findViewById(R.id.btn_start);
        runUntil(() -> start.getVisibility() == View.VISIBLE);
        idle(1000);
        save(splash, "start-splash.png");

        start.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        DVM_LauncherActivity launcher = Robolectric.buildActivity(DVM_LauncherActivity.class, next).setup().get();
        ImageView icon = launcher.findViewById(R.id.iv_app_icon2);
        runUntil(() -> icon.getDrawable() != null || launcher.findViewById(R.id.ry_moreapps).getVisibility() == View.GONE);
        idle(1000);
        save(launcher, "start-launcher.png");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (up to 20 s) until done. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("the screen did not get there in 20 s");
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        Bitmap screen = ViewUtils.viewToBitmap(activity.getWindow().getDecorView());
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }
}
