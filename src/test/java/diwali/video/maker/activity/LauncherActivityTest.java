/*
 * Drives the launcher under Robolectric, mostly after arriving the way a user does, through the
 * splash screen that stores the Remote Config values the launcher reads. A class-wide content
 * server rule answers the more-apps request and hosts the privacy policy URL the launcher opens.
 * Each test clicks real views or dialog items, then checks the intents recorded by the shadow
 * activity, values saved in the "Prefrences" shared preferences, and static and instance state of
 * MyApplication. Storage and camera permissions are granted before every test. The default locale
 * and the splash's returnToLauncher flag are put back after each test, since the language test and
 * the splash path change them.
 */
package diwali.video.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import diwali.video.maker.AllApp;
import diwali.video.maker.ContentServerRule;
import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.data.AppDataListener;
import diwali.video.maker.model.GalleryItem;

/** The launcher's jobs: create video, my videos, share, privacy, settings, more apps, exit. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The rule is static, so one server serves every test in the class.
     */
    @ClassRule
    public static ContentServerRule server = new ContentServerRule();

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Prefrences", 0);
    /**
     * Captured at construction so restore can undo the language switch made by the settings test.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(STORAGE);
    }

    @After
    public void restore() {
        Locale.setDefault(defaultLocale);
        DVM_SplashActivity.returnToLauncher = false;
    }

    /** As a user gets there: the splash stores Remote Config, then its start button opens the launcher. */
    private DVM_LauncherActivity openFromSplash() {
        DVM_SplashActivity splash = SplashActivityTest.openSplash();
        // Lets the splash finish its timed work before its start button is pressed.
        SplashActivityTest.idle(1000);
        splash.findViewById(R.id.btn_start).performClick();
        // The launcher is built from the exact intent the splash started, so any extras it carries
        // reach the launcher.
        return Robolectric.buildActivity(DVM_LauncherActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    private static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds, each sleeping 100 ms of real time for network and image threads and
        // then advancing the main looper by the same amount. That gives about ten seconds before
        // the last check is returned.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    private Intent next(DVM_LauncherActivity launcher) {
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void opensFromTheSplashAndShowsItsViews() {
        DVM_LauncherActivity launcher = openFromSplash();
        for (int id : new int[]{R.id.btnCreateVideo, R.id.btnViewVideo, R.id.imageshare, R.id.ry_privacy_policy, R.id.iv_setting}) {
            assertTrue(launcher.findViewById(id).isShown());
        }
        // no native ad (show "0"): the placeholder goes, the popup is closed
        SplashActivityTest.idle(100);
        assertEquals(View.GONE, launcher.findViewById(R.id.custom_ad_container).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.ly_show_ad).getVisibility());
    }

    @Test
    public void createVideoAsksPermissionThenStoresTheAspectResetsTheProjectAndOpensImageSelection() {
        // Denying first shows that Create Video asks for permission with an alert instead of
        // opening the aspect dialog.
        shadowOf(app).denyPermissions(STORAGE);
        DVM_LauncherActivity launcher = openFromSplash();
        ShadowAlertDialog.reset();
        launcher.findViewById(R.id.btnCreateVideo).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(app).grantPermissions(STORAGE);

        String[] orientations = {"landscape", "potrait", "square"};
        int[][] sizes = {{720, 480}, {480, 720}, {720, 720}};
        int[] choices = {R.id.ly_landscape, R.id.ly_potrait, R.id.ly_square};
        MyApplication project = MyApplication.getInstance();
        // Each pass dirties the project state first, so the asserts prove the aspect choice resets
        // it every time, not only on first use.
        for (int i = 0; i < 3; i++) {
            project.addSelectedImage(new GalleryItem());
            project.selectedFrames.add("frame");
            project.setMusicData(new AppDataListener());
            project.setImageDuration(5f);
            project.setSelectedFrame(3);
            project.setEditMode(true);
            MyApplication.isFromEdit = true;

            launcher.findViewById(R.id.btnCreateVideo).performClick();
            Dialog aspect = ShadowDialog.getLatestDialog();
            aspect.findViewById(choices[i]).performClick();
            assertFalse(aspect.isShowing());

            // Landscape gives 720 by 480, portrait 480 by 720 and square 720 by 720.
            assertEquals(orientations[i], MyApplication.orientation);
            assertEquals(sizes[i][0], MyApplication.videoWidth);
            assertEquals(sizes[i][1], MyApplication.videoHeight);
            assertTrue(project.getSelectedImages().isEmpty());
            assertTrue(project.selectedFrames.isEmpty());
            assertNull(project.getMusicData());
            // The image duration returns to 2 seconds and the frame index to 0.
            assertEquals(2f, project.getImageDuration(), 0f);
            assertEquals(0, project.getSelectedFrame());
            assertFalse(project.isEditModeEnable);
            assertFalse(MyApplication.isFromEdit);
            assertEquals(ImageSelectionActivity.class.getName(), next(launcher).getComponent().getClassName());
        }
    }

    @Test
    public void myVideosOpensTheAlbumShareSendsTheTextAndPrivacyOpensTheStoredPolicy() {
        DVM_LauncherActivity launcher = openFromSplash();

        launcher.findViewById(R.id.btnViewVideo).performClick();
        Intent album = next(launcher);
        assertEquals(DVM_VideoAlbumActivity.class.getName(), album.getComponent().getClassName());
        // The default of true passed here means the launcher must put the extra explicitly as
        // false.
        assertFalse(album.getBooleanExtra("EXTRA_FROM_VIDEO", true));

        launcher.findViewById(R.id.imageshare).performClick();
        Intent share = next(launcher);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text ends with the store details query for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=diwali.video.maker"));

        launcher.findViewById(R.id.ry_privacy_policy).performClick();
        Intent policy = next(launcher);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // The policy URL comes from what the splash stored, which points at the local server.
        assertEquals("http://127.0.0.1:8080/privacy_policy.html", policy.getDataString());
    }

    @Test
    public void settingsShareShowPrivacyAndVersionRestartInTheChosenLanguageAndApplyNightMode() {
        DVM_LauncherActivity launcher = openFromSplash();

        launcher.findViewById(R.id.iv_setting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // The settings dialog shows the version and the name of the current language.
        assertEquals("Version 1.3", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("English", ((TextView) settings.findViewById(R.id.tv_selected_language)).getText().toString());
        settings.findViewById(R.id.ly_share_app).performClick();
        Intent chooser = next(launcher);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=diwali.video.maker"));
        // Sharing from settings wraps the send intent in a chooser and closes the dialog.
        assertFalse(settings.isShowing());

        launcher.findViewById(R.id.iv_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_privacy).performClick();
        assertEquals("http://127.0.0.1:8080/privacy_policy.html", next(launcher).getDataString());

        launcher.findViewById(R.id.iv_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_change_language).performClick();
        // Item 1 of the language list saves index 1 and code "hi", and the launcher starts a fresh
        // copy of itself and finishes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, prefs.getInt("selected_language", 0));
        assertEquals("hi", prefs.getString("language", null));
        Intent restart = next(launcher);
        assertEquals(DVM_LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // A launcher built from the restart intent shows the saved locale applied to both its
        // configuration and its strings.
        ActivityController<DVM_LauncherActivity> again = Robolectric.buildActivity(DVM_LauncherActivity.class, restart).setup();
        assertEquals("hi", again.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("वीडियो बनाएं", ((TextView) again.get().findViewById(R.id.btnCreateVideo)).getText().toString());
        assertEquals("मेरे वीडियो", ((TextView) again.get().findViewById(R.id.btnViewVideo)).getText().toString());
        again.get().findViewById(R.id.iv_setting).performClick();
        settings = ShadowDialog.getLatestDialog();
        assertEquals("हिन्दी", ((TextView) settings.findViewById(R.id.tv_selected_language)).getText().toString());

        // night mode: saved, and the launcher comes back in the night configuration
        ((SwitchCompat) settings.findViewById(R.id.night_mode_switch)).setChecked(true);
        // Checking the switch saves night mode and sets the app-wide default night mode.
        assertTrue(MyApplication.isNightMode(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // After the looper runs, the rebuilt launcher's configuration is in night mode and its
        // theme resolves isLightTheme to 0, a dark theme.
        SplashActivityTest.idle(100);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                again.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        TypedValue light = new TypedValue();
        again.get().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    @Test
    public void moreAppsArePostedForThisPackageAndFillBothCards() throws Exception {
        DVM_LauncherActivity launcher = openFromSplash();
        ImageView iconOne = launcher.findViewById(R.id.iv_app_icon3);
        ImageView iconTwo = launcher.findViewById(R.id.iv_app_icon2);
        TextView nameOne = launcher.findViewById(R.id.tv_app_name1);
        // Waits until card one's name and both icons have been filled from the server reply and
        // the image loads.
        assertTrue(waitFor(() -> nameOne.length() > 0 && iconOne.getDrawable() != null && iconTwo.getDrawable() != null));

        assertEquals(View.VISIBLE, launcher.findViewById(R.id.ry_moreapps).getVisibility());
        // Once filled, the section shows and its progress bar hides.
        assertEquals(View.GONE, launcher.findViewById(R.id.pb_moreapp).getVisibility());
        // the server leaves out the app_id posted (this package): card 2 shows entry 0, card 1 entry 1
        assertEquals("Sample App One", ((TextView) launcher.findViewById(R.id.tv_app_name2)).getText().toString());
        assertEquals("Sample App Two", nameOne.getText().toString());
        assertEquals("Another placeholder entry of the content server.",
                ((TextView) launcher.findViewById(R.id.tv_app_descrip1)).getText().toString());
        assertNotNull(((ImageView) launcher.findViewById(R.id.ad_banner1)).getDrawable());

        launcher.findViewById(R.id.card_custom_ad1).performClick();
        // Card one opens the store link for entry 1's app id.
        assertEquals("market://details?id=com.example.sample.two", next(launcher).getDataString());
    }

    @Test
    public void aSingleMoreAppFillsCardTwoAndHidesCardOne() {
        // Seeds one more-app entry directly, so the launcher needs no request and this test skips
        // the splash.
        MyApplication.getInstance().setAllApps(new Gson().fromJson("[{\"appId\":\"com.example.one\",\"appName\":\"One\"}]",
                new TypeToken<List<AllApp>>() {}.getType()));
        DVM_LauncherActivity launcher = Robolectric.buildActivity(DVM_LauncherActivity.class,
                new Intent(app, DVM_LauncherActivity.class)).setup().get();
        SplashActivityTest.idle(100);
        assertEquals("One", ((TextView) launcher.findViewById(R.id.tv_app_name2)).getText().toString());
        // With a single entry only card two is filled, and card one is hidden.
        assertEquals(View.GONE, launcher.findViewById(R.id.card_custom_ad1).getVisibility());
    }

    @Test
    public void aFailedMoreAppsRequestHidesTheSection() throws Exception {
        // Points the base URL preference at port 9 on loopback so the more-apps request fails.
        prefs.edit().putString("frames_and_transition", "http://127.0.0.1:9/").commit();
        DVM_LauncherActivity launcher = Robolectric.buildActivity(DVM_LauncherActivity.class,
                new Intent(app, DVM_LauncherActivity.class)).setup().get();
        View progress = launcher.findViewById(R.id.pb_moreapp);
        // On failure the progress bar hides and the whole more-apps section goes with it.
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
        assertEquals(View.GONE, launcher.findViewById(R.id.ry_moreapps).getVisibility());
    }

    @Test
    public void backClosesAnOpenAdPopupFirstThenShowsTheExitDialog() {
        DVM_LauncherActivity launcher = openFromSplash();
        View popup = launcher.findViewById(R.id.ly_show_ad);
        // Clicking ry_showad opens the ad popup.
        launcher.findViewById(R.id.ry_showad).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());

        launcher.onBackPressed();
        // The first Back closes the popup and opens no dialog.
        assertEquals(View.GONE, popup.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // With the popup closed, the second Back shows the exit dialog.
        launcher.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertNotNull(exit.findViewById(R.id.btnexit));
        SplashActivityTest.idle(100);
        // No ad fills during tests, so the exit dialog's ad placeholder is hidden.
        assertEquals(View.GONE, exit.findViewById(R.id.default_ad_container).getVisibility());
        exit.findViewById(R.id.btncancel).performClick();
        assertFalse(exit.isShowing());
        // Cancel only dismisses the dialog, and the launcher keeps running.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void nativePlacementOfAdDataSetsHowThePopupLoads() {
        for (int mode = 0; mode <= 4; mode++) {
            // The first entry's show value runs from 0 to 4. The second entry differs only in
            // letter case and has show 9, and the expected outcome below depends on the first
            // entry alone.
            prefs.edit().putString("ad_data", "[{\"placementName\":\"native_launcheractivity\",\"googleId\":\"g\","
                    + "\"facebookId\":\"f\",\"show\":\"" + mode + "\"},{\"placementName\":\"Native_LauncherActivity\","
                    + "\"facebookId\":\"f\",\"show\":\"9\"}]").commit();
            // A fresh launcher for each mode reads the newly committed ad_data.
            DVM_LauncherActivity launcher = Robolectric.buildActivity(DVM_LauncherActivity.class,
                    new Intent(app, DVM_LauncherActivity.class)).setup().get();
            launcher.findViewById(R.id.ry_showad).performClick();
            SplashActivityTest.idle(100);
            // mode 0 loads nothing and leaves the popup open; 1-4 load from networks that never fill,
            // and the last failure closes it
            assertEquals(mode == 0 ? View.VISIBLE : View.GONE, launcher.findViewById(R.id.ly_show_ad).getVisibility());
        }
    }

    @Test
    public void eachLanguageIndexHasItsLocale() {
        // One language code per index, in the same order as MyApplication.languages.
        String[] codes = {"en", "hi", "id", "ru", "pt", "vi", "es", "fr", "de", "it", "pl", "ro", "cs", "tr", "ko", "zh", "ja"};
        assertEquals(codes.length, MyApplication.languages.length);
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], DVM_LauncherActivity.getLocaleForIndex(app, i).getLanguage());
        }
        // Portuguese and Chinese also carry the countries PT and CN.
        assertEquals("PT", DVM_LauncherActivity.getLocaleForIndex(app, 4).getCountry());
        assertEquals("CN", DVM_LauncherActivity.getLocaleForIndex(app, 15).getCountry());
    }
}
