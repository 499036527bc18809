package diwali.video.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.util.ViewUtils;

/** The settings the launcher saves: night mode and language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Locale defaultLocale = Locale.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void nightModeIsSavedReadBackAndApplied() {
        MyApplication.setNightMode(context, true);
        assertTrue(MyApplication.isNightMode(context));
        ViewUtils.applyNightMode(context);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        MyApplication.setNightMode(context, false);
        assertFalse(MyApplication.isNightMode(context));
        ViewUtils.applyNightMode(context);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void savedLanguageSetsTheLocaleOfAScreensContext() {
        context.getSharedPreferences("Prefrences", 0).edit().putString("language", "hi").apply();

        // As every screen's attachBaseContext does
        Context screen = LocaleHelper.setLocale(context,
                context.getSharedPreferences("Prefrences", 0).getString("language", "en"));

        assertEquals("hi", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("hi", Locale.getDefault().getLanguage());
    }
}
