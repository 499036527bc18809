/*
 * Shows a full-screen splash that, once the device is online, fetches a Firebase Remote Config
 * JSON value, copies its fields into the "Prefrences" shared preferences and then preloads one
 * splash interstitial chosen by the stored ad_data list. Control runs from onCreate to
 * fetchRemoteConfig, or to a no-internet dialog whose retry checks again, then through the fetch
 * callback to loadInterstitialAds and one or both ad loaders. Every path ends by revealing the
 * start button. Tapping it shows a loaded ad, and closing that ad opens the launcher; with no
 * loaded ad, the tap opens the launcher directly. The remoteConfigLoaded and interstitialShowMode
 * fields and the two ad objects carry state between these callbacks, and the static
 * returnToLauncher flag lets onResume skip straight to the launcher.
 */
package diwali.video.maker.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.UpdateChecker;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.model.AdData;
import diwali.video.maker.service.CreateVideoService;
import diwali.video.maker.util.ViewUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DVM_SplashActivity extends AppCompatActivity  {
    /**
     * Static, so it outlives this instance; setReturnToLauncher sets it, and onResume clears it
     * after opening the launcher, but only when the network is available.
     */
    public static boolean returnToLauncher = false;
    MyApplication app;
    Button startButton;
    LottieAnimationView splashLottieView;

    /**
     * Both dialogs are dismissed in onBackPressed, onUserLeaveHint and onDestroy so that no dialog
     * window is left attached when the activity goes away.
     */
    Dialog noInternetDialog,retryDialog;
    InterstitialAd adMobInterstitial;
    Dialog adLoaderDialog;
    /**
     * Fully qualified because the simple name InterstitialAd is already imported for the AdMob
     * class.
     */
    private com.facebook.ads.InterstitialAd fbInterstitial;

    private FirebaseRemoteConfig remoteConfig;
    /**
     * Nothing here assigns a value other than 0, so every fetch asks for values with zero cache
     * age.
     */
    long cacheExpiration = 0L;
    /**
     * Taken from the "show" field of the Interstitial_SplashActivity entry and read by the switch
     * in loadInterstitialAds to pick the ad network order.
     */
    int interstitialShowMode = 0;
    /**
     * Set only after every expected key parses; the retry button and onResume use it to choose
     * between refetching the config and only running the update check.
     */
    boolean remoteConfigLoaded = false;

    /**
     * Creates the Facebook interstitial once and reuses it on later calls. When isTry is true, a
     * load error falls over to AdMob with isTry false, so each network is tried at most once. A
     * successful load and a final failure both reveal the start button, and dismissing the shown
     * ad opens the launcher.
     */
    private void loadFacebookInterstitial(final String facebookId, final String googleId, final boolean isTry){

        try{
            // Because the object is reused, the placement id from the first call stays in effect;
            // later calls with a different facebookId do not change it.
            if (fbInterstitial == null){
                fbInterstitial = new com.facebook.ads.InterstitialAd(this, facebookId);
            }
            fbInterstitial.loadAd(fbInterstitial.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    openLauncher();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e("DVM_SplashActivity", "onError: fb_inter_ad"+adError.getErrorMessage() );
                    // Example for mode 4: Facebook fails, so AdMob loads with isTry false; if
                    // AdMob also fails, its handler reveals the button instead of calling back
                    // here.
                    if(isTry)
                        loadAdMobInterstitial(googleId,facebookId,false);
                    else {
                        // Posted to the UI thread so the view changes run on the main thread
                        // whatever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startButton.setVisibility(View.VISIBLE);
                                splashLottieView.setVisibility(View.GONE);
                                startButton.animate().alpha(1.0f).setDuration(500);
                            }
                        });
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startButton.setVisibility(View.VISIBLE);
                            splashLottieView.setVisibility(View.GONE);
                            startButton.animate().alpha(1.0f).setDuration(500);
                        }
                    });
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            }).build());

        }catch (Exception e){
            // An exception here is only printed; no listener runs, so this call does not reveal
            // the start button.
            e.printStackTrace();
        }
    }


    /**
     * Mirrors loadFacebookInterstitial for AdMob: it creates the ad once, loads a plain request,
     * falls back to Facebook only when isTry is true, and opens the launcher when the shown ad
     * closes.
     */
    private void loadAdMobInterstitial(final String googleId, final String facebookId, final boolean isTry){
        try{
            if (adMobInterstitial == null){
                adMobInterstitial = new InterstitialAd(this);
                adMobInterstitial.setAdUnitId(googleId);
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            adMobInterstitial.loadAd(adRequest);

            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    System.out.println("loaded");
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           startButton.setVisibility(View.VISIBLE);
                           splashLottieView.setVisibility(View.GONE);
                           startButton.animate().alpha(1.0f).setDuration(500);
                       }
                   });
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // The int is the AdMob load error code; it is only logged.
                    Log.e("DVM_SplashActivity", "onAdFailedToLoad: "+i);
                    if(isTry)
                        loadFacebookInterstitial(facebookId,googleId,false);
                    else {
                        System.out.println("error load++" + i);
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               startButton.setVisibility(View.VISIBLE);
                               splashLottieView.setVisibility(View.GONE);
                               startButton.animate().alpha(1.0f).setDuration(500);
                           }
                       });
                    }
                }

                @Override
                public void onAdOpened() {

                }
                @Override
                public void onAdLeftApplication() {

                }
                @Override
                public void onAdClosed() {
                    // Closing the ad is the only AdMob path to the launcher once the start button
                    // has shown the ad.
                    openLauncher();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Configures Remote Config with bundled XML defaults, then fetches. On completion it stores
     * the frames_and_transition, policy, update and ad_data strings and starts ad loading; a
     * failed fetch also reveals the start button after three seconds.
     */
    private void fetchRemoteConfig(){
        remoteConfig = FirebaseRemoteConfig.getInstance();
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        // With these defaults, getString still returns a value when the fetch fails or the server
        // omits the key.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);


        // A zero delay defers the fetch to a later pass of the main loop, after the current
        // callback such as onCreate returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both listeners are bound to this activity, so they are dropped when it stops. On
                // failure both run: the failure listener reveals the button after a delay, and the
                // complete listener still parses whatever values are active.
                remoteConfig.fetch(getCacheExpiration()).addOnFailureListener(DVM_SplashActivity.this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startButton.setVisibility(View.VISIBLE);
                                splashLottieView.setVisibility(View.GONE);
                                startButton.animate().alpha(1.0f).setDuration(500);
                            }
                        },3000);

                    }
                }).addOnCompleteListener(DVM_SplashActivity.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Only a successful fetch is activated; otherwise getString reads
                        // previously activated values or the XML defaults.
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                        // The same preferences name is used in attachBaseContext,
                        // loadInterstitialAds and onCreate; a different spelling would point to a
                        // separate, empty store.
                        SharedPreferences preferences = getSharedPreferences("Prefrences", MODE_PRIVATE);

                        final String json = remoteConfig.getString("diwali_video_maker");

                        try {
                            // Any missing key throws JSONException. That skips the remaining keys,
                            // the loaded flag and the update check; the ads of the stored ad_data
                            // still load, so the start button shows.
                            JSONObject object = new JSONObject(json);
                            String frameTransition_edit = object.getString("frames_and_transition");
                            preferences.edit().putString("frames_and_transition",frameTransition_edit).apply();
                            String displayPolicy    = object.getString("policy");
                            preferences.edit().putString("policy",displayPolicy).apply();
                            String updateStatus     = object.getString("update");
                            preferences.edit().putString("update",updateStatus).apply();

                            // Kept as a raw JSON array string; loadInterstitialAds reads and
                            // parses it again from preferences rather than from the local list
                            // below.
                            String array           = object.getString("ad_data");
                            Log.e("DVM_SplashActivity", "onComplete:array1++"+array);

                            Gson gson = new Gson();
                            Type listType = new TypeToken<ArrayList<AdData>>() {}.getType();
                            ArrayList<AdData> adDataList;
                            // apply updates the in-memory preferences at once, so the read in
                            // loadInterstitialAds a few steps later already sees this new value.
                            preferences.edit().putString("ad_data",array).apply();
                            adDataList = gson.fromJson(array,listType);
                            int size = 0;
                            if (adDataList != null) {
                                size = adDataList.size();
                            }

                            // Set before the update check and ad loading, so a later retry or
                            // resume does not fetch again even if ad loading throws.
                            remoteConfigLoaded = true;
                            new UpdateChecker().checkForUpdate(DVM_SplashActivity.this);

                            try{
                                loadInterstitialAds();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Ads still load from whatever ad_data was stored earlier, which may
                            // come from an earlier launch.
                            loadInterstitialAds();
                        }
                    }
                });
            }
        },0);
    }


    /**
     * finish removes the splash from the back stack, so Back from the launcher does not return
     * here.
     */
    private void openLauncher(){
        Intent intent = new Intent(this, DVM_LauncherActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences
                preferences = newBase.getSharedPreferences("Prefrences", MODE_PRIVATE);
        String lang = preferences.getString("language", "en");
        Context context = LocaleHelper.setLocale(newBase, lang);
        super.attachBaseContext(context);
    }

    /**
     * Reads the stored ad_data list, picks the ids and show mode of the splash placement, saves
     * the AdMob id of the app-start placement, and then starts loading according to
     * interstitialShowMode.
     */
    void loadInterstitialAds() {
        String googleId = "";
        String facebookId = "";
        String placementSplashActivity = "Interstitial_SplashActivity";
        final String appStart = "App_start_ad_id";
        SharedPreferences
                preferences = getSharedPreferences("Prefrences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // With no stored value the string is empty; Gson returns null for empty input, so the loop
        // is skipped and the ids stay empty.
        String array           = preferences.getString("ad_data","");
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<AdData>>() {}.getType();
        ArrayList<AdData> adDataList;
        adDataList = gson.fromJson(array,listType);
        if (adDataList != null) {
            // Every entry is checked, so when several entries share a placement name, the last
            // matching one wins.
            for (int i=0;i<adDataList.size();i++) {
                AdData d = adDataList.get(i);
                if (d != null && d.getPlacementName() != null && d.getGoogleId() != null && d.getFacebookId() != null
                        && d.getPlacementName().equalsIgnoreCase(placementSplashActivity)) {
                    googleId = d.getGoogleId(); facebookId = d.getFacebookId();
                    // A show value that is empty, null or not a number keeps the current mode,
                    // which starts at 0 (no ad).
                    if(d.getShow() != null && d.getShow().matches("\\d+"))
                        interstitialShowMode = Integer.parseInt(d.getShow());
                }
                // The Facebook id must be non-null here too, even though only the Google id is
                // saved.
                if (d != null && d.getPlacementName() != null && d.getGoogleId() != null && d.getFacebookId() != null
                        && d.getPlacementName().equalsIgnoreCase(appStart)) {
                    // Stored under the key "App_start_ad_id" itself for other screens to read from
                    // the same preferences.
                    editor.putString(appStart,d.getGoogleId());
                    editor.apply();
                }
            }
        }

        Log.e("DVM_SplashActivity", "LoadInterAD: googleID "+googleId);
        Log.e("DVM_SplashActivity", "LoadInterAD: fbID "+facebookId);

        // 0: no ad, 1: AdMob, 2: Facebook, 3: AdMob then Facebook, 4: Facebook then AdMob
        switch (interstitialShowMode) {
            case 0:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startButton.setVisibility(View.VISIBLE);
                        splashLottieView.setVisibility(View.GONE);
                        startButton.animate().alpha(1.0f).setDuration(500);
                    }
                });
                break;
            case 1:
                loadAdMobInterstitial(googleId,facebookId,false);
                break;
            case 2:
                loadFacebookInterstitial(facebookId,googleId,false);
                break;
            case 3:
                loadAdMobInterstitial(googleId,facebookId,true);
                break;
            case 4:
                loadFacebookInterstitial(facebookId,googleId,true);
                break;
        }
    }


    /**
     * Sets the static flag that onResume reads.
     */
    public void setReturnToLauncher() {
        returnToLauncher = true;
    }
    /**
     * fetchRemoteConfig disables developer mode, so the field value of 0 is returned; remoteConfig
     * must already be set before this is called.
     */
    public long getCacheExpiration() {
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0L;
        }
        return cacheExpiration;
    }

    /**
     * Builds a new non-cancelable dialog on each call. Retry dismisses it, waits five seconds and
     * checks the network again. Online, it fetches the config or, if the config is already loaded,
     * only runs the update check. Offline, it shows a fresh dialog.
     */
    private void showNoInternetDialog(){
        noInternetDialog = new Dialog(this,R.style.MyDialogActivity);
        noInternetDialog.setContentView(R.layout.no_internet_dialog);
        noInternetDialog.setCancelable(false);



        Button btnRetry = noInternetDialog.findViewById(R.id.btn_ok);
        noInternetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.e("DVM_SplashActivity", "onKey: "+keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) { //Back key pressed
                    onBackPressed();
                }
                // Returning true consumes every key, so only Back, routed to onBackPressed, has
                // any effect while the dialog is up.
                return true;
            }
        });
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Dismissing a dialog of a finishing activity can fail, so the dismiss is skipped
               // then.
               if (!isFinishing()) {
                   noInternetDialog.dismiss();
               }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After five seconds the activity may be finishing; the offline branch
                        // checks this, but the online branch starts the fetch without checking.
                        if (isNetworkAvailable()){
                            if(!remoteConfigLoaded)
                                fetchRemoteConfig();
                            else
                                new UpdateChecker().checkForUpdate(DVM_SplashActivity.this);
                        } else {
                            if (!isFinishing()) {
                                try {
                                    showNoInternetDialog();
                                }catch (WindowManager.BadTokenException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                },5000);
            }
        });

        if (!isFinishing()) {
            noInternetDialog.show();
        }


    }
    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        // Dismissed before the activity finishes so the dialogs do not leak their windows.
        if (noInternetDialog!=null)
            noInternetDialog.dismiss();
        if(retryDialog!=null)
            retryDialog.dismiss();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView so that the first layout
        // is already full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvm_activity_splash);
        app = MyApplication.getInstance();
        // Hands the shared preferences to ViewUtils for code elsewhere that reads it through that
        // class.
        ViewUtils.setPreferences(getSharedPreferences("Prefrences",MODE_PRIVATE));

        // Records the launch time under ViewUtils.LAST_TIME_KEY.
        ViewUtils.getPreferences().edit().putLong(ViewUtils.LAST_TIME_KEY,
                System.currentTimeMillis()).apply();
        // A video service still running from an earlier session is stopped, its edit callback is
        // cleared and all of the app's notifications are cancelled.
        if (MyApplication.isServiceRunning(DVM_SplashActivity.this, CreateVideoService.class)) {
            stopService(new Intent(getApplicationContext(), CreateVideoService.class));
            app.setEditCallback(null);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }

        // Shown for a one-second pause before an interstitial appears.
        adLoaderDialog = new Dialog(this,R.style.MyDialogActivity);
        adLoaderDialog.setContentView(R.layout.ad_loader_dialog);
        adLoaderDialog.setCancelable(false);


        // Registers devices that receive test ads from Facebook.
        AdSettings.addTestDevice("b4983735-6c56-4245-b04f-cfe161fd1bd6");
        AdSettings.addTestDevice("4eeb47c7-3296-4730-86e6-23c7f176af1c");
        AdSettings.addTestDevice("c8e50449-7584-45c7-988d-4ae599f76e7b");
        AdSettings.addTestDevice("191f00e9-3367-4978-9364-51acd8c1c507");
        AdRequest.Builder req = new AdRequest.Builder().addTestDevice("ECE37EB219A82A761E831AE90C5F377B");
        AdSettings.addTestDevice("1d2717a8-1d2a-4eaf-81f3-6575bc8a54dc");
        AdRequest.Builder req1 = new AdRequest.Builder().addTestDevice("ED2A497DBE331E044DE07A2993E60881");
        AdRequest.Builder reqq = new AdRequest.Builder().addTestDevice("71ECB481A92BA00C64B3278983D5579D");
        AdSettings.addTestDevice("5806414b-5751-4205-94df-a12888f912af");

        // The button starts hidden and is revealed only by the ad and config callbacks above.
        startButton = findViewById(R.id.btn_start);
        ViewUtils.addPressAnimation(this,startButton);

        splashLottieView = findViewById(R.id.lottie_splash);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AdMob is checked first, so if both ads loaded, the AdMob one is shown.
                if(adMobInterstitial!=null && adMobInterstitial.isLoaded()){
                    if (!isFinishing()) {
                        adLoaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The ad is shown only if the activity is still alive after the
                            // one-second wait; otherwise the click does nothing further.
                            if (!isFinishing()) {
                                adLoaderDialog.dismiss();
                                adMobInterstitial.show();
                            }
                        }
                    },1000);

                }
                else if(fbInterstitial!=null && fbInterstitial.isAdLoaded()){
                    if (!isFinishing()) {
                        adLoaderDialog.show();
                    }


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                adLoaderDialog.dismiss();
                                fbInterstitial.show();
                            }
                        }
                    },1000);



                }
                else{
                    // With no loaded ad, for example in mode 0 or after both loads fail, the tap
                    // goes straight to the launcher.
                    Intent intent = new Intent(DVM_SplashActivity.this,DVM_LauncherActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });

        // The config is fetched only when online; offline, the dialog's retry or onResume starts
        // it later.
        if (isNetworkAvailable()){
           fetchRemoteConfig();
        }
        else{
            if (!isFinishing()) {
                try {
                    showNoInternetDialog();
                }catch (WindowManager.BadTokenException e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (noInternetDialog!=null)
            noInternetDialog.dismiss();
        if (retryDialog!=null)
            retryDialog.dismiss();
        if (fbInterstitial!=null)
            fbInterstitial.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        // Online with returnToLauncher set, it goes straight to the launcher; otherwise it reshows
        // the retry dialog or, when the config never loaded, fetches it. Offline, it reshows the
        // existing no-internet dialog.
        if (isNetworkAvailable()) {

            if (returnToLauncher) {
                startActivity(new Intent(this, DVM_LauncherActivity.class));
                finish();
                // Cleared after finish so the next splash instance starts normally.
                returnToLauncher = false;
            } else {
                if (!isFinishing()) {
                    if (retryDialog != null)
                        retryDialog.show();
                    // Started offline and came back online (onUserLeaveHint dismissed the
                    // no-internet dialog): fetch the config as its retry button would.
                    else if (noInternetDialog != null && !remoteConfigLoaded) {
                        noInternetDialog.dismiss();
                        fetchRemoteConfig();
                    }
                }
            }
        } else {
            if (!isFinishing()) {
                // Reuses the dialog from the first offline check; if the app started online, none
                // exists and nothing is shown.
                if (noInternetDialog != null)
                    noInternetDialog.show();
            }
        }

        super.onResume();

    }

    @Override
    protected void onUserLeaveHint() {
        Log.e("DVM_SplashActivity", "onUserLeaveHint: ");
        // Leaving the app dismisses the dialogs; onResume then reshows the right one or starts the
        // fetch.
        if (noInternetDialog!=null)
            noInternetDialog.dismiss();
        if (retryDialog!=null)
            retryDialog.dismiss();
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or other windows close, and the system UI flags are applied
        // again each time it does.
        if (hasFocus) {
            // immersive sticky fullscreen with hidden navigation
            getWindow().getDecorView().setSystemUiVisibility(67114758);
        }
    }
}
