/*
 * Robolectric tests drive DVM_SplashActivity through its launcher start-up. Each test opens the
 * activity with openSplash and advances the paused main looper with idle so that posted work and
 * timers run. It then checks the views, the "Prefrences" SharedPreferences that the splash fills
 * from the config, and the static returnToLauncher flag. The offline tests set the shadow
 * ConnectivityManager's active NetworkInfo to null and later put it back. withConfig rewrites the
 * config file on disk around one run and restores it in a finally block.
 */
package diwali.video.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import diwali.video.maker.R;
import diwali.video.maker.UpdateChecker;

/** Start-up: Remote Config into the preferences, the update check, the start button, offline retry. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE. Every assertion on stored config reads this file, so its
     * name must stay spelled exactly as it is here, or each getString returns its default.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Prefrences", 0);

    @Before
    @After
    public void resetReturnFlag() {
        DVM_SplashActivity.returnToLauncher = false;
    }

    /**
     * The MAIN/LAUNCHER intent starts the splash as the home screen would, and setup() takes it
     * through create, start, resume and visible before the instance is returned.
     */
    static DVM_SplashActivity openSplash() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), DVM_SplashActivity.class.getName());
        return Robolectric.buildActivity(DVM_SplashActivity.class, intent).setup().get();
    }

    /**
     * The main looper only runs tasks that fall due inside the window, so idle(1000) runs what is
     * posted up to 1 s ahead on the fake clock, and idle(5000) reaches the offline retry.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensFetchesRemoteConfigAndStartOpensTheLauncher() {
        DVM_SplashActivity splash = openSplash();
        idle(1000);
        View start = splash.findViewById(R.id.btn_start);

        // Once the config has arrived, the start button replaces the lottie animation.
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.lottie_splash).getVisibility());
        // diwali_video_maker of stubs/remote-config.json, stored key by key
        assertEquals("http://127.0.0.1:8080/", prefs.getString("frames_and_transition", null));
        assertEquals("http://127.0.0.1:8080/privacy_policy.html", prefs.getString("policy", null));
        assertTrue(prefs.getString("ad_data", "").contains("Interstitial_SplashActivity"));
        // the update check: version 1 is no update, so the splash may return to the launcher
        assertEquals(1, prefs.getLong("version", 0));
        assertEquals("diwali.video.maker", prefs.getString("redirect_link", null));
        assertTrue(DVM_SplashActivity.returnToLauncher);

        // The click must both launch DVM_LauncherActivity and finish the splash, so that going
        // back from the launcher does not land here.
        start.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DVM_LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineShowsTheNoInternetDialogAndRetryFetchesOnceOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network is saved so it can be restored later. Setting null makes the splash
        // find no connection while it is being created.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        DVM_SplashActivity splash = openSplash();
        // The no-internet dialog is shown during setup, so it is the latest dialog here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // still offline: after 5 s a new dialog
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        idle(5000);
        Dialog again = ShadowDialog.getLatestDialog();
        // assertNotSame proves that the retry builds a new dialog rather than showing the
        // dismissed one again.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        again.findViewById(R.id.btn_ok).performClick();
        // Six seconds covers the 5 s retry delay plus the fetch, after which the button shows and
        // the config key is stored.
        idle(6000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_start).getVisibility());
        assertEquals("http://127.0.0.1:8080/", prefs.getString("frames_and_transition", null));
    }

    @Test
    public void comingBackOnlineAfterLeavingTheOfflineSplashFetchesTheConfig() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A bare ActivityController is used instead of openSplash so the lifecycle steps can be
        // driven one at a time.
        ActivityController<DVM_SplashActivity> splash = Robolectric.buildActivity(DVM_SplashActivity.class).setup();
        // home: the no-internet dialog goes; the network comes back before the user does
        splash.userLeaving().pause().stop();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restart, start and resume replay the return from home. The splash must notice the
        // network inside 1 s, show the start button and not bring the dialog back.
        splash.restart().start().resume();
        idle(1000);
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.btn_start).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs with diwali_video_maker of the Remote Config stand-in's settings file replaced, then puts the file back. */
    private static void withConfig(String config, Runnable run) throws IOException {
        Path file = Paths.get("stubs/remote-config.json");
        // The bytes are read before the overwrite, so the finally block restores them even when an
        // assertion inside run throws, and later tests see the normal config.
        byte[] saved = Files.readAllBytes(file);
        Files.write(file, ("{\"diwali_video_maker\":" + config + "}").getBytes());
        try {
            run.run();
        } finally {
            Files.write(file, saved);
        }
    }

    @Test
    public void aConfigLackingAKeyOrWithAShowValueThatIsNoNumberStillShowsTheStartButton() throws IOException {
        // keys is a full config that stops right after "show":, so each variant only adds the show
        // value and the closing brackets.
        String keys = "{\"frames_and_transition\":\"u\",\"policy\":\"p\",\"update\":{},\"ad_data\":[{\"placementName\":"
                + "\"Interstitial_SplashActivity\",\"googleId\":\"g\",\"facebookId\":\"f\",\"show\":";
        // There are three configs: one with just frames_and_transition, one ending
        // ...,"show":"x"}]} and one ending ...,"show":null}]}.
        for (String config : new String[]{"{\"frames_and_transition\":\"u\"}", keys + "\"x\"}]}", keys + "null}]}"}) {
            withConfig(config, () -> {
                // The flag is cleared on each pass because every iteration opens a new splash
                // within the same test.
                resetReturnFlag();
                DVM_SplashActivity splash = openSplash();
                idle(1000);
                assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_start).getVisibility());
            });
        }
    }

    @Test
    public void aFailedUpdateInfoRequestLetsTheSplashGoOnAsWithNoUpdate() {
        DVM_SplashActivity splash = openSplash();
        idle(1000);
        // Clearing the flag after the splash's own check means only the manual checker run below
        // can raise it again.
        resetReturnFlag();
        // Version 5 replaces the stored update info, so the flag cannot come from the earlier
        // version 1 answer.
        prefs.edit().putString("update", "{\"version\":5,\"update_msg\":\"\",\"redirect_link\":\"\"}").commit();
        UpdateChecker checker = new UpdateChecker();
        checker.checkForUpdate(splash);
        // the store's answer (its stand-in always has one): the request failed
        checker.onFailure(new Exception("offline"));
        assertTrue(DVM_SplashActivity.returnToLauncher);
    }

    @Test
    public void splashPlacementOfAdDataSetsTheShowModeAndEveryModeEndsInTheStartButton() {
        DVM_SplashActivity splash = openSplash();
        idle(1000);
        View start = splash.findViewById(R.id.btn_start);
        for (int mode = 0; mode <= 4; mode++) {
            // matched without case; entries lacking an id are skipped; the app-start id is kept
            prefs.edit().putString("ad_data", "[{\"placementName\":\"interstitial_splashactivity\",\"googleId\":\"g\","
                    + "\"facebookId\":\"f\",\"show\":\"" + mode + "\"},{\"placementName\":\"Interstitial_SplashActivity\","
                    + "\"googleId\":\"g\",\"show\":\"9\"},{\"placementName\":\"App_start_ad_id\",\"googleId\":\"start" + mode
                    + "\",\"facebookId\":\"\",\"show\":\"1\"}]").commit();
            // Hiding the button before each load means the VISIBLE check proves this round showed
            // it, not an earlier one.
            start.setVisibility(View.INVISIBLE);
            splash.loadInterstitialAds();
            idle(1000);
            // With mode 2, the first entry gives 2. The second entry's 9 would fail this check,
            // and the App_start_ad_id entry stores "start2" under that key.
            assertEquals(mode, splash.interstitialShowMode);
            assertEquals("start" + mode, prefs.getString("App_start_ad_id", null));
            // the stand-in ads never fill: the start button shows after the last network fails
            assertEquals(View.VISIBLE, start.getVisibility());
        }
    }
}
