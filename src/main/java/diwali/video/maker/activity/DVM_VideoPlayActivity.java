/*
 * Plays one video file passed in by path, lets the user share it, and shows a native ad slot and a
 * promoted-app card beside the player. onCreate reads saved preferences and the ad placement list,
 * then binds views, sets up the video and rating prompt, fills the promo card, posts the native ad
 * load and finally wires the listeners. Playback state is shared through the completed flag,
 * mHandler and a single ProgressUpdater, which the play, pause, seek and completion callbacks
 * start and stop. Tapping the play region opens a full-screen video layout, and back closes it
 * again before leaving the screen.
 */
package diwali.video.maker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import diwali.video.maker.AllApp;
import diwali.video.maker.Custom.RateDialog;
import diwali.video.maker.MyApplication;
import diwali.video.maker.NativeAdHelper;
import diwali.video.maker.R;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.model.AdData;
import diwali.video.maker.listener.AdCallback;
import diwali.video.maker.util.ViewUtils;
import diwali.video.maker.util2.MediaUtils;
import diwali.video.maker.view.MyVideoView;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class DVM_VideoPlayActivity extends AppCompatActivity implements MyVideoView.PlayPauseListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private File videoFile;
    private MyVideoView videoView;
    private String videoPath;
    private TextView currentTimeText;
    private TextView durationText;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    /**
     * Set by CompletionListener and cleared when playback is started again; while true,
     * ProgressUpdater stops rescheduling itself.
     */
    private boolean completed;
    /**
     * Last player position in milliseconds, copied by ProgressUpdater and pushed into the seek
     * bar.
     */
    private int seekPosition;
    private Handler mHandler;
    private Runnable progressRunnable;
    ImageView thumbView;
    ImageView backButton;
    ImageView homeButton;
    View playRegion;
    /**
     * Grows by 100 on each ProgressUpdater tick, counting update ticks rather than reading the
     * player clock.
     */
    private Long elapsedMillis;
    View fullVideoLayout;
    RelativeLayout adLayout;
    MyApplication myApp;

    private ImageView nativeThumbView;
    private ImageView appIconView;
    private TextView appNameView;
    private TextView appDescriptionView;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    LinearLayout adContainer;
    boolean fromVideo;

    /**
     * Ad mode handed to NativeAdHelper; stays 0 unless a matching placement carries a numeric show
     * value.
     */
    int adShow = 0;

    String facebookId = "";
    String googleId = "";
    /**
     * Runs before attachBaseContext, so only work that needs no Context is done here; fromVideo is
     * set again from the intent in onCreate.
     */
    public DVM_VideoPlayActivity() {
        myApp = MyApplication.getInstance();
        this.mHandler = new Handler();
        this.progressRunnable = new ProgressUpdater();
        this.elapsedMillis = Long.valueOf(0);
        this.fromVideo = false;
        this.adShow = 0;
        facebookId = "";
        googleId = "";
    }

    /**
     * getPackageInfo throws when the package is absent, so any exception is treated as not
     * installed.
     */
    private boolean isPackageInstalled(String packageName, Context context) {
        boolean installed = true;
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Fills the promo card from the first entry of the shared app list; an empty list hides the
     * whole ad container, while a null first entry leaves the layout as inflated.
     */
    private void loadPromoApp() {
        if (myApp.getAllApps().size() != 0) {
            AllApp app = myApp.getAllApps().get(0);
            if (app != null) {
                nativeThumbView = findViewById(R.id.imgThumbVideo);
                appIconView = findViewById(R.id.iv_app_icon);
                appNameView = findViewById(R.id.tv_app_name);
                appDescriptionView = findViewById(R.id.tv_ap_description);

                final View mainView = findViewById(R.id.mainView);
                ShimmerFrameLayout container = findViewById(R.id.shimmer_300);
                // The shimmer is started and stopped in the same pass, while the Glide loads below
                // finish asynchronously.
                container.startShimmer();

                mainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + app.getAppId()));
                        startActivity(intent);
                    }
                });
                // Image URLs are the base string saved under frames_and_transition plus a fixed
                // subfolder and the app's file name; an unset base leaves only the relative part.
                Glide.with(this).load(prefs.getString("frames_and_transition", "") + "image/icon/" + app.getIcon()).into(appIconView);
                Glide.with(this).load(prefs.getString("frames_and_transition", "") + "image/native/" + app.getNativeImage()).into(nativeThumbView);
                appNameView.setText(app.getAppName());
                appDescriptionView.setText(app.getDescription());
                mainView.setVisibility(View.VISIBLE);
                container.stopShimmer();
            }
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after bindViews, since every listener is attached to a field or view found there.
     */
    private void setListeners() {
        this.videoView.setOnPlayPauseListener(this);
        this.videoView.setOnPreparedListener(new PreparedListener());
        // The clicker view, the play button and the video view all route to the same play/pause
        // toggle in onClick.
        findViewById(R.id.list_item_video_clicker).setOnClickListener(this);
        findViewById(R.id.imgFacebook).setOnClickListener(this);
        findViewById(R.id.imgWhatsApp).setOnClickListener(this);
        findViewById(R.id.imgInstagram).setOnClickListener(this);
        findViewById(R.id.imgShare).setOnClickListener(this);
        findViewById(R.id.imgMessenger).setOnClickListener(this);
        findViewById(R.id.imgTwitter).setOnClickListener(this);
        this.videoView.setOnClickListener(this);
        this.playPauseButton.setOnClickListener(this);
        this.seekBar.setOnSeekBarChangeListener(this);
        this.videoView.setOnCompletionListener(new CompletionListener());
    }

    private void bindViews() {
        videoView = findViewById(R.id.videoView);
        currentTimeText = findViewById(R.id.tvDuration1);
        durationText = findViewById(R.id.tvDuration);
        playPauseButton = findViewById(R.id.ivPlayPause);
        seekBar = findViewById(R.id.sbVideo);
        adContainer = findViewById(R.id.linear_ad);
        thumbView = findViewById(R.id.iv_video_thumb);
        backButton = findViewById(R.id.iv_back);
        homeButton = findViewById(R.id.iv_home);
        playRegion = findViewById(R.id.ry_play);
        fullVideoLayout = findViewById(R.id.ly_full_video_play);
        adLayout = findViewById(R.id.ry_ad_container);
    }

    /**
     * The path comes from the EXTRA_TEXT extra and is used both as the player source and as the
     * file later shared.
     */
    private void initVideo() {
        videoPath = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        videoFile = new File(videoPath);
        videoView.setVideoPath(videoPath);
        // Glide decodes a frame of the video as a bitmap to show as the thumbnail.
        Glide.with(this).asBitmap().load(videoPath).into(thumbView);

        // The rating prompt appears only for users not yet marked rated, and only when the stored
        // counter is exactly 2; the counter is reset to 0 first so the prompt fires once per
        // cycle.
        if (!prefs.getBoolean("isRated", false)) {
            Log.e("DVM_VideoPlayActivity", "init: "+prefs.getInt("ratenumber",0));
            if (prefs.getInt("ratenumber",0) == 2) {
                prefsEditor.putInt("ratenumber",0);
                prefsEditor.apply();
                prefsEditor.commit();
                final Handler handler = new Handler();
                // The dialog is shown 2000 ms later, after the screen has settled.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        RateDialog myDialog = new RateDialog();
                        myDialog.showRateDialog(DVM_VideoPlayActivity.this);                }
                }, 2000);
            }
        }


        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Opens the launcher with FLAG_ACTIVITY_NEW_TASK and finishes this screen so it is not
        // left in the back stack.
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DVM_VideoPlayActivity.this, DVM_LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        playRegion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fullVideoLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sends the video file with type video/mp4; setPackage limits the chooser to the given app,
     * and if that app is missing a toast shows the please_install text followed by the display
     * name.
     */
    public void shareToApp(String packageName, String name) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(videoFile));
        intent.setType("video/mp4");
        if (isPackageInstalled(packageName, this)) {
            intent.setPackage(packageName);
            startActivity(Intent.createChooser(intent, "Share Video"));
            return;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.please_install) + name, Toast.LENGTH_SHORT).show();
    }

    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so preferences are read from the incoming context; the language
        // defaults to en when none is saved.
        SharedPreferences pref = newBase.getSharedPreferences("Prefrences", Context.MODE_PRIVATE);
        super.attachBaseContext(LocaleHelper.setLocale(newBase, pref.getString("language", "en")));
    }

    // Maps a percentage of the duration (in whole seconds) back to milliseconds
    public int computeSeekPosition(int progress, int duration) {
        // The duration is truncated to whole seconds before scaling and the product is truncated
        // again, so progress 50 with duration 125400 gives 125 × 0.5 = 62.5, then 62, then 62000.
        return (int) (((double) (duration / 1000)) * (((double) progress) / 100.0d)) * 1000;
    }

    /**
     * Removing any pending tick first keeps a single updater chain; without it, each call would
     * add another chain and the labels would refresh several times per 100 ms.
     */
    public void scheduleProgressUpdates() {
        try {
            this.mHandler.removeCallbacks(this.progressRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mHandler.postDelayed(this.progressRunnable, 100);
    }

    /**
     * Back has three outcomes in order: close the full-screen layout (pausing and rewinding to 0),
     * reopen the album when fromVideo is true, or fall back to the default behavior.
     */
    public void onBackPressed() {
        if (this.fullVideoLayout.getVisibility() == View.VISIBLE) {
            if (this.videoView.isPlaying()) {
                this.videoView.pause();
            }
            this.videoView.seekTo(0);
            this.fullVideoLayout.setVisibility(View.GONE);
        } else if (fromVideo) {
            // finish runs before startActivity, and the fromVideo flag is passed on under the same
            // extra key.
            Intent i = new Intent(this, DVM_VideoAlbumActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("EXTRA_FROM_VIDEO", fromVideo);
            finish();
            startActivity(i);

        } else {
            super.onBackPressed();
        }
    }

    private long lastShareTime = 0;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgFacebook:
                shareToApp("com.facebook.katana", "Facebook");
                return;
            case R.id.imgInstagram:
                shareToApp("com.instagram.android", "Instagram");
                return;
            case R.id.imgMessenger:
                shareToApp("com.facebook.orca", "Messenger");
                return;
            case R.id.imgShare:
                // Taps within 1000 ms of the last accepted share are ignored; elapsedRealtime is
                // monotonic, so a tap 600 ms after the last one does nothing, while one at 1200 ms
                // opens the chooser.
                if (SystemClock.elapsedRealtime() - lastShareTime < 1000) {
                    return;
                }
                lastShareTime = SystemClock.elapsedRealtime();


                // Unlike shareToApp, this chooser is not limited to one package and skips the
                // install check.
                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                intentShareFile.setType("video/mp4");
                File fileWithinMyDir = new File(videoPath);
                intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileWithinMyDir));
                startActivity(Intent.createChooser(intentShareFile, "Share Video"));
                return;
            case R.id.imgTwitter:
                shareToApp("com.twitter.android", "Twitter");
                return;
            case R.id.imgWhatsApp:
                shareToApp("com.whatsapp", "Whatsapp");
                return;
            case R.id.ivPlayPause:
            case R.id.list_item_video_clicker:
            case R.id.videoView:
                if (this.videoView.isPlaying()) {
                    this.videoView.pause();
                    return;
                }
                this.videoView.start();
                // Clearing completed lets ProgressUpdater keep rescheduling after a restart from
                // the end.
                this.completed = false;
                return;
            default:
                return;
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The fullscreen flag is set before the content view is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_video_play_activity);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        prefs = getSharedPreferences("Prefrences", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Defaults to true when the extra is absent, overriding the false set in the constructor.
        fromVideo = getIntent().getBooleanExtra("EXTRA_FROM_VIDEO", true);


        Gson gson = new Gson();
        Type listTypeSimple = new TypeToken<ArrayList<AdData>>() {
        }.getType();
        String json = prefs.getString("ad_data", "");
        ArrayList<AdData> mAdList;
        // When fromJson yields null, the ids and ad mode keep the defaults set in the constructor.
        mAdList = gson.fromJson(json, listTypeSimple);
        if (mAdList != null) {
            for (AdData f : mAdList) {
                // Entries missing a placement name or either id are skipped; if several entries
                // match the placement, the last one wins.
                if (f != null && f.getPlacementName() != null && f.getGoogleId() != null && f.getFacebookId() != null) {
                    if (f.getPlacementName().equalsIgnoreCase("Native_VideoPlayActivity")) {
                        googleId = f.getGoogleId();
                        facebookId = f.getFacebookId();
                        // A show value that is empty, null or not a number keeps the current mode.
                        if (f.getShow() != null && f.getShow().matches("\\d+")) {
                            adShow = Integer.parseInt(f.getShow());
                        }
                    }
                }
            }
        }

        // bindViews must come first because initVideo and loadPromoApp read the bound fields.
        bindViews();
        initVideo();
        loadPromoApp();

        // Posting defers the ad load to a later pass of the main looper, after onCreate has
        // returned.
        new Handler().post(new Runnable() {
            public void run() {
                NativeAdHelper.loadNativeAdByType(DVM_VideoPlayActivity.this, adContainer, 300, googleId, facebookId, adShow, new AdCallback() {
                    @Override
                    public void onResult(boolean isLoaded) {
                    }
                });
            }
        });


        setListeners();
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }


    /**
     * Removing the pending tick stops ProgressUpdater from touching views after the screen is
     * gone.
     */
    protected void onDestroy() {
        this.videoView.stopPlayback();
        this.mHandler.removeCallbacks(this.progressRunnable);
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        this.videoView.pause();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Pausing updates while dragging stops the updater from moving the thumb under the user's
     * finger.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.mHandler.removeCallbacks(this.progressRunnable);
    }

    /**
     * The seek bar's max is the duration in milliseconds (set in onPrepared), so its progress is
     * passed to seekTo as a position in milliseconds.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.mHandler.removeCallbacks(this.progressRunnable);
        this.seekPosition = computeSeekPosition(seekBar.getProgress(), this.videoView.getDuration());
        this.videoView.seekTo(seekBar.getProgress());
        // Updates resume only while playing; a paused player keeps its labels until play is
        // pressed.
        if (this.videoView.isPlaying()) {
            scheduleProgressUpdates();
        }
    }

    /**
     * Stops progress ticks and fades the play button from transparent to opaque over 500 ms;
     * fillAfter keeps the final alpha.
     */
    public void onVideoPause() {
        if (!(this.mHandler == null || this.progressRunnable == null)) {
            this.mHandler.removeCallbacks(this.progressRunnable);
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        this.playPauseButton.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new PlayButtonFadeInListener());
    }

    /**
     * Restarts progress ticks and fades the play button out over 500 ms; the listener then hides
     * it once the fade ends.
     */
    public void onVideoPlay() {
        scheduleProgressUpdates();
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        this.playPauseButton.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new PlayButtonFadeOutListener());
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    class CompletionListener implements MediaPlayer.OnCompletionListener {
        CompletionListener() {
        }

        /**
         * Marks playback finished, stops ticks, shows the full duration in both labels and fades
         * the play button back in.
         */
        public void onCompletion(MediaPlayer mp) {
            if (mp != null) {
                completed = true;
                mHandler.removeCallbacks(progressRunnable);
                currentTimeText.setText(MediaUtils.formatDuration(mp.getDuration()));
                durationText.setText(MediaUtils.formatDuration(mp.getDuration()));
                if (!(mHandler == null || progressRunnable == null)) {
                    mHandler.removeCallbacks(progressRunnable);
                }
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setFillAfter(true);
                playPauseButton.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new CompletionFadeInListener());
            }
        }

        class CompletionFadeInListener implements Animation.AnimationListener {
            CompletionFadeInListener() {
            }

            public void onAnimationStart(Animation animation) {
                playPauseButton.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        }
    }

    class PlayButtonFadeInListener implements Animation.AnimationListener {
        PlayButtonFadeInListener() {
        }

        public void onAnimationStart(Animation animation) {
            playPauseButton.setVisibility(View.VISIBLE);
        }

        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    class PlayButtonFadeOutListener implements Animation.AnimationListener {
        PlayButtonFadeOutListener() {
        }

        public void onAnimationStart(Animation animation) {
            playPauseButton.setVisibility(View.VISIBLE);
        }

        public void onAnimationEnd(Animation animation) {
            playPauseButton.setVisibility(View.INVISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        PreparedListener() {
        }

        /**
         * Moves to 100 ms and sizes the seek bar to the duration in milliseconds, so bar progress
         * and player position share the same units; player calls made in the wrong state throw
         * IllegalStateException, which is caught and logged here.
         */
        public void onPrepared(MediaPlayer mp) {
            try {
                mp.seekTo(100);
                seekBar.setMax(mp.getDuration());
                computeSeekPosition(mp.getDuration(), mp.getDuration());
                currentTimeText.setText(MediaUtils.formatDuration(mp.getCurrentPosition()));
                durationText.setText(MediaUtils.formatDuration(videoView.getDuration()));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    class ProgressUpdater implements Runnable {
        ProgressUpdater() {
        }

        /**
         * Every 100 ms while not completed, copies the player position into the labels and the
         * seek bar and reposts itself; the chain ends when completed is set or the callback is
         * removed.
         */
        public void run() {
            if (!completed) {
                seekPosition = videoView.getCurrentPosition();
                elapsedMillis = Long.valueOf(elapsedMillis + 100);
                currentTimeText.setText(MediaUtils.formatDuration(videoView.getCurrentPosition()));
                durationText.setText(MediaUtils.formatDuration(videoView.getDuration()));
                seekBar.setProgress(seekPosition);
                mHandler.postDelayed(this, 100);
            }
        }
    }
}
