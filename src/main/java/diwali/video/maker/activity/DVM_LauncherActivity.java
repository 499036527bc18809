/*
 * Runs the launcher screen of a video maker. On creation it applies the stored language, reads ad
 * placement settings from the "ad_data" preference, preloads an interstitial, shows two
 * cross-promotion app cards from a cached or freshly fetched list, and wires the buttons. The
 * create, view and share actions record pendingActionId and show a loaded interstitial after a
 * one-second loading dialog. When the ad is dismissed, onInterstitialClosed runs the recorded
 * action and requests the next ad. Native ads fill a popup container, an inline slot and the exit
 * dialog, with AdMob and Facebook able to stand in for each other. A settings dialog changes night
 * mode and language; a language change restarts the activity.
 */
package diwali.video.maker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import diwali.video.maker.AllApp;
import diwali.video.maker.MyApplication;
import diwali.video.maker.NativeAdHelper;
import diwali.video.maker.R;
import diwali.video.maker.listener.AdCallback;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.model.AdData;
import diwali.video.maker.util.PermissionHelper;
import diwali.video.maker.util.ViewUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own click listener for the four main views that bindClickListeners
 * registers, so onClick dispatches on the view id.
 */
public class DVM_LauncherActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "DVM_LauncherActivity";
    /**
     * Holds the view id of the action that onInterstitialClosed runs after an ad closes; it stays
     * 0 until a button or an aspect option sets it.
     */
    private int pendingActionId;
    /**
     * Flipped on each permission denial in onRequestPermissionsResult, so only every second denial
     * asks again.
     */
    private boolean askPermissionAgain = true;
    /**
     * The application singleton, captured when the activity is constructed; its app list survives
     * relaunches of this screen, which lets onCreate skip the network fetch.
     */
    private MyApplication myApplication = MyApplication.getInstance();
    private PermissionHelper permissionHelper;

    /**
     * Server base read from the "frames_and_transition" preference; icon and banner paths are
     * appended to it as plain strings.
     */
    private String baseUrl;
    private SharedPreferences prefs;
    /**
     * A single editor, kept for the whole activity and reused by each language write in the
     * settings dialog.
     */
    private SharedPreferences.Editor prefsEditor;
    private ImageView adImage;
    private ProgressBar progressBar;
    private RelativeLayout moreAppsLayout;
    /**
     * Created only in fetchAppList, so it stays null when the app list was already cached at
     * creation time.
     */
    RequestQueue requestQueue;

    private ImageView bannerImage1;
    private ImageView appIconOne;
    private TextView appNameOne;
    private TextView descriptionOne;

    private ImageView appIconTwo;
    private TextView appNameTwo;
    private TextView descriptionTwo;

    /**
     * Wrapper of the native ad popup; onBackPressed reads its visibility to decide between closing
     * the popup and showing the exit dialog.
     */
    private View adContainer;
    /**
     * Holder inside the popup; each ad loader empties it before adding its new ad view, so only
     * one ad is shown at a time.
     */
    private LinearLayout nativeAdLayout;

    /**
     * Built in onCreate with setCancelable(false); it covers the one-second wait before an
     * interstitial is shown.
     */
    private Dialog loadingDialog;

    /**
     * Default AdMob interstitial unit, used unless an "Interstitial_LauncherActivity" entry in
     * ad_data replaces it.
     */
    private String googleInterstitialId = "ca-app-pub-3940256099942544/1033173712";
    private String fbInterstitialId = "";
    /**
     * Created on the first Facebook interstitial load and reused afterwards; onClick tests it for
     * null before asking whether an ad is loaded.
     */
    private InterstitialAd fbInterstitialAd;
    /**
     * Created lazily by loadAdmobInterstitial; its ad unit is set only at creation.
     */
    private com.google.android.gms.ads.InterstitialAd admobInterstitialAd;
    /**
     * Native ids stay empty until onCreate finds a "Native_LauncherActivity" entry.
     */
    private String googleNativeId = "";
    private String fbNativeId = "";
    /**
     * Parsed from the "show" field of the Interstitial_LauncherActivity entry in ad_data. See
     * loadInterstitialByMode for what 0 to 4 mean.
     */
    private int interstitialShowMode = 0;
    /**
     * Uses the same 0 to 4 scheme as the interstitial mode; it drives showNativeAdByMode and is
     * passed on to NativeAdHelper for the inline and exit-dialog ads.
     */
    private int nativeShowMode = 0;
    /**
     * Inline native ad slot that onCreate fills with a 300 size ad.
     */
    private LinearLayout adLayout;
    /**
     * Holds the shimmer placeholder for the inline ad; its visibility is set from the load result.
     */
    private View customAdContainer;
    ImageView bannerImage;
    private CardView cardAd2;
    private CardView cardAd1;
    private ImageView settingButton;

    /**
     * Loads a Facebook native ad into nativeAdLayout, using the 200 or 300 layout picked by type.
     * When fallBack is true, an error falls back to AdMob once; otherwise the popup container
     * is hidden.
     */
    private void loadFbNativeAd(Activity activity, LinearLayout nativeAdLayout, int type, String admobId, String fbId, boolean fallBack) {
        // Both sizes are inflated before the request because the load callback picks one by type
        // only after the ad arrives.
        LinearLayout halfLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.fb_half_layout_200dp, null);
        LinearLayout largeLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.fb_ad_layout_300dp_new, null);

        // A new Facebook ad object is made on every call, unlike the interstitial, which is
        // reused.
        com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(activity, fbId);
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
                // The fallback call passes false, so one failure on each network at most ends with
                // the popup hidden, with no retry loop.
                if (fallBack) {
                    loadAdmobNativeAd(activity, nativeAdLayout, type, admobId, fbId, false);
                } else {
                    adContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // This local shadows the adContainer field, so the popup wrapper is reached below
                // through DVM_LauncherActivity.this.
                LinearLayout adContainer = null;
                switch (type) {
                    case 200:
                        adContainer = halfLayout;
                        break;
                    case 300:
                        adContainer = largeLayout;
                        break;

                }
                NativeAdHelper.bindFbNativeAd(activity, nativeAd, adContainer);
                // Removing old children first keeps repeated popup opens from stacking ad views.
                nativeAdLayout.removeAllViews();
                nativeAdLayout.addView(adContainer);
                DVM_LauncherActivity.this.adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        };

        nativeAd.loadAd();
        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the base context is wrapped in the stored
        // locale before any resource is read; changeLanguage writes the "language" key read here,
        // and "en" is used when none is stored.
        SharedPreferences prefs = newBase.getSharedPreferences("Prefrences", MODE_PRIVATE);
        super.attachBaseContext(LocaleHelper.setLocale(newBase, prefs.getString("language", "en")));
    }

    /**
     * The Facebook ad object is created once and reused, so fbId only takes effect on the first
     * call. When fallBack is true, an error falls back to AdMob a single time.
     */
    private void loadFbInterstitial(String fbId, String googleId, boolean fallBack) {
        // Any exception from building or loading the ad is printed and dropped, so a bad id leaves
        // no interstitial rather than ending the screen.
        try {
            if (fbInterstitialAd == null)
                fbInterstitialAd = new InterstitialAd(DVM_LauncherActivity.this, fbId);

            // A fresh listener is attached on each load, capturing this call's ids and fallBack
            // flag.
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                    // Interstitial displayed callback
                }

                @Override
                public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                    // Interstitial dismissed callback
                    onInterstitialClosed();
                }

                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                    Log.e(TAG, "onError: fb_inter_ad" + adError.getErrorMessage());
                    // The AdMob attempt is made with fallBack false, so the two networks cannot
                    // keep handing the request back and forth.
                    if (fallBack) {
                        loadAdmobInterstitial(googleId, fbId, false);
                    }
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {
                    // Ad impression logged callback
                }
            };

            fbInterstitialAd.loadAd(
                    fbInterstitialAd.buildLoadAdConfig()
                            .withAdListener(interstitialAdListener)
                            .build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads an AdMob native ad into nativeAdLayout, choosing the 100, 200 or 300 view by type once
     * the ad arrives, and reveals the popup. On failure with fallBack true it tries Facebook once
     * at size 300 with the stored native ids; otherwise it hides the popup.
     */
    private void loadAdmobNativeAd(Activity activity, LinearLayout nativeAdLayout, int type, String googleId, String fbId, boolean fallBack) {
        // All three views are inflated up front because the load callback picks one by type after
        // the ad arrives.
        UnifiedNativeAdView smallUnifiedNativeAdView = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(R.layout.admob_custom_ad_app_install_100dp, null);
        UnifiedNativeAdView halfUnifiedNativeAdView = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(R.layout.admob_half_app_install_200dp, null);
        UnifiedNativeAdView largeUnifiedNativeAdView = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(R.layout.admob_layout_300dp_new, null);

        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                if (fallBack) {
                    // The Facebook retry uses the stored googleNativeId and fbNativeId fields and
                    // passes false, so a second failure just hides the popup.
                    loadFbNativeAd(DVM_LauncherActivity.this, nativeAdLayout, 300, googleNativeId, fbNativeId, false);
                } else {
                    adContainer.setVisibility(View.GONE);
                }
            }
        };


        AdLoader.Builder unifiedNativeAdsBuilder = new AdLoader.Builder(activity, googleId);
        // The callback runs when an ad arrives; it fills the chosen view, replaces the holder's
        // children and makes the popup visible.
        unifiedNativeAdsBuilder.forUnifiedNativeAd(nativeAd -> {
            System.out.println("done request++");
            UnifiedNativeAdView adView = null;
            switch (type) {

                case 100:
                    adView = smallUnifiedNativeAdView;
                    break;
                case 200:
                    adView = halfUnifiedNativeAdView;
                    break;
                case 300:
                    adView = largeUnifiedNativeAdView;
                    break;

            }
            NativeAdHelper.populateGoogleAdView(nativeAd, adView);
            nativeAdLayout.removeAllViews();
            nativeAdLayout.addView(adView);
            DVM_LauncherActivity.this.adContainer.setVisibility(View.VISIBLE);
        });
        // The failure listener and default native options are attached here; the request is sent
        // by the next call.
        AdLoader adLoader = unifiedNativeAdsBuilder.withAdListener(adListener).withNativeAdOptions(new com.google.android.gms.ads.formats.NativeAdOptions.Builder().build()).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }


    /**
     * Loads an AdMob interstitial, creating the ad object on first use. When the ad closes,
     * onInterstitialClosed continues the pending action; when loading fails with fallBack true,
     * Facebook is tried once with fallBack false.
     */
    private void loadAdmobInterstitial(String googleId, String fbId, boolean fallBack) {
        try {
            if (admobInterstitialAd == null) {
                admobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(DVM_LauncherActivity.this);
                // The unit id is fixed when the object is created, so later calls keep the first
                // googleId.
                admobInterstitialAd.setAdUnitId(googleId);
            }
            admobInterstitialAd.loadAd(new AdRequest.Builder().build());
            // The listener is replaced on each call so that it carries this call's ids and
            // fallBack flag.
            admobInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e(TAG, "onAdFailedToLoad: " + i);
                    if (fallBack) {
                        loadFbInterstitial(fbId, googleId, false);
                    } else {
                        System.out.println("error load++" + i);
                    }
                }

                @Override
                public void onAdLoaded() {
                    System.out.println("loaded");
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                    onInterstitialClosed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the second card (the Two views and cardAd2) from entry 0 of the cached app list; an
     * empty list hides the more-apps section.
     */
    private void showFirstApp() {
        if (myApplication.getAllApps().isEmpty()) {
            moreAppsLayout.setVisibility(View.GONE);
            return;
        }
        AllApp allAppsModel = myApplication.getAllApps().get(0);

        // Posting defers filling the views to a later turn of the main thread's message loop,
        // after the current work ends.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The icon URL is baseUrl plus "image/icon/" plus the icon name; for a base
                    // "B/" and icon "a.png" it loads "B/image/icon/a.png". Load errors are printed
                    // and the text fields are still filled.
                    Glide.with(DVM_LauncherActivity.this).load(baseUrl + "image/icon/" + allAppsModel.getIcon()).into(appIconTwo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                appNameTwo.setText(allAppsModel.getAppName());
                descriptionTwo.setText(allAppsModel.getDescription());
                cardAd2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A market URI opens the store listing for the promoted app id; pending
                        // requests tagged with this activity are cancelled before leaving.
                        Intent localIntent = new Intent("android.intent.action.VIEW");
                        localIntent.setData(Uri.parse("market://details?id=" + allAppsModel.getAppId()));
                        try {
                            requestQueue.cancelAll(DVM_LauncherActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        startActivity(localIntent);
                    }
                });
            }
        });

    }

    /**
     * Starts an interstitial load for the current mode: 0 loads nothing, 1 AdMob only, 2 Facebook
     * only, 3 AdMob with Facebook as fallback, 4 Facebook with AdMob as fallback. Any other value
     * also loads nothing.
     */
    private void loadInterstitialByMode() {
        switch (interstitialShowMode) {
            case 0:
                break;
            case 1:
                loadAdmobInterstitial(googleInterstitialId, fbInterstitialId, false);
                break;
            case 2:
                loadFbInterstitial(fbInterstitialId, googleInterstitialId, false);
                break;
            case 3:
                loadAdmobInterstitial(googleInterstitialId, fbInterstitialId, true);
                break;
            case 4:
                loadFbInterstitial(fbInterstitialId, googleInterstitialId, true);
                break;
        }
    }

    /**
     * Fills the first card (the One views and cardAd1) from entry 1; a list of fewer than two
     * entries hides that card. Only this card also loads banner1.
     */
    private void showSecondApp() {
        if (myApplication.getAllApps().size() < 2) {
            cardAd1.setVisibility(View.GONE);
            return;
        }
        AllApp allAppsModel = myApplication.getAllApps().get(1);

        // Posted like the other card so the views fill on a later loop turn.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Glide.with(DVM_LauncherActivity.this).load(baseUrl + "image/icon/" + allAppsModel.getIcon()).into(appIconOne);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The banner URL follows the same pattern as the icon with "image/banner1/",
                    // so base "B/" and banner "b.jpg" give "B/image/banner1/b.jpg".
                    Glide.with(DVM_LauncherActivity.this).load(baseUrl + "image/banner1/" + allAppsModel.getBannerImage1()).into(bannerImage1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                appNameOne.setText(allAppsModel.getAppName());
                descriptionOne.setText(allAppsModel.getDescription());
                // The click opens the store page for entry 1's app id, after cancelling pending
                // requests.
                cardAd1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent localIntent = new Intent("android.intent.action.VIEW");
                        localIntent.setData(Uri.parse("market://details?id=" + allAppsModel.getAppId()));
                        try {
                            requestQueue.cancelAll(DVM_LauncherActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        startActivity(localIntent);
                    }
                });
            }
        });

    }

    /**
     * Every path that may show an interstitial records its action in pendingActionId first,
     * because onInterstitialClosed reads that id to decide what runs after the ad is dismissed.
     * When both networks have an ad loaded, AdMob is shown.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            // Create-video does not record pendingActionId itself; the aspect dialog's options set
            // it once a size is picked.
            case R.id.btnCreateVideo:
                if (!this.permissionHelper.isStoragePermissionMissing()) {
                    showAspectDialog();
                    return;
                }
                // With storage permission missing, only the permission dialog is shown; the tapped
                // action is not remembered for after the grant.
                this.permissionHelper.showPermissionDialog();
                return;
            case R.id.btnViewVideo:
                if (!this.permissionHelper.isStoragePermissionMissing()) {
                    this.pendingActionId = R.id.btnViewVideo;
                    if (this.admobInterstitialAd != null && this.admobInterstitialAd.isLoaded()) {
                        if (!isFinishing()) {
                            this.loadingDialog.show();
                        }
                        // The loading dialog stays up for 1000 ms before the ad shows; isFinishing
                        // is checked again because the activity may finish during the wait.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (!DVM_LauncherActivity.this.isFinishing()) {
                                    DVM_LauncherActivity.this.loadingDialog.dismiss();
                                    DVM_LauncherActivity.this.admobInterstitialAd.show();
                                }
                            }
                        }, 1000);
                        return;
                    } else if (this.fbInterstitialAd == null || !this.fbInterstitialAd.isAdLoaded()) {
                        openVideoAlbum();
                        return;
                    } else {
                        if (!isFinishing()) {
                            this.loadingDialog.show();
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (!DVM_LauncherActivity.this.isFinishing()) {
                                    DVM_LauncherActivity.this.loadingDialog.dismiss();
                                    DVM_LauncherActivity.this.fbInterstitialAd.show();
                                }
                            }
                        }, 1000);
                        return;
                    }
                }
                this.permissionHelper.showPermissionDialog();
                return;
            // Sharing needs no storage permission, so it goes straight into the ad-or-action
            // choice.
            case R.id.imageshare:
                this.pendingActionId = R.id.imageshare;

                if (this.admobInterstitialAd != null && this.admobInterstitialAd.isLoaded()) {
                    if (!isFinishing()) {
                        this.loadingDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!DVM_LauncherActivity.this.isFinishing()) {
                                DVM_LauncherActivity.this.loadingDialog.dismiss();
                                DVM_LauncherActivity.this.admobInterstitialAd.show();
                            }
                        }
                    }, 1000);
                    return;
                } else if (this.fbInterstitialAd == null || !this.fbInterstitialAd.isAdLoaded()) {
                    shareApp();
                    return;
                } else {
                    if (!isFinishing()) {
                        loadingDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!DVM_LauncherActivity.this.isFinishing()) {
                                DVM_LauncherActivity.this.loadingDialog.dismiss();
                                DVM_LauncherActivity.this.fbInterstitialAd.show();
                            }
                        }
                    }, 1000);
                    return;
                }

            case R.id.ry_privacy_policy:
                try {
                    // The policy URL comes from the "policy" preference; if no app can open it,
                    // the exception is caught and printed and the tap does nothing.
                    Intent browsable = new Intent("android.intent.action.VIEW", Uri.parse(this.prefs.getString("policy", "")));
                    try {
                        requestQueue.cancelAll(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(browsable);
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }

            default:
                break;
        }
    }

    /**
     * Opens the saved video list with EXTRA_FROM_VIDEO false, after cancelling pending requests
     * tagged with this activity.
     */
    private void openVideoAlbum() {
        Intent intent2 = new Intent(this, DVM_VideoAlbumActivity.class);
        intent2.putExtra("EXTRA_FROM_VIDEO", false);
        try {
            this.requestQueue.cancelAll(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(intent2);
    }

    /**
     * Sends a plain-text share of the app name and a store link built from getPackageName(),
     * without a chooser.
     */
    private void shareApp() {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.putExtra("android.intent.extra.TEXT", "Get free  " + getString(R.string.app_name) + " at here : https://play.google.com/store/apps/details?id=" + getPackageName());
        shareIntent.setType("text/plain");
        try {
            this.requestQueue.cancelAll(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(shareIntent);

    }

    /**
     * Resets the shared MyApplication project state before starting a new video: no music, empty
     * selections, frames, image and album lists (trimToSize also frees their spare capacity),
     * frame 0, 2.0 second image duration and edit mode off. The orientation and size set by the
     * aspect dialog are left as they are. The request queue is stopped here, so it takes no
     * further work.
     */
    private void startCreateVideo() {

        MyApplication.isFromEdit = false;
        MyApplication.getInstance().setMusicData(null);
        MyApplication.getInstance().getSelectedImages().clear();
        MyApplication.getInstance().getSelectedImages().trimToSize();
        MyApplication.getInstance().selectedFrames.clear();
        MyApplication.getInstance().selectedFrames.trimToSize();
        MyApplication.getInstance().getImageList().clear();
        MyApplication.getInstance().getImageList().trimToSize();
        MyApplication.getInstance().getAlbumList().clear();
        MyApplication.getInstance().getAlbumList().trimToSize();
        MyApplication.getInstance().setSelectedFrame(0);
        MyApplication.getInstance().setImageDuration(2.0f);
        MyApplication.getInstance().setEditMode(false);
        try {
            requestQueue.cancelAll(DVM_LauncherActivity.this);
            requestQueue.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(new Intent(this, ImageSelectionActivity.class));

    }


    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before super.onCreate and setContentView so the first layout
        // pass already uses the full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvm_activity_first);
        initUiHelper();
        AdSettings.addTestDevice("09475cbf-52ae-496b-bcbb-3b01da217105");
        this.myApplication.setCurrentContext(this);
        // Same preference file as attachBaseContext; it holds the language, the ad settings, the
        // server base and the policy URL.
        this.prefs = getSharedPreferences("Prefrences", MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        // If the key is absent, baseUrl stays empty and the promotion images are requested by
        // their relative paths alone.
        this.baseUrl = this.prefs.getString("frames_and_transition", "");

        this.adImage = (ImageView) findViewById(R.id.iv_ad);
        ViewUtils.startRotateAnimation(this.adImage, this);

        // Tapping the rotating ad icon opens the native ad popup for the current native mode.
        findViewById(R.id.ry_showad).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                showNativeAdByMode();

            }
        });
        this.moreAppsLayout = (RelativeLayout) findViewById(R.id.ry_moreapps);
        this.progressBar = (ProgressBar) findViewById(R.id.pb_moreapp);
        // The loading dialog must exist before any click handler can run, which is why it is built
        // during creation.
        this.loadingDialog = new Dialog(this, R.style.MyDialogActivity);
        this.loadingDialog.setContentView(R.layout.ad_loader_dialog);
        this.loadingDialog.setCancelable(false);
        // initViews has to run before bindClickListeners and the shimmer lookup below, because it
        // assigns settingButton and customAdContainer.
        initViews();

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic list type at runtime, so Gson builds
        // AdData elements.
        Type listType = new TypeToken<ArrayList<AdData>>() {
        }.getType();

        String adString = this.prefs.getString("ad_data", "");
        ArrayList<AdData> adDataArrayList = new ArrayList();
        ArrayList<AdData> adList = gson.fromJson(adString, listType);
        // A null result means nothing parsable was stored; the loop is skipped and the default ids
        // with mode 0 stay in place.
        if (adList != null) {
            for (AdData adData : adList) {
                // Entries missing a placement name or either id are skipped. If several entries
                // match a placement, the last one wins. A show value that is empty, null or not a
                // number keeps the mode.
                if (adData != null && adData.getPlacementName() != null && adData.getGoogleId() != null && adData.getFacebookId() != null) {
                    if (adData.getPlacementName().equalsIgnoreCase("Interstitial_LauncherActivity")) {
                        this.googleInterstitialId = adData.getGoogleId();
                        this.fbInterstitialId = adData.getFacebookId();
                        if (adData.getShow() != null && adData.getShow().matches("\\d+")) {
                            this.interstitialShowMode = Integer.parseInt(adData.getShow());

                        }
                    }

                }
                // The same entry is checked again for the native placement; for example, an entry
                // named "Native_LauncherActivity" with show "3" sets nativeShowMode to 3 (AdMob
                // first, Facebook on failure), while show "3a" fails the digit match and keeps the
                // previous mode.
                if (adData != null && adData.getPlacementName() != null && adData.getGoogleId() != null && adData.getFacebookId() != null) {
                    if (adData.getPlacementName().equalsIgnoreCase("Native_LauncherActivity")) {
                        this.googleNativeId = adData.getGoogleId();
                        this.fbNativeId = adData.getFacebookId();
                        if (adData.getShow() != null && adData.getShow().matches("\\d+")) {
                            this.nativeShowMode = Integer.parseInt(adData.getShow());

                        }
                    }

                }
            }
        }

        Log.e(TAG, "LoadInterAD: googleID " + googleInterstitialId);
        Log.e(TAG, "LoadInterAD: fbID " + fbInterstitialId);
        // The interstitial is requested as soon as the ids are known, so it can be ready by the
        // user's first tap.
        loadInterstitialByMode();
        // An empty cache triggers the network fetch; otherwise the cards fill from the cached list
        // at once.
        if (this.myApplication.getAllApps().size() == 0) {
            fetchAppList();
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.moreAppsLayout.setVisibility(View.VISIBLE);
            showFirstApp();
            showSecondApp();
        }
        bindClickListeners();
        // The shimmer lives inside customAdContainer and is stopped once the inline ad result
        // arrives, whether or not an ad loaded.
        ShimmerFrameLayout shimmerFrameLayout = customAdContainer.findViewById(R.id.shimmer_300);
        adLayout = findViewById(R.id.linear_ad);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // On failure the placeholder and banner image are hidden; on success the container
                // becomes INVISIBLE, which keeps its layout space but stops it drawing.
                NativeAdHelper.loadNativeAdByType(DVM_LauncherActivity.this, adLayout, 300, googleNativeId, fbNativeId, nativeShowMode, new AdCallback() {
                    @Override
                    public void onResult(boolean loaded) {
                        shimmerFrameLayout.stopShimmer();
                        if (!loaded) {
                            customAdContainer.setVisibility(View.GONE);
                            bannerImage.setVisibility(View.GONE);
                        } else {
                            customAdContainer.setVisibility(View.INVISIBLE);
                        }

                    }
                });
            }
        });


    }

    /**
     * Shows a non-cancelable dialog with three sizes. Each option records its view id in
     * pendingActionId, stores the orientation and pixel size in MyApplication statics, closes the
     * dialog and then shows a loaded interstitial or continues to creation right away.
     */
    private void showAspectDialog() {
        final Dialog asDialog = new Dialog(DVM_LauncherActivity.this, R.style.ThemeWithCorners);
        asDialog.setContentView(R.layout.selectaspectrationdialog);
        asDialog.setCancelable(false);
        // The animation is set on the window attributes before show, so it applies to opening and
        // closing.
        asDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationTransition;

        ImageView btnCancel = (ImageView) asDialog
                .findViewById(R.id.btn_cancel);

        LinearLayout lLandscape = (LinearLayout) asDialog
                .findViewById(R.id.ly_landscape);
        LinearLayout lPotrait = (LinearLayout) asDialog
                .findViewById(R.id.ly_potrait);
        LinearLayout lSquare = (LinearLayout) asDialog
                .findViewById(R.id.ly_square);


        lLandscape
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        pendingActionId = R.id.ly_landscape;

                        MyApplication.orientation = "landscape";
                        // Landscape is stored as 720 by 480 pixels; portrait swaps these to 480 by
                        // 720, and square uses 720 by 720.
                        MyApplication.videoWidth = 720;
                        MyApplication.videoHeight = 480;
                        if (!isFinishing()) {
                            asDialog.dismiss();
                        }
                        // AdMob is checked before Facebook, matching the order in onClick.
                        if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) {
                            if (!isFinishing()) {
                                loadingDialog.show();
                            }
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!isFinishing()) {
                                        loadingDialog.dismiss();
                                        admobInterstitialAd.show();
                                    }
                                }
                            }, 1000);


                        } else if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                            if (!isFinishing()) {
                                loadingDialog.show();
                            }
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!isFinishing()) {
                                        loadingDialog.dismiss();
                                        fbInterstitialAd.show();
                                    }
                                }
                            }, 1000);
                        } else {

                            // With no ad loaded, this reaches startCreateVideo through
                            // pendingActionId and also requests the next interstitial.
                            onInterstitialClosed();
                        }
                    }
                });

        lPotrait
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        pendingActionId = R.id.ly_potrait;

                        MyApplication.orientation = "potrait";
                        MyApplication.videoWidth = 480;
                        MyApplication.videoHeight = 720;
                        if (!isFinishing()) {
                            asDialog.dismiss();
                        }

                        if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) {
                            if (!isFinishing()) {
                                loadingDialog.show();
                            }
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!isFinishing()) {
                                        loadingDialog.dismiss();
                                        admobInterstitialAd.show();
                                    }
                                }
                            }, 1000);
                        } else if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                            if (!isFinishing()) {
                                loadingDialog.show();
                            }
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!isFinishing()) {
                                        loadingDialog.dismiss();
                                        fbInterstitialAd.show();
                                    }
                                }
                            }, 1000);
                        } else {
                            // As with landscape, the no-ad case goes through onInterstitialClosed,
                            // which both starts creation and requests the next ad.
                            onInterstitialClosed();
                        }
                    }
                });

        lSquare
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        pendingActionId = R.id.ly_square;

                        MyApplication.orientation = "square";
                        MyApplication.videoWidth = 720;
                        MyApplication.videoHeight = 720;
                        if (!isFinishing()) {
                            asDialog.dismiss();
                        }
                        if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) {
                            if (!isFinishing()) {
                                loadingDialog.show();
                            }
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!isFinishing()) {
                                        loadingDialog.dismiss();
                                        admobInterstitialAd.show();
                                    }
                                }
                            }, 1000);
                        } else if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
                            if (!isFinishing()) {
                                loadingDialog.show();
                            }
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (!isFinishing()) {
                                        loadingDialog.dismiss();
                                        fbInterstitialAd.show();
                                    }
                                }
                            }, 1000);
                        } else {
                            // Here square calls startCreateVideo directly, so this path does not
                            // request another interstitial.
                            startCreateVideo();
                        }
                    }
                });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!isFinishing()) {
                    asDialog.dismiss();
                }

            }
        });


        if (!isFinishing()) {
            asDialog.show();
        }

    }

    /**
     * Wires the four main views to onClick with a press animation and opens settings from the gear
     * icon; settingButton must already be set by initViews.
     */
    private void bindClickListeners() {
        findViewById(R.id.btnCreateVideo).setOnClickListener(this);
        ViewUtils.addPressAnimation(this, findViewById(R.id.btnCreateVideo));
        findViewById(R.id.btnViewVideo).setOnClickListener(this);
        ViewUtils.addPressAnimation(this, findViewById(R.id.btnViewVideo));
        findViewById(R.id.imageshare).setOnClickListener(this);
        ViewUtils.addPressAnimation(this, findViewById(R.id.imageshare));

        findViewById(R.id.ry_privacy_policy).setOnClickListener(this);
        ViewUtils.addPressAnimation(this, findViewById(R.id.ry_privacy_policy));

        settingButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showSettingsDialog();
            }
        });
    }

    /**
     * Applies the stored night mode setting through ViewUtils using the application context.
     */
    private void initUiHelper() {
        ViewUtils.applyNightMode(this.getApplicationContext());
    }

    /**
     * Posts the package name as "app_id" to the server base plus "getapps". A JSON array reply is
     * read into AllApp objects, cached in MyApplication and shown in both cards, and the queue is
     * stopped. An error reply hides the whole section. The progress bar is hidden in both cases.
     */
    private void fetchAppList() {
        this.progressBar.setVisibility(View.VISIBLE);

        SharedPreferences preferences = getSharedPreferences("Prefrences",
                Context.MODE_PRIVATE);
        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                preferences.getString("frames_and_transition", "") + "getapps",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        moreAppsLayout.setVisibility(View.VISIBLE);
                        try {
                            // Parsing into a JSONArray first makes a non-array reply raise
                            // JSONException, which is caught and printed, leaving the section
                            // visible but unfilled.
                            JSONArray jSONArray = new JSONArray(response);

                            Gson gson = new Gson();
                            Type listType = new TypeToken<List<AllApp>>() {
                            }.getType();
                            List<AllApp> arr = gson.fromJson(
                                    jSONArray.toString(), listType);
                            myApplication.setAllApps(arr);
                            // The queue is stopped once the list arrives, so it carries no later
                            // requests.
                            requestQueue.stop();
                            requestQueue.cancelAll(DVM_LauncherActivity.this);
                            showFirstApp();
                            showSecondApp();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                moreAppsLayout.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these pairs as form parameters of the POST body.
                Map<String, String> params = new HashMap();
                params.clear();
                params.put("app_id", getPackageName());
                return params;
            }
        };
        // A new queue is made for each fetch; the request is tagged with this activity so
        // cancelAll(this) elsewhere matches it.
        this.requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
        stringRequest.setTag(this);
        this.requestQueue.add(stringRequest);
    }

    /**
     * Looks up the card, popup and inline ad views, creates the PermissionHelper, and either asks
     * for storage permission or reports it as granted to MyApplication.
     */
    private void initViews() {
        bannerImage1 = findViewById(R.id.ad_banner1);
        appIconOne = findViewById(R.id.iv_app_icon3);
        appNameOne = findViewById(R.id.tv_app_name1);
        descriptionOne = findViewById(R.id.tv_app_descrip1);

        ImageView bannerImage2 = findViewById(R.id.ad_banner2);
        appIconTwo = findViewById(R.id.iv_app_icon2);
        appNameTwo = findViewById(R.id.tv_app_name2);
        descriptionTwo = findViewById(R.id.tv_app_descrip2);
        adContainer = findViewById(R.id.ly_show_ad);
        nativeAdLayout = findViewById(R.id.ry_native);
        bannerImage = findViewById(R.id.banner_image);
        customAdContainer = findViewById(R.id.custom_ad_container);

        settingButton = findViewById(R.id.iv_setting);
        // The helper must exist before onClick and the permission callbacks use it.
        this.permissionHelper = new PermissionHelper(this);

        // Permission check
        if (permissionHelper.isStoragePermissionMissing()) {
            permissionHelper.showPermissionDialog();
        } else {
            this.myApplication.onStoragePermissionGranted(this);
        }

        cardAd2 = findViewById(R.id.card_custom_ad2);
        cardAd1 = findViewById(R.id.card_custom_ad1);
    }

    @SuppressLint("WrongConstant")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 returning RESULT_CANCELED is handled, and only when the permission
        // is now present; other results are ignored.
        if (requestCode == 101 && resultCode == RESULT_CANCELED && !this.permissionHelper.isStoragePermissionMissing()) {
            this.myApplication.onStoragePermissionGranted(this);
        }
    }

    /**
     * A first back press closes an open native popup and drops its ad views; with the popup
     * hidden, the exit dialog opens.
     */
    @Override
    public void onBackPressed() {
        if (this.adContainer.getVisibility() == View.VISIBLE) {
            this.adContainer.setVisibility(View.GONE);
            this.nativeAdLayout.removeAllViews();
        } else
            showExitDialog();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!this.permissionHelper.isStoragePermissionMissing()) {
            this.myApplication.onStoragePermissionGranted(this);
            return;
        }
        // Asks again only on every second denial
        this.askPermissionAgain = !this.askPermissionAgain;
        // askPermissionAgain starts true; the first denial makes it false and nothing is asked,
        // the second makes it true and asks again.
        if (this.askPermissionAgain) {
            this.permissionHelper.requestStoragePermission();
        }
    }

    // Shows the native ad popup using the network order set for this placement
    private void showNativeAdByMode() {

        ((ImageView) findViewById(R.id.iv_ad_close)).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                adContainer.setVisibility(View.GONE);
                nativeAdLayout.removeAllViews();
            }
        });
        // The popup is made visible before the load starts; the loaders hide it again if every
        // attempt fails.
        adContainer.setVisibility(View.VISIBLE);
        // Same 0 to 4 meaning as the interstitial modes, using the 300 size layout in every case
        // here.
        switch (nativeShowMode) {
            case 0:
                break;
            case 1:
                Log.d(TAG, "google native");
                loadAdmobNativeAd(DVM_LauncherActivity.this, nativeAdLayout, 300, googleNativeId, fbNativeId, false);
                break;
            case 2:
                Log.d(TAG, "fb native");
                loadFbNativeAd(DVM_LauncherActivity.this, nativeAdLayout, 300, googleNativeId, fbNativeId, false);
                break;
            case 3:
                loadAdmobNativeAd(DVM_LauncherActivity.this, nativeAdLayout, 300, googleNativeId, fbNativeId, true);
                break;
            case 4:
                loadFbNativeAd(DVM_LauncherActivity.this, nativeAdLayout, 300, googleNativeId, fbNativeId, true);
                break;
        }
    }

    /**
     * Requests the next interstitial first, so one can be ready for the following action, then
     * runs the action recorded in pendingActionId. That id is still 0 when no action set it, which
     * lands in the default branch and finishes the activity.
     */
    private void onInterstitialClosed() {
        loadInterstitialByMode();
        // The recorded id picks the action; the three aspect options and the create button share
        // the create path.
        switch (pendingActionId) {
            case R.id.btnCreateVideo:
            case R.id.ly_landscape:
            case R.id.ly_potrait:
            case R.id.ly_square:
                startCreateVideo();
                break;
            case R.id.btnViewVideo:
                openVideoAlbum();
                break;
            case R.id.imageshare:
                shareApp();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Builds a fullscreen, cancelable settings dialog, kept in settingDialog so nested listeners
     * can close it. It offers a night mode switch, a share chooser, a language picker and the
     * privacy policy link, and shows the version text.
     */
    private void showSettingsDialog() {
        settingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        settingDialog.setContentView(R.layout.setting_layout);
        settingDialog.getWindow().getAttributes().windowAnimations = R.style.SettingDialogAnimation;
        settingDialog.setCancelable(true);

        View backSetting = settingDialog.findViewById(R.id.btn_back);

        nightModeSwitch = settingDialog.findViewById(R.id.night_mode_switch);
        // The switch starts from the stored night mode; each toggle saves the new value and
        // applies it at once.
        nightModeSwitch.setChecked(MyApplication.isNightMode(this.getApplicationContext()));
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication.setNightMode(getApplicationContext(), isChecked);
                ViewUtils.applyNightMode(DVM_LauncherActivity.this.getApplicationContext());
            }
        });

        backSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                settingDialog.dismiss();
            }
        });


        settingDialog.findViewById(R.id.ly_share_app).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This share adds a subject and the share_suggetion text before the store link,
                // and goes through a chooser, unlike shareApp.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, DVM_LauncherActivity.this.getResources().getString(R.string.app_name));
                shareIntent
                        .putExtra(
                                Intent.EXTRA_TEXT,
                                DVM_LauncherActivity.this
                                        .getString(R.string.share_suggetion)
                                        + Uri.parse("https://play.google.com/store/apps/details?id="
                                        + DVM_LauncherActivity.this.getPackageName()));

                shareIntent.setType("text/plain");
                DVM_LauncherActivity.this.startActivity(Intent
                        .createChooser(shareIntent, DVM_LauncherActivity.this
                                .getString(R.string.share_via)));
                settingDialog.dismiss();
            }
        });

        View languageView = settingDialog.findViewById(R.id.ly_change_language);

        TextView tvSelectedLanguage = settingDialog.findViewById(R.id.tv_selected_language);
        // The stored index, 0 by default, selects the label from MyApplication.languages.
        tvSelectedLanguage.setText(MyApplication.languages[prefs.getInt("selected_language", 0)]);
        languageView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(DVM_LauncherActivity.this).setTitle(getString(R.string.change_language)).setSingleChoiceItems(MyApplication.languages, prefs.getInt("selected_language", 0), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // commit writes synchronously, so the new index is on disk before the
                        // activity restarts.
                        prefsEditor.putInt("selected_language", which);
                        prefsEditor.apply();
                        prefsEditor.commit();
                        dialog.dismiss();
                        settingDialog.dismiss();
                        // For example, picking index 8 gives Locale.GERMANY, whose language "de"
                        // is passed to changeLanguage.
                        Locale locale = getLocaleForIndex(DVM_LauncherActivity.this, which);
                        Log.e(TAG, "onClick: value language++" + locale.getLanguage());
                        changeLanguage(locale.getLanguage());
                    }

                }).show();

            }
        });


        settingDialog.findViewById(R.id.ly_privacy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    Uri uri = Uri.parse(prefs.getString("policy", ""));

                    // Launch the Browser based on the link provided
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // A missing or unopenable URL throws here; the catch prints it and the dialog
                    // still closes.
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                settingDialog.dismiss();
            }
        });

        TextView version = settingDialog.findViewById(R.id.tv_version);
        version.setText(getResources().getString(R.string.version) + " 1.3");
        // Showing and then dismissing under isFinishing keeps a dialog from being left on a
        // finishing activity.
        if (!isFinishing()) {
            settingDialog.show();
        }
        if (isFinishing()) {
            settingDialog.dismiss();
        }
    }

    /**
     * Replaced on each settings open; the listeners use the field to close the current dialog.
     */
    Dialog settingDialog;
    SwitchCompat nightModeSwitch;

    /**
     * Maps a language picker index to a Locale: 0 to 16 each map to a fixed locale. Any other
     * index falls to default, which uses the current configuration locale and turns any "zh"
     * locale outside CN into traditional Chinese. Java matches cases by value, so default being
     * written first does not change the mapping.
     */
    public static Locale getLocaleForIndex(Context context, int index) {
        Locale locale;
        switch (index) {
            default:
                locale = context.getResources().getConfiguration().locale;
                // For example, an index of 17 with a zh_TW configuration returns
                // TRADITIONAL_CHINESE, while zh_CN is returned unchanged.
                if (locale.getLanguage().equalsIgnoreCase("zh") && !locale.getCountry().equalsIgnoreCase("CN"))
                    locale = Locale.TRADITIONAL_CHINESE;
                return locale;
            case 1:
                return new Locale("hi");
            case 4:
                return new Locale("pt", "PT");

            case 13:
                return new Locale("tr");
            case 2:
                return new Locale("in");
            case 3:
                return new Locale("ru");
            case 5:
                return new Locale("vi");
            case 6:
                return new Locale("es");
            case 7:
                return Locale.FRENCH;
            case 8:
                return Locale.GERMANY;
            case 9:
                return new Locale("it");
            case 10:
                return new Locale("pl");
            case 11:
                return new Locale("ro");
            case 12:
                return new Locale("cs");
            case 14:
                return new Locale("ko");
            case 15:
                return Locale.SIMPLIFIED_CHINESE;
            case 16:
                return new Locale("ja");
            case 0:
                return Locale.ENGLISH;
        }
    }

    /**
     * Stores the language code read by attachBaseContext, then starts a fresh instance with
     * CLEAR_TOP and finishes this one, so the new instance attaches with the chosen locale.
     */
    public void changeLanguage(String languageCode) {
        prefsEditor.putString("language", languageCode);
        prefsEditor.apply();
        prefsEditor.commit();
        Intent intent = new Intent(this, DVM_LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Shows a non-cancelable exit dialog holding a 200 size native ad. Exit goes to the home
     * screen and ends the process; cancel just closes the dialog.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.ThemeWithNoCorners);
        dialog.setContentView(R.layout.exit_app_dialog);
        dialog.setCancelable(false);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationTransition;
        Button btnExit = dialog.findViewById(R.id.btnexit);
        Button btnCancel = dialog.findViewById(R.id.btncancel);

        View defaultAdContainer = dialog.findViewById(R.id.default_ad_container);
        ImageView wifiImage = dialog.findViewById(R.id.iv_internet);
        LinearLayout linearAds = dialog.findViewById(R.id.linear_ads);


        new Handler().post(new Runnable() {
            @Override
            public void run() {
                NativeAdHelper.loadNativeAdByType(DVM_LauncherActivity.this, linearAds, 200, googleNativeId, fbNativeId, nativeShowMode, new AdCallback() {
                    @Override
                    public void onResult(boolean loaded) {
                        // The default placeholder is hidden once the ad result arrives; on failure
                        // the internet image is hidden as well.
                        defaultAdContainer.setVisibility(View.GONE);
                        if (!loaded) {
                            wifiImage.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });


        btnExit.setOnClickListener(view -> {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                requestQueue.cancelAll(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(i);
            if (!isFinishing()) {

                dialog.dismiss();
            }

            // System.exit ends the whole process right after the home screen is requested, so no
            // later lifecycle code of this activity is counted on.
            System.exit(0);
        });

        btnCancel.setOnClickListener(view -> {
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: ++++");
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Both onCreateView overrides only delegate to the superclass.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);

    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }


}
