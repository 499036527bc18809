/*
 * Runs the editor preview for a photo slideshow. ImageCreatorService renders the frames as JPEG
 * files, listed in MyApplication.videoImages, and two self-reposting 70 ms tickers play them with
 * music and an optional particle overlay. Edits to photos, transitions, duration, zoom or music
 * either re-render the affected folders on a HandlerThread or clear the list and restart the
 * service. Shared state lives in MyApplication: the static isBreak stops running loops,
 * isEditModeEnable holds frame writers while another screen edits, and the frame, preview, zoom
 * and theme lists map slots to photo positions. An action gated by an interstitial is stored in
 * nextAction and run by continueAfterAd once the ad closes.
 */
package diwali.video.maker.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.IndicatorStayLayout;
import com.warkiz.widget.OnSeekChangeListener;

import diwali.video.maker.NativeAdHelper;
import diwali.video.maker.Custom.MotionToggleView;
import diwali.video.maker.Custom.TimelineController;
import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.adapter.FrameAdapter;
import diwali.video.maker.adapter.ImageStripAdapter;
import diwali.video.maker.adapter.OverlayAdapter;
import diwali.video.maker.adapter.ThemeAdapter;
import diwali.video.maker.data.AppDataListener;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.effect.EffectConfig;
import diwali.video.maker.listener.AdCallback;
import diwali.video.maker.listener.CreationListener;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.model.AdData;
import diwali.video.maker.particle.ParticleAnimator;
import diwali.video.maker.service.CreateVideoService;
import diwali.video.maker.service.ImageCreatorService;
import diwali.video.maker.util2.MediaUtils;
import diwali.video.maker.theme.Theme;
import diwali.video.maker.util.BitmapUtils;
import diwali.video.maker.util.PermissionHelper;
import diwali.video.maker.util.ViewUtils;
import diwali.video.maker.view.PreviewImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Random;

/**
 * The activity is the listener for its own video tap, the playback seek bar, the timeline and the
 * zoom toggle, so those callbacks reach the tickers and generation state directly. Most edit paths
 * follow one order: show loaderView, remove the pending tick and stop each ticker, change the
 * shared state, then restart playback once rendering reports back through onImagesReady, the
 * creation listener or an activity result.
 */
public class DVM_PreviewActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TimelineController.TimelineListener, MotionToggleView.ToggleListener {
    AppDataListener musicTrack;
    SharedPreferences preferences;
    private ImageStripAdapter.ImageStripClickListener stripClickListener;
    /**
     * Index of the photo being replaced. It is set before CropActivity opens for request 2 and
     * read again in onActivityResult, where the returned image replaces the selected image at this
     * index and createTransitionImages re-renders around it.
     */
    private int pendingPosition;
    /**
     * Camera output file that request 905 reads back through the FileProvider authority formed
     * from the package name plus ".provider", for both decoding and its EXIF rotation.
     */
    File photoFile;
    float screenHeight, screenWidth;
    RadioGroup editRadioGroup;
    LinearLayout editPanel;
    RelativeLayout setTimePanel;
    IndicatorSeekBar durationSeekBar;
    LinearLayout imageEditPanel;
    CreationListener creationListener;
    private ImageView backButton;
    private TextView doneButton;
    Switch zoomSwitch;
    PermissionHelper actionGate;
    private Dialog loaderDialog;
    private RelativeLayout imagePanel;
    private MyApplication app;
    private ArrayList<GalleryItem> photoItems;
    View musicPanel;
    private View loaderView;
    View framesPanel;
    private View imageLoader;
    View themePanel;
    private RequestManager glideManager;
    View motionPanel;
    RecyclerView overlayList;
    RecyclerView frameList;
    ImageView musicLibraryButton;
    ImageView musicEditButton;
    TextView musicNameText;
    protected int pendingAction;
    private TextView musicDurationText;
    private View playPauseButton;
    private ImageView previewImageView;
    private ImageView frameImage;
    private FrameAdapter frameAdapter;
    public ParticleAnimator particleEffect;
    private OverlayAdapter overlayAdapter;
    FrameLayout particleLayer;
    private MediaPlayer musicPlayer;
    private RecyclerView themeList;
    PreviewImageView overlayPreview;
    private RecyclerView imageList;
    public boolean playbackSuspended;
    private int songDuration;
    /**
     * Seconds each photo stays on screen. setupData loads it from the app, and the duration seek
     * bar replaces it with a rounded value. Body frames per photo are (int)(timeScale + 1) * 11,
     * except at 1.0, which gives 11; so 2.0 gives 33 and 3.0 gives 44.
     */
    private float timeScale = 2.0f;
    TimelineController timelineController;
    private SeekBar playSeekBar;
    private ThemeAdapter themeAdapter;
    private TextView endTimeText;
    private TextView currentTimeText;
    private ImageStripAdapter imageStripAdapter;
    /**
     * Main-thread handler that carries VideoTicker. Before stopping, each stop site removes
     * pending ticks from it, so no tick already queued can advance a frame afterwards.
     */
    private Handler videoHandler = new Handler();
    /**
     * Index of the next video frame to show. advanceVideoFrame wraps it by the frame count and
     * increments it, onProgressChanged overwrites it with the seek bar value, and VideoTicker.stop
     * resets it to 0.
     */
    int playProgress = 0;
    /**
     * Index of the next overlay frame. advancePreviewFrame steps it separately from playProgress,
     * and PreviewTicker.stop resets it to 0.
     */
    int previewProgress = 0;
    /**
     * True only while the user drags the play seek bar. During that time advanceVideoFrame leaves
     * the bar's progress alone, and onProgressChanged renders the frame the user dragged to.
     */
    boolean seeking = false;
    /**
     * Snapshot of photoItems taken just before ImageSelectionActivity opens.
     */
    ArrayList<GalleryItem> selectedPhotos = new ArrayList<>();
    private DVM_PreviewActivity.VideoTicker videoTicker = new DVM_PreviewActivity.VideoTicker();
    private DVM_PreviewActivity.PreviewTicker previewTicker = new DVM_PreviewActivity.PreviewTicker();
    /**
     * Action to run after an interstitial closes: 1 opens image selection, 4 opens the image
     * editor, 5 starts video creation and 6 exits. continueAfterAd does nothing for other values,
     * such as the 0 that openImageSelection sets.
     */
    int nextAction = 0;
    /**
     * While false, advanceVideoFrame stops rewriting the end-time label. It turns false once
     * playback reaches the last rendered frame, and true again wherever the expected length is
     * recomputed.
     */
    private boolean updateEndTime = true;
    private String logTag = "DVM_PreviewActivity";
    /**
     * Gates the auto-resume in prepareMusic: that method restores playback and the Next button
     * only when this is false. Strip, timeline and change-image taps clear it, while the duration,
     * zoom, add-clip and sort paths set it.
     */
    private boolean readyToPlay = true;
    /**
     * Timeline highlight index. advanceVideoFrame raises it each time playProgress reaches the
     * next multiple of framesPerPhoto.
     */
    int photoIndex = 0;
    /**
     * Frames from the start of one photo to the start of the next, that is body frames plus
     * TRANSITION_FRAMES. At 2.0 seconds this is 33 + 12 = 45.
     */
    int framesPerPhoto = 0;
    private Handler previewHandler = new Handler();
    ArrayList<String> pathList = new ArrayList<>();
    /**
     * Which bottom panel onClick opened last: 1 photo list, 2 duration, 3 motion, 4 music, 5
     * effect, 6 frame.
     */
    int currentTab = 1;
    String interstitialGoogleId = "";
    String interstitialFbId = "";
    /**
     * Show mode parsed from the stored ad data. runPendingAd maps 1 and 3 to AdMob and 2 and 4 to
     * Facebook; modes 3 and 4 try the other network after a load error, and any other value loads
     * no interstitial.
     */
    int interstitialShowMode = 0;
    int nativeShowMode = 0;
    String nativeFbId = "";
    String nativeGoogleId = "";
    int nativeBannerShowMode = 0;
    String nativeBannerFbId = "";
    String nativeBannerGoogleId = "";
    InterstitialAd adMobInterstitial;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    /**
     * Position last picked in the strip or on the timeline. The change-image button divides it by
     * two to get a photo index.
     */
    private int currentPosition;

    @Override
    public void onTouched() {
    }

    /**
     * Handles a photo tap on the timeline. Without storage permission it only asks for it.
     * Otherwise it halts both tickers, shows the Next button as busy and opens CropActivity
     * without the gallery for request 2, so the crop result reaches the image-replacement branch
     * of onActivityResult.
     */
    @Override
    public void onItemClicked(int position) {
        if (actionGate.isStoragePermissionMissing()) {
            actionGate.requestStoragePermission();
            return;
        }
        loaderView.setVisibility(View.VISIBLE);
        doneButton.setText(getResources().getString(R.string.wait));
        doneButton.setEnabled(false);
        playProgress = 0;
        videoHandler.removeCallbacks(videoTicker);
        videoTicker.stop();
        // Cleared so that prepareMusic, reached through onImagesReady after the re-render, resumes
        // playback and re-enables Next.
        readyToPlay = false;
        if (app.isOverlayEnabled()) {
            previewHandler.removeCallbacks(previewTicker);
            previewTicker.stop();
        }
        pendingPosition = position;
        Intent intent = new Intent(DVM_PreviewActivity.this, CropActivity.class);
        intent.putExtra("position", pendingPosition);
        intent.putExtra("openGallery", false);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onItemMoved(int from, int to) {
    }

    @Override
    public void onDragStarted(int position) {
    }

    /**
     * Handles a transition tap on the timeline. It stores the index in app.transitionPosition,
     * which regenerateImages later renders, and posts a swap from the image edit panel to the
     * theme list so that a theme can be picked.
     */
    @Override
    public void onTransitionSelected(int position) {
        Log.e(logTag, "onTransitionSelected: pos++" + position);
        // Stored one past the given transition index; the change-image button later halves this
        // value.
        currentPosition = position + 1;
        readyToPlay = false;
        app.transitionPosition = position;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageEditPanel.setVisibility(View.GONE);
                themeList.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Re-renders, on the handler's thread, the transition frames between photo index and index +
     * 1, then sends message 2. The index must lie inside the transition themes, the preview cache
     * and photoItems, with a following photo. If not, nothing is rendered and onImagesReady runs
     * on the UI thread straight away. Each frame blends the two photos, zoomed when zoom is on,
     * and is written into the index's folder after that photo's body files.
     */
    void createImagesForIndex(final int index, final Handler handle) {
        // An empty theme list is rebuilt first, so the range check below can pass for a valid
        // index.
        if (app.transitionThemes.size() == 0) {
            app.initTransitionThemes();
        }
        // The last photo has no following photo, so an index equal to photoItems.size() - 1 takes
        // the else branch and only resumes playback.
        if (index < app.transitionThemes.size() && index < app.getPreviewBitmaps().size()
                && index < photoItems.size() && index + 1 < photoItems.size()) {
            // Only posts the work and returns, so the caller continues while the rendering runs on
            // the handler's looper thread.
            handle.post(new Runnable() {
                @Override
                public void run() {
                    // Body frames per photo. The cast applies before the multiply, so 2.0 gives
                    // (int)3.0 * 11 = 33, 2.5 gives 3 * 11 = 33, and 1.0 gives 1 * 11 = 11. In
                    // this index's folder the body files are img00 to img(bodyFrames - 1), and the
                    // transition files are numbered from bodyFrames on.
                    int bodyFrames = (int) (timeScale != 1.0F ? timeScale + 1.0F : timeScale) * 11;
                    // isBreak is static and is set by restartGeneration, exitEditor and
                    // openImageSelection. Checking it here and between steps lets a run end early
                    // once another path has started over.
                    if (MyApplication.isBreak) {
                        return;
                    }
                    Theme theme = index < app.transitionThemes.size() ? app.transitionThemes.get(index)
                            : app.selectedTheme;
                    // The folder is named from the theme's string form and the index, so each
                    // photo pair's transition has its own directory next to that photo's body
                    // files.
                    File folder = MediaUtils.getImageDir(theme.toString(), index);

                    // Each photo is decoded with its rotation applied, center-cropped to the video
                    // size and drawn over a blurred full-size copy. The two intermediate bitmaps
                    // are recycled right away, so only the composed bitmap stays in memory.
                    Bitmap firstImgBitmap = BitmapUtils.loadRotatedBitmap(photoItems.get(index).path);
                    Bitmap imageBitmap = BitmapUtils.centerCrop(
                            firstImgBitmap, MyApplication.videoWidth, MyApplication.videoHeight);
                    Bitmap current = BitmapUtils.drawOverBlurred(
                            firstImgBitmap, imageBitmap,
                            MyApplication.videoWidth, MyApplication.videoHeight);
                    if (imageBitmap != null) {
                        imageBitmap.recycle();
                    }
                    if (firstImgBitmap != null) {
                        firstImgBitmap.recycle();
                    }
                    // The second decode follows the recycle and gc hint, so at most one full-size
                    // decoded photo is held at a time.
                    System.gc();
                    firstImgBitmap = BitmapUtils.loadRotatedBitmap(photoItems.get(index + 1).path);
                    imageBitmap = BitmapUtils.centerCrop(
                            firstImgBitmap, MyApplication.videoWidth, MyApplication.videoHeight);
                    Bitmap next = BitmapUtils.drawOverBlurred(
                            firstImgBitmap, imageBitmap,
                            MyApplication.videoWidth, MyApplication.videoHeight);
                    if (imageBitmap != null) {
                        imageBitmap.recycle();
                    }
                    if (firstImgBitmap != null) {
                        firstImgBitmap.recycle();
                    }
                    System.gc();

                    EffectConfig.Effect zoom1 = null;
                    EffectConfig.Effect zoom2;
                    // With zoom on, each photo uses its stored zoom effect when the zoom list
                    // reaches that index, and otherwise a random one from ZOOM_EFFECTS. A photo
                    // past the end of the list can therefore move differently each time it is
                    // rendered.
                    if (app.zoomEnabled) {
                        if (index < app.getZoomEffects().size()) {
                            zoom1 = app.getZoomEffects().get(index);
                        } else {
                            Random random = new Random();
                            // nextInt is bounded by the array length, so the index is always valid
                            // for ZOOM_EFFECTS.
                            int i2 = random.nextInt(EffectConfig.ZOOM_EFFECTS.length);
                            zoom1 = EffectConfig.ZOOM_EFFECTS[i2];
                        }
                        Log.e(logTag, "createImages: position , zoom1+++" + playProgress + "," + zoom1.name());
                        if (index + 1 < app.getZoomEffects().size()) {
                            zoom2 = app.getZoomEffects().get(index + 1);
                        } else {
                            Random random = new Random();
                            int i2 = random.nextInt(EffectConfig.ZOOM_EFFECTS.length);
                            zoom2 = EffectConfig.ZOOM_EFFECTS[i2];
                        }
                        // The zoom span covers every frame the photo is on screen: its incoming
                        // transition (only when index > 0), its body, and its outgoing transition.
                        // With bodyFrames 33 and T transition frames, the first photo spans 33 + T
                        // frames and every later photo spans T + 33 + T.
                        if (index > 0) {
                            zoom1.prepare(current, current, (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES));
                        } else {
                            zoom1.prepare(current, current, (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames);
                        }
                        zoom2.prepare(next, next, (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES));
                    } else {
                        zoom2 = null;
                    }

                    // The transition comes from the index's own theme, at index % the size of its
                    // list. When that list equals Theme.Shine, the selected theme is used with
                    // modulus size - 1 instead: with 5 transitions, index 6 takes entry 6 % 4 = 2.
                    EffectConfig.Transition transition;
                    if (index < app.transitionThemes.size() && !app.transitionThemes.get(index).getTransitions().equals(Theme.Shine)) {
                        transition = app.transitionThemes.get(index).getTransitions()
                                .get(index % app.transitionThemes.get(index).getTransitions().size());
                    } else {
                        transition = app.selectedTheme.getTransitions()
                                .get(index % (app.selectedTheme.getTransitions().size() - 1));
                    }
                    if (MyApplication.isBreak) {
                        return;
                    }
                    // prepare receives both composed photos once, before the loop; getFrame then
                    // returns one blended frame per offset.
                    transition.prepare(current, next);
                    // The loop covers offsets 0 to TRANSITION_FRAMES - 1 and also ends as soon as
                    // isBreak is set, leaving the remaining files of a stopped run as they were.
                    for (int offset = 0; offset < EffectConfig.TRANSITION_FRAMES && !MyApplication.isBreak; offset++) {
                        int c = bodyFrames + offset;
                        // Frame of the outgoing photo's zoom for this transition step. The
                        // outgoing transition follows the body, so it starts at bodyFrames, plus another
                        // T when the photo also had an incoming transition. For example, bodyFrames 33,
                        // offset 2 and index 1 give T + 35.
                        int c1 = index > 0 && app.zoomEnabled ? (int) (EffectConfig.TRANSITION_FRAMES) + c : c;
                        Bitmap bm1;
                        Bitmap bm2;
                        if (app.zoomEnabled) {
                            // z is the outgoing photo's zoom span and z1 the incoming photo's
                            // span. Both must equal the totals passed to prepare above, or the
                            // zoom position would jump between the transition and the body frames
                            // written by renderImagesToFiles.
                            int z = (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames;
                            if (index > 0) {
                                z = (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES);
                            }
                            int z1 = (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES);
                            // The incoming photo's zoom starts at frame 0 at offset 0, so its
                            // first TRANSITION_FRAMES zoom frames are used here. That is why
                            // renderImagesToFiles starts a later photo's body at zoom frame T.
                            bm1 = zoom1.getFrame(current, current, c1, z);
                            bm2 = zoom2.getFrame(next, next, offset, z1);
                        } else {
                            // Without zoom the photos are copied rather than passed directly,
                            // because both inputs are recycled after each blended frame while
                            // current and next must last the whole loop.
                            bm1 = current.copy(current.getConfig(), true);
                            bm2 = next.copy(next.getConfig(), true);
                        }
                        if (bm1 != null && !bm1.isRecycled() && bm2 != null && !bm2.isRecycled()) {
                            // A null blended frame writes nothing for that offset and leaves the
                            // existing file and list slot as they were.
                            Bitmap bm = transition.getFrame(bm1, bm2, offset);
                            if (bm != null) {
                                // The folder is created on first use, because the theme and index
                                // name a fresh directory.
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }
                                File file = new File(folder,
                                        String.format("img%02d.jpg", c));
                                try {
                                    OutputStream out = new FileOutputStream(file);
                                    // Photos of 1 MB or more are saved at JPEG quality 80, and
                                    // smaller photos at 100.
                                    if (index < photoItems.size() && photoItems.get(index).sizeMb >= 1L) {
                                        bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                    } else {
                                        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    }
                                    out.close();
                                } catch (FileNotFoundException e) {
                                    System.out.println("error save+");
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    System.out.println("error save+");
                                    e.printStackTrace();
                                }
                                boolean isEditMode = false;
                                // Waits while another screen edits the images
                                while (app.isEditModeEnable) {
                                    Log.e("ImageCreatorService", "application.isEditModeEnable :");
                                    if (app.changedPosition != Integer.MAX_VALUE) {
                                        isEditMode = true;
                                    }
                                    if (MyApplication.isBreak) {
                                        Log.e("ImageCreatorService", "application.isEditModeEnable Break:");
                                        // finished is a static flag that ImageCreatorService also
                                        // reads. It is raised here when a stop is requested during
                                        // the wait, but only isEditModeEnable turning false, which
                                        // onActivityResult does first, ends the loop.
                                        ImageCreatorService.finished = true;
                                    }
                                }
                                // If the other screen reported a changed position, changedPosition
                                // goes back to Integer.MAX_VALUE, the same value startGeneration
                                // sets for a fresh run.
                                if (isEditMode) {
                                    app.changedPosition = Integer.MAX_VALUE;
                                }
                                // A stop requested during the wait abandons the remaining offsets
                                // before the current file is added to videoImages.
                                if (MyApplication.isBreak) {
                                    break;
                                }
                                // Slot of this frame in the whole video list. Before it come index
                                // + 1 photo bodies and index gaps of 12 frames each. With bodyFrames 33,
                                // index 0 lands at 33 + offset and index 1 at 66 + 12 + offset =
                                // 78 + offset. An entry already in that slot is replaced. If the
                                // list holds fewer than i entries, the frame is written to disk
                                // but not listed.
                                int i = (index + 1) * bodyFrames + index * (int) EffectConfig.TRANSITION_FRAMES + offset;
                                if (i < app.videoImages.size()) {
                                    app.videoImages.remove(i);
                                }
                                if (i <= app.videoImages.size()) {
                                    app.videoImages.add(i, file.getAbsolutePath());
                                }
                            }
                            // Both zoom frames are recycled after every offset, and the blended
                            // frame too once it has been written.
                            bm1.recycle();
                            bm2.recycle();
                            if (bm != null && !bm.isRecycled()) {
                                bm.recycle();
                            }
                        }
                    }
                    if (MyApplication.isBreak) {
                        return;
                    }
                    // The two composed photos last the whole loop and are recycled only here,
                    // after the last offset.
                    if (next != null && !next.isRecycled()) {
                        next.recycle();
                    }
                    if (current != null && !current.isRecycled()) {
                        current.recycle();
                    }
                    // Message 2 is what the handler in regenerateImages waits for before it hides
                    // the loader and resumes playback.
                    handle.sendEmptyMessage(2);
                }
            });
        } else {
            // With no pair to render, the loader is hidden and playback resumes on the UI thread
            // without any message being sent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaderView.setVisibility(View.GONE);
                    onImagesReady();
                }
            });
        }
    }

    /**
     * Builds the cached preview for photo index from path. With zoom off it is the fitted photo.
     * With zoom on it is frame 0 of that photo's zoom effect prepared over frames steps, and the
     * fitted bitmap is then recycled. When isBreak is already set, the fitted photo is returned
     * without zoom.
     */
    private Bitmap buildPreviewBitmap(int index, int frames, String path) {
        Bitmap image = BitmapUtils.loadRotatedBitmap(path);
        Bitmap first = BitmapUtils.centerCrop(image, MyApplication.videoWidth, MyApplication.videoHeight);
        Bitmap scaledFirst = BitmapUtils.drawOverBlurred(image, first,
                MyApplication.videoWidth, MyApplication.videoHeight);
        if (image != null) {
            image.recycle();
        }
        if (first != null) {
            first.recycle();
        }
        Bitmap result = scaledFirst;
        // isBreak is checked before the zoom step, so a stopped run skips preparing an effect.
        if (!MyApplication.isBreak && app.zoomEnabled) {
            EffectConfig.Effect effect;
            if (index < app.getZoomEffects().size()) {
                effect = app.getZoomEffects().get(index);
            } else {
                Random random = new Random();
                int i = random.nextInt(EffectConfig.ZOOM_EFFECTS.length);
                effect = EffectConfig.ZOOM_EFFECTS[i];
            }
            // Preparing over the full span and taking frame 0 gives the preview the same starting
            // view as the photo's first rendered frame.
            effect.prepare(scaledFirst, scaledFirst, frames);
            result = effect.getFrame(scaledFirst, scaledFirst, 0, frames);
            if (scaledFirst != null && !scaledFirst.isRecycled()) {
                scaledFirst.recycle();
            }
        }
        return result;
    }

    /**
     * Writes the body frames of photo index into folder as img00 to img(bodyFrames - 1), over the files
     * app.videoImages already lists in that photo's slots. The last body frame also replaces the
     * cached preview bitmap at index and is returned, and it stays alive in that cache. Returns
     * null when isBreak stops the loop. With zoom off, only img00 is written, and the fitted photo
     * goes into the cache.
     */
    private Bitmap renderImagesToFiles(String imagePath, int index, File folder, int bodyFrames) {
        Bitmap image = BitmapUtils.loadRotatedBitmap(imagePath);
        Bitmap first = BitmapUtils.centerCrop(image, MyApplication.videoWidth, MyApplication.videoHeight);
        Bitmap scaledFirst = BitmapUtils.drawOverBlurred(image, first,
                MyApplication.videoWidth, MyApplication.videoHeight);
        if (image != null) {
            image.recycle();
        }
        if (first != null) {
            first.recycle();
        }
        // Zoom on: every body frame is a separate zoom frame. Zoom off: the branch below writes
        // one still image.
        if (app.zoomEnabled) {
            EffectConfig.Effect effect;
            if (index < app.getZoomEffects().size()) {
                effect = app.getZoomEffects().get(index);
            } else {
                effect = EffectConfig.ZOOM_EFFECTS[new Random().nextInt(EffectConfig.ZOOM_EFFECTS.length)];
            }
            System.out.println("effect+pos+" + effect.name() + "," + index);
            // Length of the zoom span, matching createImagesForIndex: T + bodyFrames for the first photo
            // and T + bodyFrames + T for the others.
            int zoomSpan = index > 0
                    ? bodyFrames + (int) EffectConfig.TRANSITION_FRAMES + (int) EffectConfig.TRANSITION_FRAMES
                    : bodyFrames + (int) EffectConfig.TRANSITION_FRAMES;
            effect.prepare(scaledFirst, scaledFirst, zoomSpan);
            int startIndex;
            // For a photo after the first, the first T zoom frames belong to its incoming
            // transition, so the body uses zoom frames T to T + bodyFrames - 1. bodyFrames is raised by T so
            // that the loop ends there.
            if (index != 0) {
                startIndex = (int) EffectConfig.TRANSITION_FRAMES;
                bodyFrames += (int) EffectConfig.TRANSITION_FRAMES;
            } else {
                startIndex = 0;
            }
            Bitmap lastFrame = null;
            // Leaving through isBreak returns null partway through, keeping the files written so
            // far and leaving the preview cache as it was.
            for (int offset = startIndex; offset < bodyFrames; offset++) {
                if (MyApplication.isBreak) {
                    return null;
                }
                int zoom = index != 0 ? offset - (int) EffectConfig.TRANSITION_FRAMES : offset;
                if (scaledFirst != null && !scaledFirst.isRecycled()) {
                    Bitmap bitmap = effect.getFrame(scaledFirst, scaledFirst, offset, zoomSpan);
                    if (bitmap != null) {
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        File saveFile = new File(folder,
                                String.format("img%02d.jpg", zoom));
                        try {
                            if (saveFile.exists()) {
                                saveFile.delete();
                            }
                            OutputStream out = new FileOutputStream(saveFile);
                            if (photoItems.get(index).sizeMb >= 1L) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Only the final body frame becomes the cached preview. At 2.0 seconds
                        // with index 1 the loop ends at offset 44, so img32's bitmap is stored.
                        if (offset == bodyFrames - 1) {
                            if (index < app.getPreviewBitmaps().size()) {
                                app.getPreviewBitmaps().remove(index);
                            }
                            if (index <= app.getPreviewBitmaps().size()) {
                                app.getPreviewBitmaps().add(index, bitmap);
                            }
                            lastFrame = bitmap;
                        }
                    }
                }
            }
            if (scaledFirst != null && !scaledFirst.isRecycled()) {
                scaledFirst.recycle();
            }
            return lastFrame;
        }

        // Zoom off: a single still file, img00, stands in the folder for the whole body.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File saveFile = new File(folder,
                String.format("img%02d.jpg", 0));
        try {
            if (saveFile.exists()) {
                saveFile.delete();
            }
            OutputStream out = new FileOutputStream(saveFile);
            if (index < photoItems.size() && photoItems.get(index).sizeMb >= 1L) {
                scaledFirst.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } else {
                scaledFirst.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Replace at index: an existing entry is removed, then the bitmap is inserted when the
        // index is at most the new size. With 2 cached previews and index 5 nothing is stored,
        // though the bitmap is still returned.
        if (index < app.getPreviewBitmaps().size()) {
            app.getPreviewBitmaps().remove(index);
        }
        if (index <= app.getPreviewBitmaps().size()) {
            app.getPreviewBitmaps().add(index, scaledFirst);
        }
        return scaledFirst;
    }

    /**
     * Re-renders everything that depends on the photo at position after it has been replaced by
     * path, on the handler's thread, then sends message 1 unless isBreak is set. For a middle
     * photo it rebuilds the transitions into and out of it plus its body frames. For the first
     * photo it rebuilds the body and the outgoing transition. For the last photo it rebuilds the
     * incoming transition and writes the body into the "Last" folder.
     */
    void createTransitionImages(final int position, final String path, final Handler handle) {
        // A theme list whose size differs from the photo count is rebuilt, so that indexes p and p
        // + 1 map to the intended themes.
        if (app.transitionThemes.size() != photoItems.size()) {
            app.resetTransitionThemes();
        }
        // Posted to the handler's looper, so the heavy bitmap work runs off the caller's thread,
        // and the quitSafely the caller posts afterwards runs only after it.
        handle.post(new Runnable() {
            @Override
            public void run() {
                int bodyFrames = (int) (timeScale != 1.0F ? timeScale + 1.0F : timeScale) * 11;
                if (position < photoItems.size() && position - 1 < photoItems.size()) {
                    if (position < photoItems.size() && position != 0 && position != photoItems.size() - 1) {
                        // A middle image: rebuild the transitions before and after it
                        Bitmap next = null;
                        Bitmap current = null;
                        // Pass 0 handles the pair (position - 1, position) and pass 1 the pair
                        // (position, position + 1). Only pass 1 loads its left photo from path and
                        // rewrites that photo's body frames.
                        for (int pass = 0; pass < 2; pass++) {
                            int p = position;
                            if (pass == 0) {
                                p--;
                            }
                            File folder = MediaUtils.getImageDir((p < app.transitionThemes.size()
                                    ? app.transitionThemes.get(p) : app.selectedTheme).toString(), p);
                            int nextIndex = p + 1;
                            Bitmap first = BitmapUtils.loadRotatedBitmap(photoItems.get(nextIndex).path);
                            Bitmap imageBitmap = BitmapUtils.centerCrop(first,
                                    MyApplication.videoWidth, MyApplication.videoHeight);
                            next = BitmapUtils.drawOverBlurred(first, imageBitmap,
                                    MyApplication.videoWidth, MyApplication.videoHeight);
                            if (imageBitmap != null) {
                                imageBitmap.recycle();
                            }
                            if (first != null) {
                                first.recycle();
                            }
                            System.gc();
                            // In pass 0 the left photo is the unchanged previous photo, read from
                            // photoItems; in pass 1 it is the new image at path.
                            if (pass == 0) {
                                first = BitmapUtils.loadRotatedBitmap(photoItems.get(p).path);
                                imageBitmap = BitmapUtils.centerCrop(first,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                current = BitmapUtils.drawOverBlurred(first, imageBitmap,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                if (imageBitmap != null) {
                                    imageBitmap.recycle();
                                }
                                if (first != null) {
                                    first.recycle();
                                }
                                System.gc();
                            } else {
                                first = BitmapUtils.loadRotatedBitmap(path);
                                imageBitmap = BitmapUtils.centerCrop(first,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                current = BitmapUtils.drawOverBlurred(first, imageBitmap,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                if (imageBitmap != null) {
                                    imageBitmap.recycle();
                                }
                                if (first != null) {
                                    first.recycle();
                                }
                                System.gc();
                                // renderImagesToFiles decodes path again on its own. The last body
                                // frame it returns stays in the preview cache.
                                renderImagesToFiles(path, p, folder, bodyFrames);
                            }
                            if (MyApplication.isBreak) {
                                break;
                            }
                            // For a per-photo theme this path always takes the theme's first
                            // transition, whereas createImagesForIndex takes index % size. The
                            // fallback uses the selected theme at p % (size - 1).
                            EffectConfig.Transition transition = p < app.transitionThemes.size()
                                    && !app.transitionThemes.get(p).getTransitions().equals(Theme.Shine)
                                    ? app.transitionThemes.get(p).getTransitions().get(0)
                                    : app.selectedTheme.getTransitions()
                                    .get(p % (app.selectedTheme.getTransitions().size() - 1));
                            EffectConfig.Effect effect1;
                            EffectConfig.Effect effect2;
                            if (app.zoomEnabled) {
                                if (p < app.getZoomEffects().size()) {
                                    effect1 = app.getZoomEffects().get(p);
                                } else {
                                    Random random = new Random();
                                    int i = random.nextInt(EffectConfig.ZOOM_EFFECTS.length);
                                    effect1 = EffectConfig.ZOOM_EFFECTS[i];
                                }
                                Log.e(logTag, "createImages: position , zoom1+++" + p + "," + effect1.name());
                                if (nextIndex < app.getZoomEffects().size()) {
                                    effect2 = app.getZoomEffects().get(nextIndex);
                                } else {
                                    Random random = new Random();
                                    int i = random.nextInt(EffectConfig.ZOOM_EFFECTS.length);
                                    effect2 = EffectConfig.ZOOM_EFFECTS[i];
                                }
                                if (p > 0) {
                                    effect1.prepare(current, current, (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES));
                                } else {
                                    effect1.prepare(current, current, (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames);
                                }
                                effect2.prepare(next, next, (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES));
                            } else {
                                effect1 = null;
                                effect2 = null;
                            }
                            transition.prepare(current, next);
                            if (MyApplication.isBreak) {
                                break;
                            }
                            // Same frame arithmetic as createImagesForIndex. At 2.0 seconds with p
                            // = 2 and offset 3, the file is img36 and the outgoing zoom frame is
                            // 12 + 36 = 48 of a 57-frame span.
                            for (int offset = 0; offset < EffectConfig.TRANSITION_FRAMES && !MyApplication.isBreak; offset++) {
                                int c = offset + bodyFrames;
                                int c1 = p > 0 && app.zoomEnabled ? (int) (EffectConfig.TRANSITION_FRAMES) + c : c;
                                int z = (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames;
                                if (p > 0) {
                                    z = (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES);
                                }
                                int z1 = (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES);
                                Bitmap currentFrame;
                                Bitmap nextFrame;
                                if (app.zoomEnabled) {
                                    currentFrame = effect1.getFrame(current, current, c1, z);
                                    nextFrame = effect2.getFrame(next, next, offset, z1);
                                } else {
                                    currentFrame = current.copy(current.getConfig(), true);
                                    nextFrame = next.copy(next.getConfig(), true);
                                }
                                Bitmap middle = transition.getFrame(currentFrame, nextFrame, offset);
                                currentFrame.recycle();
                                nextFrame.recycle();
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }
                                File file = new File(folder,
                                        String.format("img%02d.jpg", c));
                                try {
                                    OutputStream out = new FileOutputStream(file);
                                    if (p < photoItems.size() && photoItems.get(p).sizeMb >= 1L) {
                                        middle.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                    } else {
                                        middle.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    }
                                    out.close();
                                } catch (FileNotFoundException e) {
                                    System.out.println("error save+");
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    System.out.println("error save+");
                                    e.printStackTrace();
                                }
                                boolean isEditMode = false;
                                // Same hold as in createImagesForIndex: it spins until another
                                // screen's edit mode ends, and then clears changedPosition if it
                                // was set.
                                while (app.isEditModeEnable) {
                                    Log.e("ImageCreatorService", "application.isEditModeEnable :");
                                    if (app.changedPosition != Integer.MAX_VALUE) {
                                        isEditMode = true;
                                    }
                                    if (MyApplication.isBreak) {
                                        Log.e("ImageCreatorService", "application.isEditModeEnable Break:");
                                        ImageCreatorService.finished = true;
                                    }
                                }
                                if (isEditMode) {
                                    app.changedPosition = Integer.MAX_VALUE;
                                }
                                if (MyApplication.isBreak) {
                                    break;
                                }
                                if (middle != null && !middle.isRecycled()) {
                                    middle.recycle();
                                }
                            }
                        }
                        // current and next from the last pass are recycled once both passes are
                        // done.
                        if (next != null && !next.isRecycled()) {
                            next.recycle();
                        }
                        if (current != null && !current.isRecycled()) {
                            current.recycle();
                        }
                    } else {
                        // Reached for position 0 and for the last position; with more than one
                        // photo, these are the first and last photos.
                        if (MyApplication.isBreak) {
                            return;
                        }
                        Bitmap current;
                        Bitmap next;
                        if (position < photoItems.size() && position - 1 < photoItems.size()) {
                            int p;
                            EffectConfig.Transition transition;
                            File folder;
                            // Not the last photo, so here position is 0: the pair is (0, 1). Photo
                            // 0's body is rewritten from path, then photo 1's cached preview is
                            // refreshed from its stored path.
                            if (position != photoItems.size() - 1) {
                                p = position;
                                folder = MediaUtils.getImageDir((p < app.transitionThemes.size()
                                        ? app.transitionThemes.get(position) : app.selectedTheme).toString(), position);
                                Bitmap first = BitmapUtils.loadRotatedBitmap(photoItems.get(p).path);
                                Bitmap imageBitmap = BitmapUtils.centerCrop(first,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                current = BitmapUtils.drawOverBlurred(first, imageBitmap,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                if (imageBitmap != null) {
                                    imageBitmap.recycle();
                                }
                                if (first != null) {
                                    first.recycle();
                                }
                                System.gc();
                                first = BitmapUtils.loadRotatedBitmap(photoItems.get(p + 1).path);
                                imageBitmap = BitmapUtils.centerCrop(first,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                next = BitmapUtils.drawOverBlurred(first, imageBitmap,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                if (imageBitmap != null) {
                                    imageBitmap.recycle();
                                }
                                if (first != null) {
                                    first.recycle();
                                }
                                System.gc();
                                renderImagesToFiles(path, position, folder, bodyFrames);
                                // The following photo's own path is used here, because only
                                // position itself changed.
                                String nextPath = photoItems.get(position + 1).path;
                                // Refreshes the cached preview for the following photo using the
                                // full zoom span T + bodyFrames + T.
                                Bitmap preview = buildPreviewBitmap(position + 1,
                                        (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES), nextPath);
                                // Uses set rather than add: the cache entry for position + 1 is
                                // replaced only if it already exists.
                                if (position + 1 < app.getPreviewBitmaps().size()) {
                                    app.getPreviewBitmaps().set(position + 1, preview);
                                }
                                if (MyApplication.isBreak) {
                                    return;
                                }
                                ArrayList<EffectConfig.Transition> transitions;
                                Theme theme;
                                if (position < app.transitionThemes.size()
                                        && !app.transitionThemes.get(position).getTransitions().equals(Theme.Shine)) {
                                    transitions = app.transitionThemes.get(position).getTransitions();
                                    theme = app.transitionThemes.get(position);
                                } else {
                                    transitions = app.selectedTheme.getTransitions();
                                    theme = app.selectedTheme;
                                }
                                // The transition index is position % the list size of the chosen
                                // theme; position is 0 here, so entry 0 is taken.
                                transition = transitions.get(position % theme.getTransitions().size());
                            } else {
                                // Last photo: the pair is (position - 1, position). The preview at
                                // position is rebuilt from path, and the body files are written
                                // later into the "Last" folder instead of the pair's folder.
                                p = position - 1;
                                folder = MediaUtils.getImageDir((position < app.transitionThemes.size()
                                        ? app.transitionThemes.get(p) : app.selectedTheme).toString(), p);
                                Bitmap first = BitmapUtils.loadRotatedBitmap(photoItems.get(p).path);
                                Bitmap imageBitmap = BitmapUtils.centerCrop(first,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                current = BitmapUtils.drawOverBlurred(first, imageBitmap,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                if (imageBitmap != null) {
                                    imageBitmap.recycle();
                                }
                                if (first != null) {
                                    first.recycle();
                                }
                                System.gc();
                                int nextIndex = p + 1;
                                first = BitmapUtils.loadRotatedBitmap(photoItems.get(nextIndex).path);
                                imageBitmap = BitmapUtils.centerCrop(first,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                next = BitmapUtils.drawOverBlurred(first, imageBitmap,
                                        MyApplication.videoWidth, MyApplication.videoHeight);
                                if (imageBitmap != null) {
                                    imageBitmap.recycle();
                                }
                                if (first != null) {
                                    first.recycle();
                                }
                                System.gc();
                                Bitmap preview = buildPreviewBitmap(nextIndex,
                                        (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES), path);
                                // As above, the cached preview is replaced only when an entry at
                                // nextIndex exists.
                                if (nextIndex < app.getPreviewBitmaps().size()) {
                                    app.getPreviewBitmaps().set(nextIndex, preview);
                                }
                                if (MyApplication.isBreak) {
                                    return;
                                }
                                ArrayList<EffectConfig.Transition> transitions;
                                int size;
                                if (p < app.transitionThemes.size()
                                        && !app.transitionThemes.get(p).getTransitions().equals(Theme.Shine)) {
                                    transitions = app.transitionThemes.get(p).getTransitions();
                                    size = app.transitionThemes.get(p).getTransitions().size();
                                } else {
                                    transitions = app.selectedTheme.getTransitions();
                                    // The selected theme's list is used with modulus size - 1, as
                                    // in the other fallbacks.
                                    size = app.selectedTheme.getTransitions().size() - 1;
                                }
                                transition = transitions.get(p % size);
                            }
                            EffectConfig.Effect effect1;
                            EffectConfig.Effect effect2;
                            if (app.zoomEnabled) {
                                if (p < app.getZoomEffects().size()) {
                                    effect1 = app.getZoomEffects().get(p);
                                } else {
                                    Random random = new Random();
                                    int i = random.nextInt(EffectConfig.ZOOM_EFFECTS.length);
                                    effect1 = EffectConfig.ZOOM_EFFECTS[i];
                                }
                                int nextIndex = p + 1;
                                if (nextIndex < app.getZoomEffects().size()) {
                                    effect2 = app.getZoomEffects().get(nextIndex);
                                } else {
                                    Random random = new Random();
                                    int i = random.nextInt(EffectConfig.ZOOM_EFFECTS.length);
                                    effect2 = EffectConfig.ZOOM_EFFECTS[i];
                                }
                                if (p > 0) {
                                    effect1.prepare(current, current, (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES));
                                } else {
                                    effect1.prepare(current, current, (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames);
                                }
                                effect2.prepare(next, next, (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES));
                            } else {
                                effect1 = null;
                                effect2 = null;
                            }
                            transition.prepare(current, next);
                            if (MyApplication.isBreak) {
                                return;
                            }
                            // The same T-frame transition loop as the middle case, writing
                            // img(bodyFrames + offset) into the folder of the pair's left photo.
                            for (int offset = 0; offset < EffectConfig.TRANSITION_FRAMES && !MyApplication.isBreak; offset++) {
                                int c = offset + bodyFrames;
                                int c1 = p > 0 ? (int) (EffectConfig.TRANSITION_FRAMES) + c : c;
                                int z = (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames;
                                if (p > 0 && app.zoomEnabled) {
                                    z = (int) (EffectConfig.TRANSITION_FRAMES) + ((int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames);
                                }
                                int z1 = (int) (EffectConfig.TRANSITION_FRAMES) + bodyFrames + (int) (EffectConfig.TRANSITION_FRAMES);
                                Bitmap currentFrame;
                                Bitmap nextFrame;
                                if (app.zoomEnabled) {
                                    currentFrame = effect1.getFrame(current, current, c1, z);
                                    nextFrame = effect2.getFrame(next, next, offset, z1);
                                } else {
                                    currentFrame = current.copy(current.getConfig(), true);
                                    nextFrame = next.copy(next.getConfig(), true);
                                }
                                // A null or recycled zoom frame skips that offset, and the file
                                // from the earlier render stays in place.
                                if (currentFrame != null && !currentFrame.isRecycled() && nextFrame != null && !nextFrame.isRecycled()) {
                                    Bitmap middle = transition.getFrame(currentFrame, nextFrame, offset);
                                    if (middle != null) {
                                        if (!folder.exists()) {
                                            folder.mkdirs();
                                        }
                                        File file = new File(folder,
                                                String.format("img%02d.jpg", c));
                                        try {
                                            OutputStream out = new FileOutputStream(file);
                                            if (p < photoItems.size() && photoItems.get(p).sizeMb >= 1L) {
                                                middle.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                            } else {
                                                middle.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                            }
                                            out.close();
                                        } catch (FileNotFoundException e) {
                                            System.out.println("error save+");
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            System.out.println("error save+");
                                            e.printStackTrace();
                                        }
                                        boolean isEditMode = false;
                                        while (app.isEditModeEnable) {
                                            if (app.changedPosition != Integer.MAX_VALUE) {
                                                isEditMode = true;
                                            }
                                            if (MyApplication.isBreak) {
                                                ImageCreatorService.finished = true;
                                            }
                                        }
                                        if (isEditMode) {
                                            app.changedPosition = Integer.MAX_VALUE;
                                        }
                                        if (MyApplication.isBreak) {
                                            break;
                                        }
                                    }
                                    currentFrame.recycle();
                                    nextFrame.recycle();
                                    if (middle != null) {
                                        middle.recycle();
                                    }
                                }
                            }
                            if (MyApplication.isBreak) {
                                return;
                            }
                            // The last photo's body goes into a folder named "Last" under its own
                            // index, written after its incoming transition.
                            if (position == photoItems.size() - 1) {
                                File lastFilePath = MediaUtils.getImageDir("Last", position);
                                renderImagesToFiles(path, position, lastFilePath, bodyFrames);
                            }
                            // Glide's clearDiskCache must run off the main thread; here it runs on
                            // the handler's looper thread.
                            com.bumptech.glide.Glide.get(DVM_PreviewActivity.this).clearDiskCache();
                            // Raised after the first- or last-photo branch completes, and read
                            // elsewhere together with isServiceRunning to decide whether a new run
                            // is needed.
                            ImageCreatorService.finished = true;
                        } else {
                            current = null;
                            next = null;
                        }
                        if (next != null && !next.isRecycled()) {
                            next.recycle();
                        }
                        if (current != null && !current.isRecycled()) {
                            current.recycle();
                        }
                    }
                }
                if (MyApplication.isBreak) {
                    return;
                }
                // Message 1 makes onActivityResult's handler refresh the timeline thumbnail for
                // pendingPosition and call onImagesReady.
                handle.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Applies an overlay choice. Position 0 clears the overlay and restarts video playback from
     * frame 0. Any other position renders that particle overlay in ImageGenerateTask, which
     * restarts both tickers once its frames are ready.
     */
    public void restartImageCreation(final int position, final ArrayList<String> imageList, boolean startFresh) {
        loaderView.setVisibility(View.VISIBLE);
        videoHandler.removeCallbacks(videoTicker);
        videoTicker.stop();
        if (app.isOverlayEnabled()) {
            previewHandler.removeCallbacks(previewTicker);
            previewTicker.stop();
        }

        // Position 0 needs no frames; every other position makes ImageGenerateTask build frames
        // through ParticleAnimator.
        if (position != 0) {
            new ImageGenerateTask(position).execute();
        } else {
            new android.os.Handler().post(new Runnable() {
                @Override
                public void run() {
                    playProgress = 0;
                    previewProgress = 0;
                    loaderView.setVisibility(View.GONE);
                    // Clearing the resource, the drawable and the bitmap, then hiding the view,
                    // removes any overlay frame still shown from an earlier choice.
                    overlayPreview.setImageResource(0);
                    overlayPreview.setImageDrawable(null);
                    overlayPreview.setImageBitmap(null);
                    overlayPreview.setVisibility(View.GONE);
                    videoTicker.play();
                }
            });
        }
    }

    /**
     * Callback passed to ParticleAnimator.loadFrames; ImageGenerateTask resumes playback from it.
     */
    public interface OnFinishListener {
        void onFinished();
    }

    /**
     * Stops the current generation by setting isBreak and stopping ImageCreatorService, then
     * starts a fresh run 100 ms later on the seek bar's handler. startGeneration clears isBreak
     * again, so it is deferred to give loops that poll the flag a chance to see the stop.
     */
    private void restartGeneration() {
        MyApplication.isBreak = true;
        stopService(new Intent(getApplicationContext(), ImageCreatorService.class));
        // postDelayed on a view runs on the main thread, so startGeneration and its startService
        // call happen there.
        playSeekBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                startGeneration();
            }
        }, 100);
    }

    /** Clears isBreak and the frame list, and starts a new run with the selected theme. */
    private void startGeneration() {
        MyApplication.isBreak = false;
        // The frame list is emptied before the service starts, so the new run fills it from slot 0
        // and no stale path is played.
        app.videoImages.clear();
        // Integer.MAX_VALUE means no position change is pending; the edit-mode wait loops reset to
        // the same value.
        app.changedPosition = Integer.MAX_VALUE;
        Intent it = new Intent(getApplicationContext(), ImageCreatorService.class);
        it.putExtra("selected_theme", app.getSelectedThemeName());
        startService(it);
    }

    /**
     * Zoom toggle from MotionToggleView. Once frames exist, every rendered file, frame path and
     * cached preview is discarded and generation restarts, because zoom changes every frame; the
     * seek bar and end time then show the expected length. With no frames yet, only the flag
     * changes.
     */
    @Override
    public void onToggled(boolean isOn) {
        this.app.zoomEnabled = isOn;
        readyToPlay = true;
        // The empty-list case leaves any run that has not produced frames yet untouched.
        if (app.videoImages.size() != 0) {
            MediaUtils.clearTempFiles();
            loaderView.setVisibility(View.VISIBLE);
            videoHandler.removeCallbacks(videoTicker);
            videoTicker.stop();
            if (app.isOverlayEnabled()) {
                previewHandler.removeCallbacks(previewTicker);
                previewTicker.stop();
            }
            app.videoImages.clear();
            app.getPreviewBitmaps().clear();
            restartGeneration();
            // With 5 photos at 2.0 the length is 213 / 15 = 14.2 s, so the seek bar max becomes 213
            // and the end time reads 00:14.
            float totalTime = videoLength();
            imageStripAdapter.notifyDataSetChanged();
            playSeekBar.setMax((int) (totalTime * 15));
            updateEndTime = true;
            this.endTimeText.setText(String.format("%02d:%02d", (int) (totalTime / 60), (int) (totalTime % 60)));
        }
    }

    /**
     * Applies the language stored in the "Prefrences" file, defaulting to "en", to the base
     * context before any resources load, so this screen's strings follow it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        final SharedPreferences preferences = newBase.getSharedPreferences("Prefrences", Context.MODE_PRIVATE);
        String lang = preferences.getString("language", "en");
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang));
    }

    /**
     * Halts playback and opens the song picker for request 101. The loader stays visible until the
     * result branch hides it.
     */
    protected void onMusicEditClick() {
        loaderView.setVisibility(View.VISIBLE);
        videoHandler.removeCallbacks(videoTicker);
        videoTicker.stop();
        if (app.isOverlayEnabled()) {
            previewHandler.removeCallbacks(previewTicker);
            previewTicker.stop();
        }
        pickSong();
    }

    /**
     * Prepares for a new photo selection. It rewinds playback, sets isBreak so that running
     * renders stop, and sets isEditModeEnable so that frame writers hold until onActivityResult
     * clears it. An OK result for request 102 then rebuilds everything.
     */
    protected void openImageSelection() {
        nextAction = 0;
        loaderView.setVisibility(View.VISIBLE);
        videoHandler.removeCallbacks(videoTicker);
        videoTicker.stop();
        if (app.isOverlayEnabled()) {
            previewHandler.removeCallbacks(previewTicker);
            previewTicker.stop();
        }

        doneButton.setText(getResources().getString(R.string.wait));
        doneButton.setEnabled(false);
        playProgress = 0;
        previewProgress = 0;
        // Stopping renders here means frames for the old photo set are not written into the new
        // one's slots.
        MyApplication.isBreak = true;
        app.isEditModeEnable = true;
        // The copy taken here is of the list before the selection screen can change it.
        selectedPhotos.clear();
        selectedPhotos.addAll(photoItems);
        Intent intent = new Intent(DVM_PreviewActivity.this, ImageSelectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("extra_from_preview", true);
        startActivityForResult(intent, 102);
    }

    /**
     * Rebuilds the single transition at app.transitionPosition after a theme pick. It starts a
     * HandlerThread, runs createImagesForIndex on it and, on message 2, hides the loader and calls
     * onImagesReady on the UI thread unless isBreak is set.
     */
    public void regenerateImages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaderView.setVisibility(View.VISIBLE);
            }
        });
        videoHandler.removeCallbacks(videoTicker);
        videoTicker.stop();
        if (app.isOverlayEnabled()) {
            previewHandler.removeCallbacks(previewTicker);
            previewTicker.stop();
        }
        // Each call starts its own thread, which stops once the quitSafely queued below has run.
        HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler generateHandle = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 2 counts here; a stop requested meanwhile leaves the loader up for
                // whichever path started over.
                if (msg.what == 2) {
                    if (MyApplication.isBreak) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loaderView.setVisibility(View.GONE);
                            onImagesReady();
                        }
                    });
                }
            }
        };
        // createImagesForIndex only posts the work, so this returns at once and the quit below is
        // queued behind it.
        createImagesForIndex(app.transitionPosition, generateHandle);
        // Queued after the work, so the thread ends once the work and its message are handled.
        generateHandle.post(new Runnable() {
            @Override
            public void run() {
                handlerThread.quitSafely();
            }
        });
    }

    /**
     * Resets the shared editing state to the defaults (frame 0, 2.0 seconds per photo, theme
     * music), deletes temporary files, sets isBreak so render loops stop, cancels notification
     * 1001, pauses Glide requests and closes the screen.
     */
    protected void exitEditor() {
        app.videoImages.clear();
        // trimToSize also frees the lists' spare capacity, because the lists belong to the
        // long-lived application object.
        app.videoImages.trimToSize();
        app.transitionThemes.clear();
        app.transitionThemes.trimToSize();
        app.getZoomEffects().clear();
        app.getZoomEffects().trimToSize();
        app.getPreviewBitmaps().clear();
        app.getPreviewBitmaps().trimToSize();
        app.setSelectedFrame(0);
        app.setImageDuration(2.0F);
        app.setCustomMusic(false);
        MediaUtils.clearTempFiles();
        // Set after the lists are cleared, so any loop still running sees the stop on its next
        // check.
        MyApplication.isBreak = true;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int notificationId = 1001;
        notificationManager.cancel(notificationId);
        // Pausing requests keeps Glide from delivering frames into a screen that is closing.
        com.bumptech.glide.Glide.with(this).pauseRequests();
        finish();
    }

    /**
     * Opens DVM_ImageEditActivity for request 103 with playback paused rather than stopped, so the
     * position is kept. isEditModeEnable holds frame writers until the result arrives.
     */
    public void openImageEditor() {
        loaderView.setVisibility(View.GONE);
        doneButton.setText(getResources().getString(R.string.wait));
        doneButton.setEnabled(false);
        app.isEditModeEnable = true;
        // pause only stops re-posting, so one tick already queued may still show a frame.
        videoTicker.pause();
        if (app.isOverlayEnabled()) {
            previewTicker.pause();
        }
        startActivityForResult(new Intent(this, DVM_ImageEditActivity.class).putExtra("extra_from_preview", true), 103);
    }

    /**
     * Common resume point after any re-render. It clears isBreak, rewinds playback, clears Glide's
     * memory cache now and its disk cache on a worker thread, rebinds glideManager and shows the
     * image edit panel, then lets prepareMusic restart playback. The loader shown here is hidden
     * by the frame tickers once a frame past 0 appears.
     */
    public void onImagesReady() {
        // Cleared so that the next render or tick is not treated as stopped.
        MyApplication.isBreak = false;
        videoHandler.removeCallbacks(videoTicker);
        videoTicker.stop();
        com.bumptech.glide.Glide.get(this).clearMemory();
        // clearDiskCache must not run on the main thread, hence the separate thread.
        new Thread() {
            @Override
            public void run() {
                com.bumptech.glide.Glide.get(DVM_PreviewActivity.this).clearDiskCache();
            }
        }.start();
        // Glide.with on a finishing activity cannot be used, so the manager is kept as it was in
        // that case.
        if (!isFinishing()) {
            this.glideManager = com.bumptech.glide.Glide.with(DVM_PreviewActivity.this);
        }
        loaderView.setVisibility(View.VISIBLE);
        this.imageEditPanel.setVisibility(View.VISIBLE);
        this.themeList.setVisibility(View.GONE);
        photoIndex = 0;
        this.timelineController.setCurrentIndex(photoIndex);
        // -1 is passed to TimelineController.refresh.
        timelineController.refresh(DVM_PreviewActivity.this, -1);
        prepareMusic();
    }

    /**
     * With custom music the player is already loaded, so playback restarts at once. Otherwise the
     * theme's raw audio is copied to temp.mp3 in the temp folder on a worker thread and stored as
     * the app's music. reinitMusic then loads it on the UI thread, and playback resumes when
     * readyToPlay is false. Errors are only printed, and the UI step runs in either case.
     */
    public void prepareMusic() {
        if (app.isCustomMusic) {
            videoTicker.play();
            if (app.isOverlayEnabled()) {
                previewTicker.play();
            }
        } else {
            // The copy and the prepare run on a worker thread, so file and media I/O stay off the
            // main thread.
            new Thread() {
                @Override
                public void run() {
                    Theme theme = app.selectedTheme;
                    try {
                        MediaUtils.tempDir.mkdirs();
                        File tempFile = new File(MediaUtils.tempDir, "temp.mp3");
                        // An old temp.mp3 is deleted before the copy, so the file holds only the
                        // current theme's audio.
                        if (tempFile.exists()) {
                            MediaUtils.deleteRecursively(tempFile);
                        }
                        // try-with-resources closes both streams, even after a failed write.
                        try (InputStream in = getResources().openRawResource(theme.getMusicResId());
                             FileOutputStream out = new FileOutputStream(tempFile)) {
                            byte[] buff = new byte[1024];
                            int read = 0;
                            // read returns -1 at the end of the stream, and the > 0 test stops the
                            // copy there.
                            while ((read = in.read(buff)) > 0) {
                                out.write(buff, 0, read);
                            }
                        }
                        MediaPlayer mp = new MediaPlayer();
                        try {
                            mp.setDataSource(tempFile.getAbsolutePath());
                            System.out.println("tempFile path" + tempFile.getAbsolutePath());
                        } catch (IOException e) {
                            System.out.println("error temp1" + e);
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            System.out.println("error temp2" + e);
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            System.out.println("error temp3" + e);
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            System.out.println("error temp4" + e);
                            e.printStackTrace();
                        }
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // The track object carries the temp path and the name "temp" to the app;
                        // its duration is filled in by the prepare listener.
                        final AppDataListener track = new AppDataListener();
                        track.path = tempFile.getAbsolutePath();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                track.duration = mediaPlayer.getDuration();
                                mediaPlayer.stop();
                                mediaPlayer.release();
                            }
                        });
                        // Prepared once the listener is set, so it reads the duration.
                        mp.prepare();
                        track.name = "temp";
                        app.setMusicData(track);
                    } catch (Exception e) {
                        System.out.println("error temp5" + e);
                    }
                    // Runs on the UI thread after the copy, whether the copy succeeded or failed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reinitMusic();
                            // Only paths that cleared readyToPlay resume playback here; the others
                            // are resumed by their own result handling.
                            if (!readyToPlay) {
                                doneButton.setText(R.string.next);
                                doneButton.setEnabled(true);
                                videoTicker.play();
                                if (app.isOverlayEnabled()) {
                                    previewTicker.play();
                                }
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Wires the theme, photo strip, frame and overlay lists; the first three use one-row
     * horizontal grids. The theme adapter gets the file names under the "transition" assets
     * folder, or an empty array if listing fails.
     */
    public void setupRecyclerViews() {
        LinearLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        LinearLayoutManager layoutManager2 = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        LinearLayoutManager layoutmanager3 = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        String[] shineDrawables = new String[0];
        try {
            // AssetManager.list returns the entry names directly inside the given folder.
            shineDrawables = getAssets().list("transition");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.themeAdapter = new ThemeAdapter(this, shineDrawables);
        themeList.setLayoutManager(layoutmanager3);
        themeList.setItemAnimator(new DefaultItemAnimator());
        themeList.setAdapter(themeAdapter);

        // stripClickListener must already be assigned; onCreate sets it before calling setupData.
        imageStripAdapter = new ImageStripAdapter(this, app.getSelectedImages());
        imageStripAdapter.setClickListener(stripClickListener);
        imageList.setLayoutManager(layoutManager);
        imageList.setItemAnimator(new DefaultItemAnimator());
        imageList.setAdapter(imageStripAdapter);
        imageStripAdapter.notifyDataSetChanged();

        frameAdapter = new FrameAdapter(this);
        frameList.setLayoutManager(layoutManager2);
        frameList.setItemAnimator(new DefaultItemAnimator());
        frameList.setAdapter(frameAdapter);
        overlayAdapter = new OverlayAdapter(this);

        overlayList.setItemAnimator(new DefaultItemAnimator());
        overlayList.setAdapter(overlayAdapter);
    }

    /**
     * Result code 101 leads to the song branch of onActivityResult.
     */
    private void pickSong() {
        startActivityForResult(new Intent(DVM_PreviewActivity.this, DVM_SelectSongActivity.class), 101);
    }

    /**
     * Request codes: 2 crop, 101 song, 102 image selection, 103 image edit, 905 camera photo.
     * Whatever the result, isEditModeEnable is cleared first, which releases any frame writer
     * waiting in its edit-mode loop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This must run before any re-render starts, or the new writer would wait on a flag that
        // nothing clears.
        app.isEditModeEnable = false;
        // Cancelled results mostly restore the Next button and resume playback from where it was
        // stopped.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 2) {
                doneButton.setText(getResources().getString(R.string.next));
                doneButton.setEnabled(true);
                loaderView.setVisibility(View.GONE);
                photoIndex = 0;
                timelineController.setCurrentIndex(photoIndex);
                videoTicker.play();
                if (app.isOverlayEnabled()) {
                    previewTicker.play();
                }
            } else if (requestCode == 905) {
                doneButton.setText(getResources().getString(R.string.next));
                doneButton.setEnabled(true);
                loaderView.setVisibility(View.GONE);
                videoTicker.play();
                if (app.isOverlayEnabled()) {
                    previewTicker.play();
                }
            } else {
                switch (requestCode) {
                    // For this code the music is marked custom, reloaded and rewound, and its
                    // length comes from DVM_SongEditActivity.songDuration. 9 shows "00:09", 45
                    // shows "00:45", 65 shows "01:05" and 75 shows "01:15". A zero length skips
                    // the label and the resume here.
                    case 101:
                        app.isCustomMusic = true;
                        playProgress = 0;
                        reinitMusic();
                        onImagesReady();
                        songDuration = DVM_SongEditActivity.songDuration;
                        // Each length branch hides the loader and resumes both tickers; the
                        // branches differ only in the label format.
                        if (songDuration != 0) {
                            if (musicTrack.getName() != null) {
                                musicNameText.setText(musicTrack.getName().toString());
                            }
                            if (songDuration < 10) {
                                musicDurationText.setText(String.format("00:0%d", songDuration));
                                loaderView.setVisibility(View.GONE);
                                videoTicker.play();
                                if (app.isOverlayEnabled()) {
                                    previewTicker.play();
                                }
                            } else if (songDuration >= 10 && songDuration < 60) {
                                musicDurationText.setText(String.format("00:%d", songDuration));
                                loaderView.setVisibility(View.GONE);
                                videoTicker.play();
                                if (app.isOverlayEnabled()) {
                                    previewTicker.play();
                                }
                            } else if (songDuration >= 60) {
                                // Minutes and leftover seconds: 75 gives 1 and 15.
                                int remainderSeconds = this.songDuration % 60;
                                int minutes = this.songDuration / 60;
                                if (remainderSeconds < 10) {
                                    musicDurationText.setText(String.format("0%d:0%d", minutes, remainderSeconds));
                                    loaderView.setVisibility(View.GONE);
                                    videoTicker.play();
                                    if (app.isOverlayEnabled()) {
                                        previewTicker.play();
                                    }
                                } else {
                                    musicDurationText.setText(String.format("0%d:%d", minutes, remainderSeconds));
                                    loaderView.setVisibility(View.GONE);
                                    videoTicker.play();
                                    if (app.isOverlayEnabled()) {
                                        previewTicker.play();
                                    }
                                }
                            }
                        }
                        break;
                    // Cancelled selection and edit screens leave the frames untouched and only
                    // resume playback.
                    case 102:
                        doneButton.setText(getResources().getString(R.string.next));
                        doneButton.setEnabled(true);
                        loaderView.setVisibility(View.GONE);
                        videoTicker.play();
                        if (app.isOverlayEnabled()) {
                            previewTicker.play();
                        }
                        break;
                    case 103:
                        doneButton.setText(getResources().getString(R.string.next));
                        doneButton.setEnabled(true);
                        loaderView.setVisibility(View.GONE);
                        videoTicker.play();
                        if (app.isOverlayEnabled()) {
                            previewTicker.play();
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (resultCode == RESULT_OK) {
            // The crop comes back as a data Uri. Its path replaces the selected image at
            // pendingPosition, and createTransitionImages re-renders around it on a new
            // HandlerThread.
            if (requestCode == 2) {
                if (data != null) {
                    Uri imageURI = data.getData();
                    HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
                    handlerThread.start();
                    Looper looper = handlerThread.getLooper();
                    // Runs on the HandlerThread; the UI work is passed on through runOnUiThread.
                    Handler imageStateHandle = new Handler(looper) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 1) {
                                Log.e(logTag, "handleMessage: isBreak++" + MyApplication.isBreak);
                                if (MyApplication.isBreak) {
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        timelineController.loadThumbnail(DVM_PreviewActivity.this, pendingPosition);
                                        loaderView.setVisibility(View.GONE);
                                        onImagesReady();
                                    }
                                });
                            }
                        }
                    };
                    // Playback is halted before any frame file it reads is rewritten.
                    if (imageURI != null) {
                        loaderView.setVisibility(View.VISIBLE);
                        videoHandler.removeCallbacks(videoTicker);
                        videoTicker.stop();
                        if (app.isOverlayEnabled()) {
                            previewHandler.removeCallbacks(previewTicker);
                            previewTicker.stop();
                        }
                        // Replace at index: remove when present, then insert when the index is at
                        // most the new size.
                        if (pendingPosition < app.getSelectedImages().size()) {
                            app.getSelectedImages().remove(pendingPosition);
                        }

                        if (pendingPosition <= app.getSelectedImages().size()) {
                            app.getSelectedImages().add(pendingPosition,
                                    createPhotoItem(imageURI.getPath()));
                        }
                        // The quit posted next is queued behind the render task, so the thread
                        // ends only after the work and any message it sends have been handled.
                        createTransitionImages(pendingPosition, imageURI.getPath(), imageStateHandle);
                        imageStateHandle.post(new Runnable() {
                            @Override
                            public void run() {
                                handlerThread.quitSafely();
                            }
                        });
                        // Returning keeps the loader visible until message 1 arrives.
                        return;
                    }
                }
                // With no data or no Uri, only the loader is hidden; playback stays stopped.
                loaderView.setVisibility(View.GONE);
            } else if (requestCode == 905) {
                try {
                    try {
                        // loadBitmap is given the screen size as its bounds, and scaleBitmap then
                        // makes a square as wide as the screen.
                        Bitmap bm = MediaUtils.scaleBitmap(MediaUtils.loadBitmap(this, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile), screenWidth, screenHeight), (int) screenWidth, (int) screenWidth);
                        // The rotation is read from the original file, because the decoded bitmap
                        // carries no EXIF data.
                        int rotationDegrees = MediaUtils.getExifRotation(photoFile.getPath());
                        Matrix mtx = new Matrix();
                        mtx.postRotate(rotationDegrees);
                        // A failed decode shows a toast and stops here, without opening the crop
                        // screen.
                        if (bm == null || bm.isRecycled()) {
                            Toast.makeText(app, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            app.cropBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
                        } catch (OutOfMemoryError e2) {
                            app.cropBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
                        }
                        Intent intent2 = new Intent(this, CropActivity.class);
                        intent2.putExtra("value", "image");
                        startActivityForResult(intent2, 2);
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            } else if (requestCode == 102) {
                MediaUtils.clearTempFiles();
                loaderView.setVisibility(View.VISIBLE);
                videoHandler.removeCallbacks(videoTicker);
                videoTicker.stop();
                if (app.isOverlayEnabled()) {
                    previewHandler.removeCallbacks(previewTicker);
                    previewTicker.stop();
                }
                app.videoImages.clear();
                // Themes are reset to match the new photo count before the service reads them.
                app.resetTransitionThemes();
                restartGeneration();
                float totalTime = videoLength();
                photoItems = app.getSelectedImages();
                imageStripAdapter.notifyDataSetChanged();
                imagePanel.removeAllViews();
                // The timeline is recreated on the emptied panel, so it shows the new photo list.
                timelineController = new TimelineController(imagePanel, (ViewGroup) findViewById(R.id.root), 0, this);
                playSeekBar.setMax((int) (totalTime * 15));
                updateEndTime = true;
                this.endTimeText.setText(String.format("%02d:%02d", (int) (totalTime / 60), (int) (totalTime % 60)));
            } else if (requestCode == 103) {
                if (MyApplication.isBreak) {
                    app.initTransitionThemes();
                    loaderView.setVisibility(View.VISIBLE);
                    videoHandler.removeCallbacks(videoTicker);
                    videoTicker.stop();
                    if (app.isOverlayEnabled()) {
                        previewHandler.removeCallbacks(previewTicker);
                        previewTicker.stop();
                    }
                    // A new run starts only if the previous run finished or the service is no
                    // longer running, so two runs do not fill videoImages together.
                    if (ImageCreatorService.finished || !MyApplication.isServiceRunning(app, ImageCreatorService.class)) {
                        startGeneration();
                    }
                    playProgress = 0;
                    previewProgress = 0;
                    playSeekBar.setProgress(playProgress);
                    photoItems = app.getSelectedImages();
                    imageStripAdapter.notifyDataSetChanged();
                    imagePanel.removeAllViews();
                    timelineController = new TimelineController(imagePanel, (ViewGroup) findViewById(R.id.root), 0, this);
                    float totalTime2 = videoLength();
                    playSeekBar.setMax((int) (totalTime2 * 15));
                    updateEndTime = true;
                    this.endTimeText.setText(String.format("%02d:%02d", (int) (totalTime2 / 60), (int) (totalTime2 % 60)));
                } else {
                    doneButton.setText(getResources().getString(R.string.next));
                    doneButton.setEnabled(true);
                    loaderView.setVisibility(View.GONE);
                    videoTicker.play();
                    if (app.isOverlayEnabled()) {
                        // The overlay frame list is re-padded to the frame count, then the overlay ticker restarts.
                        particleEffect.padFrames();
                        previewTicker.play();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Exit confirmation with a native ad. The placeholder is hidden once the ad request answers,
     * and the background image only when an ad loaded. "Go back" passes through a loaded
     * interstitial first, with nextAction 6, or calls exitEditor directly.
     */
    private void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.ThemeWithNoCorners);
        dialog.setContentView(R.layout.exit_dialog);
        dialog.setCancelable(true);
        // Window animations are set on the dialog's own window, so they affect only this dialog.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationTransition;
        final ImageView img_bg = (ImageView) dialog.findViewById(R.id.iv_bg);
        TextView descriptionText = (TextView) dialog.findViewById(R.id.txtdesc);
        final TextView titleText = (TextView) dialog.findViewById(R.id.txttitle);
        Button exitButton = (Button) dialog.findViewById(R.id.btnexit);
        Button cancelButton = (Button) dialog.findViewById(R.id.btncancel);
        ViewUtils.addPressAnimation(this, exitButton);
        ViewUtils.addPressAnimation(this, cancelButton);
        final View img_bg_fb = dialog.findViewById(R.id.default_ad_container);
        titleText.setText(getResources().getString(R.string.app_name));
        descriptionText.setText(R.string.video_edit_screen_exit_msg);
        exitButton.setText(R.string.go_back);

        final LinearLayout adLinear = (LinearLayout) dialog.findViewById(R.id.linear_ads);
        cancelButton.setText(R.string.stay_here);
        // Posted, so the ad request starts after this method has shown the dialog.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                NativeAdHelper.loadNativeAd(DVM_PreviewActivity.this, adLinear, 200, nativeGoogleId,
                        nativeFbId, nativeShowMode, new AdCallback() {
                            @Override
                            public void onResult(boolean loaded) {
                                // The placeholder is hidden on every answer, while the background
                                // stays when no ad loaded.
                                img_bg_fb.setVisibility(View.GONE);
                                if (loaded) {
                                    img_bg.setVisibility(View.GONE);
                                }
                            }
                        });
            }
        });

        // Records action 6 before the ad, so continueAfterAd exits once the ad closes.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextAction = 6;
                if (!isFinishing()) {
                    dialog.dismiss();
                }
                // The ad gate shared by the gated actions. A loaded AdMob ad goes before a loaded
                // Facebook one. The loader dialog shows for one second before the ad, and the ad's
                // close callback runs continueAfterAd. Both steps are skipped once the activity is
                // finishing.
                if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                    if (!isFinishing()) {
                        loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                loaderDialog.dismiss();
                                adMobInterstitial.show();
                            }
                        }
                    }, 1000);
                } else if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                    if (!isFinishing()) {
                        loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                loaderDialog.dismiss();
                                facebookInterstitial.show();
                            }
                        }
                    }, 1000);
                } else {
                    // No ad is ready, so the editor closes at once.
                    exitEditor();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Dispatches the toolbar and preview taps. Panel buttons show one bottom panel, hide the
     * others, slide it in and record currentTab. Add-clip and sort pass through the ad gate.
     * Change-image opens CropActivity with the gallery for photo currentPosition / 2, and the
     * video area toggles both tickers.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Duration tab. Its panel switch is posted through runOnUiThread, while the other tabs
            // switch inline.
            case R.id.ly_changetime:
                // Every panel case hides the other five panels, so only one bottom panel is
                // visible at a time.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTimePanel.setVisibility(View.VISIBLE);
                        framesPanel.setVisibility(View.GONE);
                        musicPanel.setVisibility(View.GONE);
                        motionPanel.setVisibility(View.GONE);
                        themePanel.setVisibility(View.GONE);
                        imagePanel.setVisibility(View.GONE);
                        setTimePanel.startAnimation(AnimationUtils.loadAnimation(DVM_PreviewActivity.this, R.anim.editor_preview_slide_in));
                        resetEditTab();
                        currentTab = 2;
                    }
                });
                break;
            // Add-clip: action 1 is recorded and readyToPlay is set, then the ad gate runs,
            // followed by openImageSelection.
            case R.id.ly_addclip:

                readyToPlay = true;
                nextAction = 1;
                if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                    if (!isFinishing()) {
                        loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                loaderDialog.dismiss();
                                adMobInterstitial.show();
                            }
                        }
                    }, 1000);
                } else if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                    if (!isFinishing()) {
                        loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                loaderDialog.dismiss();
                                facebookInterstitial.show();
                            }
                        }
                    }, 1000);
                } else {
                    openImageSelection();
                }

                break;
            // Change image: stops playback and opens CropActivity with the gallery for request 2;
            // the result replaces that photo.
            case R.id.ly_changeImage:

                if (actionGate.isStoragePermissionMissing()) {
                    actionGate.requestStoragePermission();
                    return;
                }
                loaderView.setVisibility(View.VISIBLE);
                doneButton.setText(getResources().getString(R.string.wait));
                doneButton.setEnabled(false);
                playProgress = 0;
                videoHandler.removeCallbacks(videoTicker);
                videoTicker.stop();
                if (app.isOverlayEnabled()) {
                    previewHandler.removeCallbacks(previewTicker);
                    previewTicker.stop();
                }
                readyToPlay = false;
                // The strip alternates photos and transitions, so halving maps position 4 to photo
                // 2; odd positions round down, so 5 also gives 2.
                pendingPosition = currentPosition / 2;
                Intent intent = new Intent(DVM_PreviewActivity.this, CropActivity.class);
                intent.putExtra("position", pendingPosition);
                intent.putExtra("openGallery", true);
                startActivityForResult(intent, 2);

                break;
            // Motion tab: shows the panel that holds the MotionToggleView built in setupData.
            case R.id.ly_motion:

                motionPanel.setVisibility(View.VISIBLE);
                framesPanel.setVisibility(View.GONE);
                musicPanel.setVisibility(View.GONE);
                themePanel.setVisibility(View.GONE);
                setTimePanel.setVisibility(View.GONE);
                imagePanel.setVisibility(View.GONE);
                motionPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_in));
                resetEditTab();
                currentTab = 3;
                break;
            case R.id.ly_effect:

                themePanel.setVisibility(View.VISIBLE);
                framesPanel.setVisibility(View.GONE);
                musicPanel.setVisibility(View.GONE);
                motionPanel.setVisibility(View.GONE);
                setTimePanel.setVisibility(View.GONE);
                imagePanel.setVisibility(View.GONE);
                themePanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_in));
                resetEditTab();
                currentTab = 5;
                break;
            case R.id.ly_frame:

                Log.e(logTag, "onClick: ly_frame+++");
                framesPanel.setVisibility(View.VISIBLE);
                themePanel.setVisibility(View.GONE);
                musicPanel.setVisibility(View.GONE);
                motionPanel.setVisibility(View.GONE);
                setTimePanel.setVisibility(View.GONE);
                imagePanel.setVisibility(View.GONE);
                framesPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_in));
                resetEditTab();
                currentTab = 6;
                break;
            case R.id.ly_music:

                musicPanel.setVisibility(View.VISIBLE);
                framesPanel.setVisibility(View.GONE);
                themePanel.setVisibility(View.GONE);
                motionPanel.setVisibility(View.GONE);
                setTimePanel.setVisibility(View.GONE);
                imagePanel.setVisibility(View.GONE);

                musicPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_in));
                resetEditTab();
                currentTab = 4;
                break;
            // Photo list tab: shows the timeline panel.
            case R.id.ly_photolist:
                imagePanel.setVisibility(View.VISIBLE);
                framesPanel.setVisibility(View.GONE);
                musicPanel.setVisibility(View.GONE);
                motionPanel.setVisibility(View.GONE);
                setTimePanel.setVisibility(View.GONE);
                themePanel.setVisibility(View.GONE);
                imagePanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_in));
                resetEditTab();
                currentTab = 1;

                break;
            // Sort: action 4 is recorded, then the ad gate runs, followed by openImageEditor.
            case R.id.ly_sortimages:
                nextAction = 4;
                readyToPlay = true;
                if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                    if (!isFinishing()) {
                        loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                loaderDialog.dismiss();
                                adMobInterstitial.show();
                            }
                        }
                    }, 1000);
                } else if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                    if (!isFinishing()) {
                        loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                loaderDialog.dismiss();
                                facebookInterstitial.show();
                            }
                        }
                    }, 1000);
                } else {
                    openImageEditor();
                }

                break;
            // A tap on the video pauses or resumes the video ticker, and the overlay ticker too
            // when the overlay is on.
            case R.id.video_clicker:

                if (videoTicker.isPaused()) {
                    videoTicker.play();
                    if (app.isOverlayEnabled()) {
                        previewTicker.play();
                    }
                } else {
                    videoTicker.pause();
                    if (app.isOverlayEnabled()) {
                        previewTicker.pause();
                    }
                }
                break;
        }
    }

    private void resetEditTab() {
        switch (currentTab) {
            case 1:
                break;
        }
    }

    /**
     * Startup order: shared state is reset and the creation listener registered before
     * ImageCreatorService starts, so completion reaches this screen. Then the layout is inflated,
     * the views bound, the data loaded, the ad placements read from stored JSON and the banner
     * requested.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Fullscreen is requested before the content view is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        app = MyApplication.getInstance();
        preferences = getSharedPreferences("Prefrences", MODE_PRIVATE);
        actionGate = new PermissionHelper(this);
        app.setCurrentContext(this);
        // Frames left from an earlier session are dropped before the new run fills the list.
        app.videoImages.clear();
        app.initTransitionThemes();
        MyApplication.isBreak = false;
        // timeScale still holds its initial 2.0 here, so this gives (int)3.0 * 11 + 12 = 45.
        framesPerPhoto = (int) ((int) (timeScale != 1.0F ? timeScale + 1.0F : timeScale) * 11 + EffectConfig.TRANSITION_FRAMES);
        // When the service reports all frames done, the seek bar max becomes the real frame count.
        // The end time is computed from it by integer division, so 213 frames give 14 seconds,
        // shown as "00:14".
        creationListener = new CreationListener() {
            @Override
            public void onComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(logTag, "run: OnAllImageCreated++");
                        doneButton.setText(getResources().getString(R.string.next));
                        doneButton.setEnabled(true);
                        playSeekBar.setMax(app.videoImages.size());
                        // Both operands are ints, so the fraction is lost before the value becomes
                        // a float.
                        float totalTime = app.videoImages.size() / 15;
                        endTimeText.setText(String.format("%02d:%02d", (int) (totalTime / 60), (int) (totalTime % 60)));
                        videoTicker.play();
                        // With the overlay on, its frame list is padded before its ticker starts;
                        // with it off, the overlay view is cleared and hidden.
                        if (app.isOverlayEnabled()) {
                            particleEffect.padFrames();
                            previewTicker.play();
                        } else {
                            overlayPreview.setImageResource(0);
                            overlayPreview.setImageDrawable(null);
                            overlayPreview.setImageBitmap(null);
                            overlayPreview.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        // The listener is stored through a static setter before the service starts, so the service
        // finds it when it completes.
        MyApplication.setCreationListener(this.creationListener);
        // The selected theme's name goes to the service in the "selected_theme" extra.
        Intent it = new Intent(getApplicationContext(), ImageCreatorService.class);
        it.putExtra("selected_theme", app.getSelectedThemeName());
        startService(it);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvm_layout_preview);
        // Keeps the screen on during the long render and preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // Must run before setupData and setupIndicatorSeekBar's listeners fire, since they use the
        // bound views.
        bindViews();
        final View img_bg = findViewById(R.id.default_banner_ad_container);

        // The shimmer runs until the banner ad request answers.
        final ShimmerFrameLayout shimmer = (ShimmerFrameLayout) img_bg.findViewById(R.id.shimmer_100);
        shimmer.startShimmer();
        // Strip tap. Odd positions are transitions: position 3 sets transitionPosition to 1 and
        // shows the theme list. Even positions are photos and show the image edit panel. The edit
        // panel is opened first if it was hidden.
        stripClickListener = new ImageStripAdapter.ImageStripClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                System.out.println("adapter position" + position);
                currentPosition = position;
                readyToPlay = false;
                imageStripAdapter.setSelectedPosition(position);
                // showEditPanel(4) slides in the edit panel and hides the duration panel.
                if (editPanel.getVisibility() == View.GONE) {
                    showEditPanel(4);
                }
                // Integer halving maps transition slot 3 to transition 1, between photos 1 and 2.
                if (position % 2 != 0) {
                    app.transitionPosition = position / 2;
                    imageEditPanel.setVisibility(View.GONE);
                    themeList.setVisibility(View.VISIBLE);
                } else {
                    imageEditPanel.setVisibility(View.VISIBLE);
                    themeList.setVisibility(View.GONE);
                }
            }
        };
        // Not cancelable, so the one-second pause before an interstitial cannot be dismissed.
        loaderDialog = new Dialog(this, R.style.MyDialogActivity);
        loaderDialog.setContentView(R.layout.ad_loader_dialog);
        loaderDialog.setCancelable(false);
        setupData();
        Gson gson = new Gson();

        Type type = new TypeToken<ArrayList<AdData>>() {
        }.getType();
        // Ad placements come from the JSON list stored under "ad_data". If parsing gives null,
        // every ID and show mode keeps its default and runPendingAd loads nothing.
        String json = preferences.getString("ad_data", "");
        ArrayList<AdData> adData = gson.fromJson(json, type);

        // Each entry is checked against all three placement names, so one entry can set at most
        // one placement.
        if (adData != null) {
            for (AdData data : adData) {
                // Entries that lack a name or either ID are skipped; a non-empty show value is
                // parsed as an int.
                if (data != null && data.getPlacementName() != null && data.getGoogleId() != null && data.getFacebookId() != null) {
                    if (data.getPlacementName().equalsIgnoreCase("Interstitial_PreviewActivity")) {
                        interstitialGoogleId = data.getGoogleId();
                        interstitialFbId = data.getFacebookId();
                        if (!data.getShow().equalsIgnoreCase("")) {
                            interstitialShowMode = Integer.parseInt(data.getShow());
                        }
                    }
                }
                if (data != null && data.getPlacementName() != null && data.getGoogleId() != null && data.getFacebookId() != null) {
                    if (data.getPlacementName().equalsIgnoreCase("Native_PreviewActivity")) {
                        nativeGoogleId = data.getGoogleId();
                        nativeFbId = data.getFacebookId();
                        if (!data.getShow().equalsIgnoreCase("")) {
                            nativeShowMode = Integer.parseInt(data.getShow());
                        }
                    }
                }
                if (data != null && data.getPlacementName() != null && data.getGoogleId() != null && data.getFacebookId() != null) {
                    if (data.getPlacementName().equalsIgnoreCase("Native_Banner_PreviewActivity")) {
                        nativeBannerGoogleId = data.getGoogleId();
                        nativeBannerFbId = data.getFacebookId();
                        if (!data.getShow().equalsIgnoreCase("")) {
                            nativeBannerShowMode = Integer.parseInt(data.getShow());
                        }
                    }
                }
            }

        }
        Log.e(logTag, "LoadInterAD: googleID " + interstitialGoogleId);
        Log.e(logTag, "LoadInterAD: fbID " + interstitialFbId);
        // Starts loading the interstitial for this screen's placement once its IDs and mode are
        // known.
        runPendingAd();

        final LinearLayout linear_AdView = (LinearLayout) findViewById(R.id.ly_ad);

        setupClickListeners();
        // Posted, so the banner request starts after onCreate has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                NativeAdHelper.loadNativeAd(DVM_PreviewActivity.this, linear_AdView, 100, nativeBannerGoogleId,
                        nativeBannerFbId, nativeBannerShowMode, new AdCallback() {
                            @Override
                            public void onResult(boolean loaded) {
                                shimmer.stopShimmer();
                                img_bg.setVisibility(View.GONE);
                            }
                        });
            }
        });

    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    private void pauseMusic() {
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    /**
     * Music starts only when the loader is hidden. Otherwise the frame tickers start it once a
     * frame past 0 appears and they hide the loader.
     */
    private void resumeMusic() {
        if (loaderView.getVisibility() != View.VISIBLE && musicPlayer != null && !musicPlayer.isPlaying()) {
            musicPlayer.start();
        }
    }

    /**
     * Removes pending ticks so that no Runnable touches views after destruction, releases the
     * player, and clears Glide's disk cache in the background and its memory cache afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoHandler.removeCallbacks(videoTicker);
        previewHandler.removeCallbacks(previewTicker);
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        // The disk clear must be off the main thread; onPostExecute then clears memory on the main
        // thread.
        new CacheClearTask().execute();
    }

    /**
     * Called at startup and again after each interstitial closes, so an ad can be ready for the
     * next gated action.
     */
    void runPendingAd() {
        switch (interstitialShowMode) {
            case 1:
                loadAdMobInterstitial(interstitialGoogleId, interstitialFbId, false);
                break;
            case 2:
                loadFacebookInterstitial(interstitialFbId, interstitialGoogleId, false);
                break;
            case 3:
                loadAdMobInterstitial(interstitialGoogleId, interstitialFbId, true);
                break;
            case 4:
                loadFacebookInterstitial(interstitialFbId, interstitialGoogleId, true);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the Facebook interstitial once with facebookAdId and loads it. Closing it runs
     * continueAfterAd. A load error tries AdMob only when isToLoadAfter is true, and that second
     * attempt passes false, so the two networks never alternate.
     */
    private void loadFacebookInterstitial(final String facebookAdId, final String googleAdId, final boolean isToLoadAfter) {
        try {
            // Created only once, so later calls reload the same placement ID.
            if (facebookInterstitial == null) {
                facebookInterstitial = new com.facebook.ads.InterstitialAd(this,
                        facebookAdId);
            }
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                // Dismissal runs the pending action, because the gated action waits for the ad to
                // close.
                @Override
                public void onInterstitialDismissed(Ad ad) {
                    continueAfterAd();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e(logTag, "onError: fb_inter_ad" + adError.getErrorMessage());
                    // Falls back to AdMob when requested
                    if (isToLoadAfter) {
                        loadAdMobInterstitial(googleAdId, facebookAdId, false);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };

            // The listener is attached through the load config, which the Facebook SDK uses for
            // its callbacks.
            com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig loadAdConfig = facebookInterstitial.buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .build();

            facebookInterstitial.loadAd(loadAdConfig);
            facebookInterstitial.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the AdMob interstitial once, sets its ad unit and loads it. Closing it runs
     * continueAfterAd. A load failure tries Facebook only when isToLoadAfter is true, and that
     * attempt passes false.
     */
    private void loadAdMobInterstitial(final String googleAdId, final String fbAdId, final boolean isToLoadAfter) {
        try {
            // The ad unit ID is set only when the object is created; later calls reload the same
            // unit.
            if (adMobInterstitial == null) {
                adMobInterstitial = new InterstitialAd(this);
                adMobInterstitial.setAdUnitId(googleAdId);
            }
            adMobInterstitial.loadAd(new AdRequest.Builder().build());

            // The listener is replaced on every call, so the fallback flag of the latest call
            // governs.
            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    System.out.println("loaded");
                }

                // Like the Facebook dismissal, closing the ad runs the pending action.
                @Override
                public void onAdClosed() {
                    continueAfterAd();
                }

                // Without fallback, a load error only prints the code, and the gated actions then
                // run directly because no ad reports loaded.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e(logTag, "onAdFailedToLoad: " + errorCode);
                    if (isToLoadAfter) {
                        loadFacebookInterstitial(fbAdId, googleAdId, false);
                    } else {
                        System.out.println("error load++" + errorCode);
                    }
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after an interstitial closes. It starts loading the next ad, then performs the recorded
     * action.
     */
    private void continueAfterAd() {

        // Loaded first, so an ad can be ready when the action returns to this screen.
        runPendingAd();
        // Codes 1, 4, 5 and 6 match the values stored by add-clip, sort, Next and exit.
        switch (nextAction) {
            case 1:
                openImageSelection();
                break;
            case 4:
                openImageEditor();
                break;
            case 5:
                startVideoCreation();
                break;
            case 6:
                exitEditor();
                break;
        }
    }

    /**
     * Only the video ticker is paused, which also pauses the music; the overlay ticker keeps its
     * state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // pause leaves at most one queued tick, so at most one more frame is shown.
        videoTicker.pause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Looks up the views and wires the music, zoom, back and Next controls, then the duration
     * panel and the edit/time radio group.
     */
    private void bindViews() {

        ImageView imageView = findViewById(R.id.iv_photolist);
        ImageView imageView2 = (ImageView) findViewById(R.id.iv_changetime);
        ImageView imageView3 = (ImageView) findViewById(R.id.iv_motion);
        ImageView imageView4 = (ImageView) findViewById(R.id.iv_music);
        ImageView imageView5 = (ImageView) findViewById(R.id.iv_effect);
        ImageView imageView6 = (ImageView) findViewById(R.id.iv_frame);
        ImageView imageView7 = (ImageView) findViewById(R.id.iv_sortimages);
        ImageView imageView8 = (ImageView) findViewById(R.id.iv_addclip);

        TextView textView = (TextView) findViewById(R.id.tv_photolist);
        TextView textView2 = (TextView) findViewById(R.id.tv_changetime);
        TextView textView3 = (TextView) findViewById(R.id.tv_motion);
        TextView textView4 = (TextView) findViewById(R.id.tv_music);
        TextView textView5 = (TextView) findViewById(R.id.tv_effect);
        TextView textView6 = (TextView) findViewById(R.id.tv_frame);
        TextView textView7 = (TextView) findViewById(R.id.tv_sortimages);
        TextView textView8 = (TextView) findViewById(R.id.tv_addclip);

        overlayPreview = findViewById(R.id.overlay_previewimageview);
        particleLayer = findViewById(R.id.particleLayerView);
        // The particle animator draws into particleLayer and is used later by ImageGenerateTask
        // and the overlay ticker.
        particleEffect = new ParticleAnimator(this, particleLayer);
        imageLoader = findViewById(R.id.flLoader1);
        imagePanel = findViewById(R.id.ry_image);
        musicPanel = findViewById(R.id.ry_music);
        framesPanel = findViewById(R.id.ry_frames);
        themePanel = findViewById(R.id.ry_theme);
        motionPanel = findViewById(R.id.ry_motion);
        overlayList = findViewById(R.id.rvOverlay);
        frameList = findViewById(R.id.rvFrame);
        this.musicEditButton = findViewById(R.id.ivMusicEdit);
        // The edit button, the library button and the song name all open the song picker through
        // onMusicEditClick.
        musicEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMusicEditClick();
            }
        });
        this.musicLibraryButton = findViewById(R.id.ivMusicLibrary);
        musicLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMusicEditClick();
            }
        });

        this.musicNameText = findViewById(R.id.tvMusicName);
        musicNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMusicEditClick();
            }
        });
        this.musicDurationText = findViewById(R.id.tvMusicDuration);

        this.zoomSwitch = findViewById(R.id.zoom_effect_switch);
        // The state is set before the listener is attached, so restoring it does not trigger a
        // regeneration.
        this.zoomSwitch.setChecked(app.zoomEnabled);
        // Same reset as onToggled, except that here the restart is requested before the tickers
        // are stopped.
        zoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                app.zoomEnabled = isChecked;
                readyToPlay = true;
                if (app.videoImages.size() != 0) {
                    MediaUtils.clearTempFiles();
                    loaderView.setVisibility(View.VISIBLE);
                    app.videoImages.clear();
                    app.getPreviewBitmaps().clear();
                    // Frames are discarded before the restart, so the new run does not replay
                    // paths made with the old zoom setting.
                    restartGeneration();
                    videoHandler.removeCallbacks(videoTicker);
                    videoTicker.stop();
                    if (app.isOverlayEnabled()) {
                        previewHandler.removeCallbacks(previewTicker);
                        previewTicker.stop();
                    }
                    float totalTime = videoLength();
                    imageStripAdapter.notifyDataSetChanged();
                    playSeekBar.setMax((int) (totalTime * 15));
                    updateEndTime = true;
                    endTimeText.setText(String.format("%02d:%02d", (int) (totalTime / 60), (int) (totalTime % 60)));
                }
            }
        });
        this.backButton = findViewById(R.id.imageBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        this.doneButton = findViewById(R.id.tv_done);
        ViewUtils.addPressAnimation(this, doneButton);
        // Next stays disabled until rendering or a result path re-enables it.
        doneButton.setEnabled(false);
        // Next: records action 5 and passes through the ad gate; without a loaded ad it starts
        // video creation at once.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextAction = 5;
                if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                    if (!isFinishing()) {
                        loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                loaderDialog.dismiss();
                                adMobInterstitial.show();
                            }
                        }
                    }, 1000);
                } else if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                    if (!isFinishing()) {
                        loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                loaderDialog.dismiss();
                                facebookInterstitial.show();
                            }
                        }
                    }, 1000);
                } else {
                    // pendingAction holds the menu id for this direct path.
                    pendingAction = R.id.menu_done;
                    startVideoCreation();
                }

            }
        });

        this.loaderView = findViewById(R.id.flLoader);
        this.previewImageView = findViewById(R.id.previewImageView1);
        this.frameImage = findViewById(R.id.ivFrame);
        this.playSeekBar = findViewById(R.id.sbPlayTime);
        this.endTimeText = findViewById(R.id.tvEndTime);
        this.currentTimeText = findViewById(R.id.tvTime);
        this.playPauseButton = findViewById(R.id.ivPlayPause);
        final LinearLayout linear_AdView = (LinearLayout) findViewById(R.id.linear_ad);

        this.themeList = findViewById(R.id.rvThemes);
        this.imageList = findViewById(R.id.rvimage);
        this.editPanel = findViewById(R.id.ry_edit);
        this.setTimePanel = findViewById(R.id.ry_settime);
        RelativeLayout ry_scale = findViewById(R.id.ly_scalebottom);
        View ry_scale_d = findViewById(R.id.scaleCard);
        this.imageEditPanel = findViewById(R.id.ry_imageedit);
        // Runs after setTimePanel is bound, because it adds a view into that panel.
        setupIndicatorSeekBar();
        this.editRadioGroup = findViewById(R.id.rdgroup_edit);
        // The edit button shows the edit panel and the time button the duration panel; other ids
        // are ignored.
        this.editRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.edit_rbtn:
                        showEditPanel(4);
                        return;
                    case R.id.time_rbtn:
                        showEditPanel(2);
                        return;
                    default:
                        return;
                }
            }
        });

    }

    /**
     * Registers only the video tap area here; the seek bar reports to this activity's SeekBar
     * callbacks.
     */
    private void setupClickListeners() {
        this.findViewById(R.id.video_clicker).setOnClickListener(this);

        this.playSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * 2 shows the duration panel in place of the edit panel, and 4 does the reverse; any other
     * value does nothing.
     */
    private void showEditPanel(int i) {
        if (i != 2) {
            if (i == 4) {
                setTimePanel.setVisibility(View.GONE);
                editPanel.setVisibility(View.VISIBLE);
                editPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_in));
            }
            return;
        }
        editPanel.setVisibility(View.GONE);
        setTimePanel.setVisibility(View.VISIBLE);
        setTimePanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.editor_preview_slide_in));
    }

    /**
     * Adds a separately built IndicatorSeekBar, inside an IndicatorStayLayout, to the duration
     * panel, and listens to the layout's own duration seek bar. Releasing that bar applies a new
     * duration per photo, restarts generation and shows the expected length; five seconds later
     * the edit tab is selected again.
     */
    private void setupIndicatorSeekBar() {
        this.readyToPlay = true;
        this.durationSeekBar = findViewById(R.id.duration_seekbar);
        // This built bar only goes into the container added to setTimePanel; no listener is
        // attached to it.
        IndicatorSeekBar build = IndicatorSeekBar.with(this).build();
        IndicatorStayLayout widgetContainer = new IndicatorStayLayout(this);
        widgetContainer.attachTo(build);
        this.setTimePanel.addView(widgetContainer);
        this.durationSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onSeeking(com.warkiz.widget.SeekParams seekParams) {
            }

            // Only the release applies a duration; dragging itself changes nothing.
            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                readyToPlay = true;
                loaderView.setVisibility(View.VISIBLE);
                videoHandler.removeCallbacks(videoTicker);
                videoTicker.stop();
                if (app.isOverlayEnabled()) {
                    previewHandler.removeCallbacks(previewTicker);
                    previewTicker.stop();
                }
                playProgress = 0;
                doneButton.setText(getResources().getString(R.string.wait));
                doneButton.setEnabled(false);
                // Rounding makes the duration a whole number of seconds, so this control never
                // gives a value such as 2.5.
                timeScale = Math.round(seekBar.getProgressFloat());
                // Recomputed with the new duration: 3 gives (int)4 * 11 + 12 = 56, and 1 gives 11
                // + 12 = 23.
                framesPerPhoto = (int) ((int) (timeScale != 1 ? timeScale + 1 : timeScale) * 11 + EffectConfig.TRANSITION_FRAMES);
                photoIndex = 0;
                timelineController.setCurrentIndex(photoIndex);
                app.setImageDuration(timeScale);
                // As for the zoom toggle, the run still in progress stops and a new one starts.
                restartGeneration();
                // Cleared here after the restart request; startGeneration clears it again 100 ms
                // later, before the new run begins.
                app.videoImages.clear();
                MediaUtils.clearTempFiles();
                photoItems = app.getSelectedImages();
                float totalTime = videoLength();
                playSeekBar.setMax((int) (totalTime * 15));
                endTimeText.setText(String.format("%02d:%02d", (int) (totalTime / 60), ((int) (totalTime % 60))));
                // Checking edit_rbtn fires the radio listener, which calls showEditPanel(4) and
                // brings the edit panel back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                editRadioGroup.check(R.id.edit_rbtn);
                            }
                        }, 5000);
                    }
                });
            }
        });
    }

    /**
     * Shows one video frame per tick and advances playProgress. It stops and rewinds when
     * playProgress passes the seek bar max, or when the bar reaches the number of frames rendered
     * so far; at progress 0 with nothing rendered it just waits. It is synchronized on the
     * activity, like advancePreviewFrame, so the two ticks never run at the same time.
     */
    private synchronized void advanceVideoFrame() {
        try {
            // Past the end: rewind, stop and reset the timeline highlight.
            if (playProgress > playSeekBar.getMax()) {
                playProgress = 0;
                videoTicker.stop();
                photoIndex = 0;
                timelineController.setCurrentIndex(photoIndex);
                return;
            }
            // The first frame past 0 hides the loader and starts the music that resumeMusic held
            // back.
            if (playProgress > 0 && loaderView.getVisibility() == View.VISIBLE) {
                loaderView.setVisibility(View.GONE);
                if (musicPlayer != null && !musicPlayer.isPlaying()) {
                    musicPlayer.start();
                }
            }
            // The secondary progress marks how far rendering has got, so the rendered part is
            // visible on the bar and onProgressChanged can clamp seeks to it.
            playSeekBar.setSecondaryProgress(app.videoImages.size());

            // With no frames, the secondary progress is 0, this test is true and the method
            // returns before the modulo below, so that modulo never divides by zero.
            if (playSeekBar.getProgress() >= playSeekBar.getSecondaryProgress()) {
                System.out.println("progress finish+");
                if (playProgress == 0) {
                    return;
                }
                updateEndTime = false;
                playProgress = 0;
                videoTicker.stop();
                photoIndex = 0;
                timelineController.setCurrentIndex(photoIndex);
                return;
            }
            // Wraps a seek position taken from the bar into the list range.
            playProgress %= app.videoImages.size();
            if (playProgress < app.videoImages.size()) {
                // A signature built from the current time gives each load a new cache key, so a
                // frame file rewritten at the same path is read again.
                RequestBuilder<Bitmap> load = glideManager.asBitmap().load(app.videoImages.get(playProgress))
                        .signature(new com.bumptech.glide.signature.MediaStoreSignature("image/*", System.currentTimeMillis(), 0));
                // SimpleTarget delivers the decoded bitmap on the main thread, where the preview
                // view is updated.
                load.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitMap, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        if (bitMap != null && !bitMap.isRecycled()) {
                            previewImageView.setImageBitmap(bitMap);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable drawable) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable drawable) {
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable drawable) {
                    }

                    @Override
                    public void onDestroy() {
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onStop() {
                    }
                });
            }
            // Incremented after the load is queued, so the next tick moves on even if this load
            // has not finished.
            playProgress++;
            // At 45 frames per photo, the 45th frame shown moves the highlight to photo 1, and the
            // 90th to photo 2.
            if (playProgress == (photoIndex + 1) * framesPerPhoto) {
                photoIndex++;
                timelineController.setCurrentIndex(photoIndex);
            }
            // While the user drags, the bar follows the finger rather than playback.
            if (!seeking) {
                playSeekBar.setProgress(playProgress);
            }
            double d = playProgress;
            // The clock counts 15 frames per second: playProgress 150 shows "00:10" and 915 shows
            // "01:01".
            int sec = (int) ((d / 30.0d) * 2.0d);
            int min = sec / 60;
            int sec2 = sec % 60;
            this.currentTimeText.setText(String.format("%02d:%02d", min, sec2));
            float totalTime = videoLength();
            // The expected length is shown until playback reaches the rendered end, which sets
            // updateEndTime false.
            if (updateEndTime) {
                this.endTimeText.setText(String.format("%02d:%02d", (int) (totalTime / 60.0f), (int) (totalTime % 60.0f)));
            }
        } catch (Exception e) {
            if (!isFinishing()) {
                this.glideManager = com.bumptech.glide.Glide.with(DVM_PreviewActivity.this);
            }
        }
    }

    /**
     * Overlay counterpart of advanceVideoFrame, active only while the overlay is on. It wraps
     * previewProgress by the number of video frames, shows the matching particle frame when one
     * exists, and stops once the seek bar reaches the rendered limit or previewProgress passes the
     * bar's max.
     */
    private synchronized void advancePreviewFrame() {
        if (app.isOverlayEnabled()) {
            try {
                // The same end condition as the video ticker: past the max, the overlay rewinds
                // and stops.
                if (previewProgress <= playSeekBar.getMax()) {
                    if (previewProgress > 0 && loaderView.getVisibility() == View.VISIBLE) {
                        loaderView.setVisibility(View.GONE);
                        if (musicPlayer != null && !musicPlayer.isPlaying()) {
                            musicPlayer.start();
                        }
                    }
                    // The overlay advances only while video playback is inside the rendered range.
                    if (playSeekBar.getProgress() < playSeekBar.getSecondaryProgress()) {
                        // Wrapping by the video frame count keeps the overlay index aligned with
                        // the video's length.
                        previewProgress %= app.videoImages.size();
                        // An index beyond the loaded particle frames shows nothing but still
                        // advances.
                        if (previewProgress < particleEffect.getFramePaths().size()) {
                            String imgPath = particleEffect.getFramePaths().get(previewProgress);
                            RequestBuilder<Bitmap> load = glideManager.asBitmap().load(imgPath)
                                    .signature(new com.bumptech.glide.signature.MediaStoreSignature("image/*", System.currentTimeMillis(), 0));

                            load.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    if (resource != null && !resource.isRecycled()) {
                                        overlayPreview.setImageBitmap(resource);
                                    }
                                }
                            });
                        }
                        previewProgress++;
                    } else {
                        System.out.println("progress finish+");
                        // Reaching the rendered end stops the overlay once; at index 0 it keeps
                        // waiting.
                        if (previewProgress != 0) {
                            updateEndTime = false;
                            previewProgress = 0;
                            previewTicker.stop();
                        }
                    }
                } else {
                    // Rewinds and stops the overlay when previewProgress has passed the seek bar's
                    // max.
                    previewProgress = 0;
                    previewTicker.stop();
                }
            } catch (Exception e) {
                if (!isFinishing()) {
                    this.glideManager = com.bumptech.glide.Glide.with(DVM_PreviewActivity.this.getApplicationContext());
                }
            }
        }
    }

    /**
     * Expected length in seconds. A duration of 1.0 gives the first photo 22 body frames and each
     * other photo 11; any other duration gives every photo (timeScale + 1) * 11. Add 12 per gap and
     * divide by 15 frames per second. For 5 photos, 1.0 gives (44 + 22 + 48) / 15 = 7.6 s and 2.0
     * gives (165 + 48) / 15 = 14.2 s.
     */
    private float videoLength() {
        float totalTime;
        if (timeScale != 1) {
            totalTime = (photoItems.size() * (((timeScale + 1) * 11)));
        } else {
            totalTime = (((photoItems.size() - 1) * (((timeScale) * 11))) + ((((timeScale + 1) * 11))));
        }
        return ((totalTime) + (photoItems.size() - 1) * (int) EffectConfig.TRANSITION_FRAMES) / 15.0f;
    }

    /**
     * Loads timeScale and the photo list from the app and sizes the seek bar to the expected frame
     * count (213 for 5 photos at 2.0). It then builds the lists, the timeline and the zoom toggle,
     * shows the first photo and prepares the music. It relies on bindViews having run.
     */
    private void setupData() {
        this.timeScale = app.getImageDuration();
        if (!isFinishing()) {
            this.glideManager = com.bumptech.glide.Glide.with(DVM_PreviewActivity.this);
        }
        // app is fetched again from the same singleton accessor that onCreate used.
        this.app = MyApplication.getInstance();
        app.setCurrentContext(this);
        this.photoItems = app.getSelectedImages();
        float totalTime = videoLength();
        this.playSeekBar.setMax((int) (totalTime * 15));
        updateEndTime = true;
        this.endTimeText.setText(String.format("%02d:%02d", (int) (totalTime / 60.0f), (int) (totalTime % 60.0f)));
        setupRecyclerViews();
        // The timeline goes into the photo list panel, with the root view and start index 0 passed
        // in.
        timelineController = new TimelineController(imagePanel, (ViewGroup) findViewById(R.id.root), 0, this);
        // The toggle is given the motion panel and the current zoom state, and reports back
        // through onToggled.
        new MotionToggleView((RelativeLayout) motionPanel, app.zoomEnabled, this);
        // The first selected photo is shown until rendered frames start playing.
        if (this.app.getSelectedImages() != null && this.app.getSelectedImages().size() != 0 && this.app.getSelectedImages().size() != 0) {
            this.glideManager.load(this.app.getSelectedImages().get(0).path).into(this.previewImageView);
        }
        // Started here so the music is ready by the time frames arrive.
        prepareMusic();
    }

    /**
     * playProgress follows every change, including the setProgress calls from advanceVideoFrame.
     * While the user drags, the position is clamped to the rendered frames, shown at once and the
     * music moved to match. The nested callback caused by the clamp gets a value already in range,
     * so nothing more changes.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.playProgress = progress;
        if (this.seeking) {
            // Clamping to the secondary progress keeps a seek from landing on a frame that has not
            // been rendered.
            seekBar.setProgress(Math.min(progress, seekBar.getSecondaryProgress()));
            advanceVideoFrame();
            syncMusicToPosition();
        }
    }

    /**
     * Moves the music to the frame position at 15 frames per second, wrapped by the song length.
     * playProgress 45 gives 3000 ms, which in a 2500 ms song seeks to 500 ms. Nothing happens
     * without a player or when the duration is 0.
     */
    private void syncMusicToPosition() {
        if (this.musicPlayer != null && this.musicPlayer.getDuration() != 0) {
            try {
                double d = this.playProgress;
                // A player in an invalid state throws IllegalStateException, which is caught
                // below, so the seek is simply skipped.
                this.musicPlayer.seekTo(((int) (((d / 30.0d) * 2.0d) * 1000.0d)) % this.musicPlayer.getDuration());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dragging begins: advanceVideoFrame stops moving the bar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.seeking = false;
    }

    /**
     * Stops the tick callbacks and starts CreateVideoService, through startForegroundService on
     * Android 8.0 and later as the platform requires. It then opens the progress screen in a new
     * task and closes this one.
     */
    private void startVideoCreation() {
        videoHandler.removeCallbacks(videoTicker);
        previewHandler.removeCallbacks(previewTicker);
        // From Android 8.0 a service started this way must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(new Intent(this, CreateVideoService.class));
        } else {
            startService(new Intent(this, CreateVideoService.class));
        }
        // finish follows startActivity, so going back from the progress screen does not return
        // here.
        startActivity(new Intent(this, DVM_ProgressActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * Replaces the player with a looping one for the app's current music path. MediaPlayer.create
     * returns an already prepared player or null, and the exceptions from the prepare() call after
     * it are ignored.
     */
    private void reinitMusic() {
        this.musicTrack = this.app.getMusicData();

        if (this.musicPlayer != null) {
            try {
                this.musicPlayer.release();

                Log.e(this.logTag, "reinitMusic: release++");
            } catch (Exception e) {
                Log.e(this.logTag, "reinitMusic: release catch++" + e.toString());
                e.printStackTrace();
            }
        }
        // Without music data the old player is still released, and no new one is created.
        if (this.musicTrack != null) {
            this.musicPlayer = MediaPlayer.create(this, Uri.parse(this.musicTrack.path));
            if (this.musicPlayer != null) {
                this.musicPlayer.setLooping(true);
                // This prepare() runs on a player that create has already prepared.
                try {
                    this.musicPlayer.prepare();
                } catch (IllegalStateException e) {
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Builds the particle overlay for the chosen position in the background. It configures
     * ParticleAnimator with the position, the current frame count and 20.0F, then loads the
     * frames. When loading finishes, the overlay frames are padded, the overlay is shown, Next is
     * re-enabled, the item's download indicator is hidden and both tickers restart from 0.
     */
    class ImageGenerateTask extends AsyncTask<Boolean, Void, Boolean> {
        int position;

        public ImageGenerateTask(int position) {
            this.position = position;
        }

        /**
         * Runs on AsyncTask's worker thread; the UI changes are passed to runOnUiThread.
         */
        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            // The overlay is sized from videoImages' current count, so it is meant to run after
            // frames exist.
            particleEffect.setParticle(position, app.videoImages.size(), 20.0F);
            particleEffect.play(0, 0, 0.0F);
            pathList.clear();

            // loadFrames reports completion through the callback; doInBackground itself returns
            // before that.
            particleEffect.loadFrames(new OnFinishListener() {

                @Override
                public void onFinished() {

                    playProgress = 0;
                    previewProgress = 0;
                    // Padding is done before the tickers restart, so the overlay list covers the
                    // video's frames.
                    particleEffect.padFrames();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overlayPreview.setVisibility(View.VISIBLE);
                            doneButton.setText(getResources().getString(R.string.next));
                            doneButton.setEnabled(true);
                            // findViewHolderForAdapterPosition returns null for an item that is
                            // not laid out, so the indicator is hidden only for a visible item.
                            OverlayAdapter.OverlayViewHolder holder = (OverlayAdapter.OverlayViewHolder) overlayList.findViewHolderForAdapterPosition(position);
                            if (holder != null) {
                                holder.downloader.setVisibility(View.GONE);
                            }

                            overlayAdapter.notifyItemChanged(position);
                            loaderView.setVisibility(View.GONE);
                            // Posted, so both tickers start after this UI pass has finished.
                            new android.os.Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    videoTicker.play();
                                    previewTicker.play();
                                }
                            });
                        }
                    });

                }
            });
            return true;

        }

        /**
         * Runs on the main thread once doInBackground returns, possibly before the frames finish
         * loading.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.e(logTag, "onPostExecute: ++" + aBoolean);
        }

        /**
         * Runs on the main thread before the work: shows the image spinner, disables Next and
         * rewinds both counters.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressBar progressBar = findViewById(R.id.loader_image);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            doneButton.setText(getResources().getString(R.string.wait));
            doneButton.setEnabled(false);
            playProgress = 0;
            previewProgress = 0;
        }
    }

    /**
     * Sets the decorative frame shown over the preview from filePath; null clears it. The small
     * loader shows until Glide reports success or failure.
     */
    public void loadPreviewImage(String filePath) {
        if (filePath == null) {
            this.frameImage.setImageDrawable(null);
            return;
        }
        this.imageLoader.setVisibility(View.VISIBLE);
        if (!isFinishing()) {
            // Both listener methods return false, so Glide still handles the result itself and
            // puts the image into frameImage on success.
            com.bumptech.glide.Glide.with(this).load(filePath).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable drawable, Object obj, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean z) {
                    imageLoader.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException exception, Object obj, Target<Drawable> target, boolean z) {
                    imageLoader.setVisibility(View.GONE);
                    return false;
                }
            }).into(this.frameImage);
        }
    }

    /**
     * Self-rescheduling overlay tick on previewHandler, every 70 ms. play() removes any pending
     * tick before posting, so repeated calls keep a single chain. pause() only stops re-posting,
     * so a tick already queued still runs once. stop() also rewinds previewProgress.
     */
    class PreviewTicker implements Runnable {
        boolean paused = false;

        public void pause() {
            this.paused = true;
        }

        /**
         * Clears paused before posting, so the first run re-posts itself.
         */
        public void play() {
            this.paused = false;
            // Removing first keeps a second play() from doubling the tick rate.
            previewHandler.removeCallbacks(previewTicker);
            previewHandler.postDelayed(previewTicker, 70);
            // The play icon fades out over 500 ms and is set invisible when the fade ends.
            Animation aa = new AlphaAnimation(1, 0);
            aa.setDuration(500);
            aa.setFillAfter(true);
            aa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    playPauseButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    playPauseButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            playPauseButton.startAnimation(aa);
        }

        /**
         * Does not remove the queued tick; callers that need it gone call removeCallbacks first.
         */
        public void stop() {
            this.pause();
            previewProgress = 0;
        }

        /**
         * The frame advances before the paused check, which is why a paused ticker shows one more
         * frame.
         */
        @Override
        public void run() {
            advancePreviewFrame();
            if (!this.paused) {
                previewHandler.postDelayed(previewTicker, 70);
            }

        }
    }

    /**
     * Main playback clock, on the same scheme as PreviewTicker but also driving the music. pause()
     * pauses the music and fades the play icon in. play() resumes the music only when the loader
     * is hidden. stop() rewinds, stops and reloads the player and resets the seek bar. At 70 ms
     * per tick it advances about 14 frames a second.
     */
    class VideoTicker implements Runnable {

        boolean paused;

        VideoTicker() {
            paused = false;
        }

        public boolean isPaused() {
            return this.paused;
        }

        /**
         * The icon fades in over 500 ms and stays visible, because this animation has no end
         * handler.
         */
        public void pause() {
            this.paused = true;
            pauseMusic();

            Animation aa = new AlphaAnimation(0, 1);
            aa.setDuration(500);
            aa.setFillAfter(true);
            // The listener is attached after startAnimation, but the animation starts on the next
            // frame, so onAnimationStart still runs.
            playPauseButton.startAnimation(aa);
            aa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    playPauseButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        /**
         * Clears paused, then resumes the music and schedules the first tick 70 ms later.
         */
        public void play() {
            this.paused = false;
            // resumeMusic holds back while the loader is visible; advanceVideoFrame starts the
            // music later.
            resumeMusic();
            videoHandler.removeCallbacks(videoTicker);
            videoHandler.postDelayed(videoTicker, 70);

            Animation aa = new AlphaAnimation(1, 0);
            aa.setDuration(500);
            aa.setFillAfter(true);
            aa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    playPauseButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    playPauseButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            playPauseButton.startAnimation(aa);
        }

        /**
         * Rewinds fully: stopping the player and recreating it through reinitMusic makes the next
         * start begin at 0.
         */
        public void stop() {
            this.pause();
            playProgress = 0;
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
            // reinitMusic releases the stopped player and builds a new one for the current music
            // path.
            reinitMusic();
            playSeekBar.setProgress(playProgress);
        }

        /**
         * Each run shows one frame and re-posts only while not paused.
         */
        @Override
        public void run() {
            advanceVideoFrame();
            if (!this.paused) {
                videoHandler.postDelayed(videoTicker, 70);
            }

        }
    }

    /**
     * Clears Glide's disk cache on a background thread, as Glide requires, and then its memory
     * cache on the main thread, as Glide also requires.
     */
    class CacheClearTask extends AsyncTask<Void, Void, Void> {
        CacheClearTask() {
        }

        /**
         * Runs on AsyncTask's worker thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            com.bumptech.glide.Glide.get(DVM_PreviewActivity.this).clearDiskCache();
            return null;
        }

        /**
         * onPostExecute runs on the main thread, which clearMemory needs.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            com.bumptech.glide.Glide.get(DVM_PreviewActivity.this).clearMemory();
        }

    }

    /**
     * Builds a GalleryItem for a cropped file path, holding the path and its parent folder name
     * with "%20" turned into spaces: for "/a/My%20Pics/b.jpg" the folder is "My Pics". The path
     * must contain a '/', or the first substring throws.
     */
    private GalleryItem createPhotoItem(String filePath) {

        GalleryItem item = new GalleryItem();
        System.out.println("path---" + filePath);
        item.setPath(filePath);
        // The folder name is the last segment of the parent path.
        String galleryPath = filePath.substring(0, filePath.lastIndexOf('/'));
        String galleryName = galleryPath.substring(galleryPath.lastIndexOf('/') + 1);
        if (galleryName.contains("%20")) {
            galleryName = galleryName.replace("%20", " ");
            System.out.println("folder name" + galleryName);
        }
        // In the file name "%20" is removed rather than turned into a space; the result is only
        // printed.
        String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
        filename = filename.replace("%20", "");
        System.out.println("imagename---" + filename);
        item.setFolderName(galleryName);

        return item;
    }
}
