/*
 * Lets the user pick or photograph one image, crop it, apply a preset filter and stacked
 * adjustments, and return the result as a file Uri to the caller. An image arrives from the intent
 * extras, the picker activity or the camera through onActivityResult. It lands in sourceBitmap,
 * baseBitmap and previewBitmap, and loadBitmap then builds the filter thumbnails off the main
 * thread. A chosen filter is rendered by imageProcessor onto baseBitmap, the on-screen layout is
 * captured as previewBitmap, and applyFilters layers the adjustment chain on that capture, with
 * adjustment values arriving as broadcasts that FilterReceiver stores. Next commits crop or filter
 * output as the new source, Done writes the final bitmap and finishes, and a banner and a native
 * ad load into one container from placement data kept in preferences.
 */
package diwali.video.maker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImageView;

import diwali.video.maker.EditFragment;
import diwali.video.maker.MyApplication;
import diwali.video.maker.NativeAdHelper;
import diwali.video.maker.R;
import diwali.video.maker.adapter.CropAdapter;
import diwali.video.maker.adapter.FilterAdapter;
import diwali.video.maker.effect.filter.EffectFactory;
import diwali.video.maker.effect.filter.EffectHost;
import diwali.video.maker.effect.filter.FilterType;
import diwali.video.maker.effect.filter.FilterTypeResources;
import diwali.video.maker.filter.advanced.FilterChain;
import diwali.video.maker.filter.advanced.VignetteFilter;
import diwali.video.maker.filter.advanced.adjust.BrightnessFilter;
import diwali.video.maker.filter.advanced.adjust.ContrastFilter;
import diwali.video.maker.filter.advanced.adjust.ExposureFilter;
import diwali.video.maker.filter.advanced.adjust.HighlightShadowFilter;
import diwali.video.maker.filter.advanced.adjust.SaturationFilter;
import diwali.video.maker.filter.advanced.adjust.SharpenFilter;
import diwali.video.maker.filter.advanced.adjust.TemperatureFilter;
import diwali.video.maker.imaging.ImageFilter;
import diwali.video.maker.imaging.ImageFilterProcessor;
import diwali.video.maker.listener.AdCallback;
import diwali.video.maker.listener.ItemSelectListener;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.util2.MediaUtils;
import diwali.video.maker.model.AdData;
import diwali.video.maker.model.FilterItem;
import diwali.video.maker.util.PermissionHelper;
import diwali.video.maker.util.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class CropActivity extends AppCompatActivity implements FilterAdapter.FilterListener, View.OnClickListener {
    /**
     * Shared application object; it supplies cropBitmap, the selected image list and the selection
     * that the change-image paths clear.
     */
    private MyApplication app = MyApplication.getInstance();
    /**
     * Absolute rotation of the crop view, stepped by 90 and wrapped back to 0 at 360 by the rotate
     * button.
     */
    int rotationDegrees = 0;
    /**
     * normalIcons, selectedIcons and ratioNames are parallel arrays of eight entries each, and
     * index n is the ratio that CropRatioListener case n applies, e.g. index 2 is "2:3". Indices 0
     * and 1 share the same icon.
     */
    private int[] normalIcons = {R.drawable.ic_custom_normal, R.drawable.ic_custom_normal, R.drawable.ic_2_3, R.drawable.ic_3_2, R.drawable.ic_3_4, R.drawable.ic_4_3, R.drawable.ic_4_5, R.drawable.ic_5_4};
    private int[] selectedIcons = {R.drawable.ic_custom_norma_selectedl, R.drawable.ic_custom_norma_selectedl, R.drawable.ic_2_3_selected, R.drawable.ic_3_2_selected, R.drawable.ic_3_4_selected, R.drawable.ic_4_3_selected, R.drawable.ic_4_5_selected, R.drawable.ic_5_4_selected};
    private String[] ratioNames = {"Custom", "1:1", "2:3", "3:2", "3:4", "4:3", "4:5", "5:4"};
    /**
     * The container's own layout params, edited in place by containerFitter and applied again so
     * the new size takes effect.
     */
    private RelativeLayout.LayoutParams containerParams;


    /* Filter Tool */
    private FragmentTransaction transaction;
    private RecyclerView filterRecycler;
    private RecyclerView cropRatioRecycler;
    private RelativeLayout container;
    private FilterAdapter effectAdapter;
    private RelativeLayout heightLayout;
    private CropAdapter cropRatioAdapter;
    private CropImageView cropImageView;
    private LinearLayout seekbarLayout;
    private SeekBar seekBar;
    private ImageView originalView;
    private ProgressBar loader;
    private RelativeLayout effectLayout;
    private RelativeLayout footer;
    private View nextButtonText;
    private RelativeLayout editLayout;
    private RelativeLayout rotateButton;
    /**
     * The single processor behind the shown filter and adjustment output; every change calls reset
     * and sets the source and filter again.
     */
    private ImageFilterProcessor imageProcessor;
    /**
     * Effect chosen in the filter strip; Next sets it back to null once its output becomes the new
     * source.
     */
    private ImageFilter currentFilter;
    private FilterChain filterChain;
    /**
     * sourceBitmap is the committed photo, baseBitmap the input that filters render on,
     * previewBitmap the capture the adjustments use, finalBitmap the last committed crop, and
     * filterPreview is non-null once a filter or adjustment has been applied.
     */
    private Bitmap sourceBitmap, previewBitmap, finalBitmap, baseBitmap, filterPreview;

    /* Filter Tool */

    private View filterButton;
    private View cropButton;
    private View changeImageButton;
    private View cameraButton;
    private ImageView doneButton;
    private ImageView closeButton;
    /**
     * Index into app.getSelectedImages() taken from the "position" extra, default 0.
     */
    private int position;
    private String tag = "CropActivity";

    /**
     * These defaults are the neutral values applyFilters skips; loadBitmap restores all eight
     * whenever thumbnails are rebuilt.
     */
    private int brightnessValue = 50;
    private int contrastValue = 50;
    private int exposureValue = 50;
    private int highlightValue = 0;
    private int saturationValue = 100;
    private int sharpenValue = 50;
    private int temperatureValue = 30;
    private int vignetteValue = 0;
    /**
     * Request code for the picker, matched in onActivityResult.
     */
    private int pickImageRequest = 101;
    /**
     * True once a new image or crop is committed; the filter button then rebuilds thumbnails, and
     * FilterBitmapTask.onPostExecute clears it.
     */
    private boolean hasEditedImage = false;
    private ImageView backButton;

    /*<!------------------------------------------------------ Edit Tool ---------------------------------------------------------!>*/

    private ImageView bitmapFilterView, showView;
    private ImageView editTabButton, filterTabButton;
    private LinearLayout editPanel;
    private ImageView exposureButton, brightnessButton, contrastButton, saturationButton, sharpenButton, vignetteButton, temperatureButton, highlightButton, hideSeekbarButton;

    /*<!------------------------------------------------------ Edit Tool ---------------------------------------------------------!>*/
    private EditFragment editFragment;
    /**
     * Receives adjustment values; registered in onResume and unregistered in onStop.
     */
    private FilterReceiver filterReceiver;
    private IntentFilter filterIntentFilter;

    /**
     * One Bundle reused for every EditFragment launch, overwritten with the latest type_edit and
     * process.
     */
    private Bundle fragmentArgs;
    /**
     * The rltGetBitMap layout whose drawing cache is captured as previewBitmap.
     */
    private View bitmapCaptureLayout;


    private PermissionHelper cameraHelper;
    /**
     * Camera output file, set before the camera is launched and read back under request code 905.
     */
    private File tempFile;
    /**
     * Screen size in pixels from onCreate, used to bound the camera image.
     */
    private float screenWidth;
    private float screenHeight;

    //AD
    private LinearLayout adContainer;
    /**
     * Banner source chosen by loadBanner; 0 unless the stored ad data supplies a "show" value.
     */
    private int adType = 0;
    private String facebookPlacementId = "";
    private String googlePlacementId = "";

    /**
     * Chooses the banner source from adType: 0 loads nothing and reports false at once, 1 tries
     * Google only, 2 tries Facebook only, and 3 or 4 try Facebook first and fall back to Google on
     * error. Any other value never calls adCallback, so the shimmer placeholder in onCreate keeps
     * running.
     */
    private void loadBanner(AdCallback adCallback) {
        switch (adType) {
            case 0:
                adCallback.onResult(false);
                break;
            case 1:
                Log.d(tag, "google native");
                loadGoogleBanner(false,adCallback);
                break;
            case 2:
                Log.d(tag, "fb native");
                loadFacebookBanner(false,adCallback);
                break;
            case 3:
            case 4:
                loadFacebookBanner(true,adCallback);
                break;
        }
    }

    private void loadFacebookBanner(boolean isFromAdmob, AdCallback adCallback) {

        AdView adView = new AdView(this, facebookPlacementId, AdSize.BANNER_HEIGHT_50);
        adView.loadAd();
        NativeAdListener adListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            // The view joins adContainer only on success, replacing whatever the container held,
            // and the caller hears true.
            @Override
            public void onAdLoaded(Ad ad) {
                adContainer.removeAllViews();
                adContainer.addView(adView);
                adCallback.onResult(true);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // isFromAdmob picks the fallback: true tries one Google banner, which passes false
                // so it cannot bounce back to Facebook; false reports the failure to the caller.
                if (isFromAdmob) {
                    loadGoogleBanner(false,adCallback);
                } else {
                    adCallback.onResult(false);
                }
                System.out.println("fb banner+" + adError.getErrorMessage());
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());

    }

    private void loadGoogleBanner(boolean isFromFb, AdCallback adCallback) {

        // A Google banner whose width comes from getGoogleAdSize, so adContainer's width at call
        // time decides the ad size.
        final com.google.android.gms.ads.AdView googleAdView = new com.google.android.gms.ads.AdView(this);

        googleAdView.setAdUnitId(googlePlacementId);

        googleAdView.setAdSize(getGoogleAdSize());

        googleAdView.loadAd(new AdRequest.Builder().build());

        googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adContainer.removeAllViews();
                adContainer.addView(googleAdView);
                adCallback.onResult(true);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e(tag, "onAdFailedToLoad: +" + i);
                // isFromFb mirrors the Facebook path: true falls back once to a Facebook banner
                // without further fallback, false reports the failure.
                if (isFromFb) {
                    loadFacebookBanner(false,adCallback);
                }else{
                    adCallback.onResult(false);
                }
                super.onAdFailedToLoad(i);
            }
        });

    }

    //AD end

    private void openImagePicker() {
        // Opens the picker limited to one image; the chosen file's Uri comes back in
        // onActivityResult under pickImageRequest.
        Intent intent = new Intent(this, ImageSelectionActivity.class);
        intent.putExtra("maxlimit", 1);
        intent.putExtra("extra_from_preview", true);
        intent.putExtra("extra_from_status", true);
        startActivityForResult(intent, pickImageRequest);
    }

    /**
     * Writes bitmap to a new file in MediaUtils.tempExtraDir and returns a Uri built from the
     * absolute path, or null for a null bitmap or a failed write. The name carries a random number
     * below 1000000, and a file already holding that name is deleted first, so a clash replaces
     * the old file instead of failing.
     */
    private Uri saveBitmapToUri(Bitmap bitmap) {
        Uri uri = null;
        try {
            if (bitmap != null) {
                String fName = "IMG_" + ((int) (Math.random() * 1000000)) + ".png";
                File f = new File(MediaUtils.tempExtraDir, fName);
                if (f.exists()) {
                    try {
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.out.println("deleted++" + f.delete());
                }
                try {
                    f.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        // The bitmap is compressed at quality 100, and try-with-resources closes
                        // the stream even if compress throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    }
                    // Only a written file is handed back; after a failure the Uri stays null.
                    uri = Uri.parse(f.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    Log.d(tag, "File not found: " + e.getMessage());
                } catch (IOException e) {
                    Log.d(tag, "Error accessing file: " + e.getMessage());
                }
                System.out.println("projrct image uri" + uri);

            }
        } catch (Exception e) {
            // Any other failure shows a toast, and the method still returns whatever uri holds at
            // that point.
            try {
                Toast.makeText(CropActivity.this, R.string.image_loading_fail, Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                System.out.println("error" + e2);
                Toast.makeText(CropActivity.this, R.string.image_loading_fail, Toast.LENGTH_LONG);
            }
        }
        return uri;
    }

    /**
     * Hands the chosen adjustment and its current value to the single EditFragment as type_edit
     * and process and shows it in R.id.frame. The back stack entry lets onBackPressed pop this
     * panel before leaving the activity. The codes come from onClick and match those that
     * FilterReceiver reads back.
     */
    private void showEditFragment(int type_edit, int process) {
        fragmentArgs.putInt("type_edit", type_edit);
        fragmentArgs.putInt("process", process);
        editFragment.setArguments(fragmentArgs);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.frame, editFragment).addToBackStack("").commit();
    }

    /**
     * Sizes the container, and so the captured rltGetBitMap, to the photo's area: the largest box
     * of baseBitmap's ratio that fits in heightLayout.
     */
    private final Runnable containerFitter = new Runnable() {
        @Override
        public void run() {
            if (baseBitmap != null) {
                // Example: heightLayout 1080x1400 and a 2000x1000 photo give scale min(0.54, 1.4)
                // = 0.54, so the container becomes 1080x540.
                float scale = Math.min((float) heightLayout.getWidth() / baseBitmap.getWidth(), (float) heightLayout.getHeight() / baseBitmap.getHeight());
                containerParams.width = Math.round(baseBitmap.getWidth() * scale);
                containerParams.height = Math.round(baseBitmap.getHeight() * scale);
                container.setLayoutParams(containerParams);
            }
        }
    };

    /**
     * Starts a fresh filter session for bitmap: adjustment values return to neutral, bitmap
     * becomes baseBitmap, and a small square thumbnail is built for the filter strip.
     * FilterBitmapTask then renders every filter on that thumbnail in the background and, when
     * done, makes bitmap the shown base and preview. A null bitmap changes nothing.
     */
    private void loadBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            exposureValue = 50;
            brightnessValue = 50;
            contrastValue = 50;
            saturationValue = 100;
            sharpenValue = 50;
            vignetteValue = 0;
            temperatureValue = 30;
            highlightValue = 0;
            baseBitmap = bitmap;

            int compressFactor;
            // compressFactor is the shorter side divided by 160, truncated. For a 1080x1920 photo
            // it is 6, giving a 180x320 scaled copy, and the portrait branch then cuts a 180x180
            // square starting at y = 160 - 90 = 70.
            long size = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() : bitmap.getWidth();
            compressFactor = (int) (size / 160);
            Bitmap croppedBitmap ;
            if (compressFactor != 0) {
                croppedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / compressFactor, bitmap.getHeight() / compressFactor, false);
                try {
                    if (croppedBitmap.getWidth() >= croppedBitmap.getHeight()) {

                        // Landscape or square: a square the height's size is cut from the
                        // horizontal middle.
                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, croppedBitmap.getWidth() / 2 - croppedBitmap.getHeight() / 2, 0, croppedBitmap.getHeight(), croppedBitmap.getHeight());

                    } else {

                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, croppedBitmap.getHeight() / 2 - croppedBitmap.getWidth() / 2, croppedBitmap.getWidth(), croppedBitmap.getWidth());
                    }
                } catch (OutOfMemoryError e) {
                    // keep the scaled bitmap uncropped
                }
            } else {
                // A shorter side under 160 gives factor 0, so the bitmap is only center-cropped at
                // its own size.
                croppedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);

                try {
                    if (croppedBitmap.getWidth() >= croppedBitmap.getHeight()) {

                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, croppedBitmap.getWidth() / 2 - croppedBitmap.getHeight() / 2, 0, croppedBitmap.getHeight(), croppedBitmap.getHeight());

                    } else {

                        croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, croppedBitmap.getHeight() / 2 - croppedBitmap.getWidth() / 2, croppedBitmap.getWidth(), croppedBitmap.getWidth());

                    }
                } catch (OutOfMemoryError e) {
                    // keep the scaled bitmap uncropped
                }
            }
            // A mutable copy replaces the intermediate, which is recycled straight away unless
            // scaling and cropping changed nothing and returned the shown bitmap itself.
            Bitmap mutableImage = croppedBitmap.copy(croppedBitmap.getConfig(), true);
            if (croppedBitmap != null && croppedBitmap != bitmap) {
                croppedBitmap.recycle();
            }

            croppedBitmap = mutableImage;
            // The container takes the photo's area, the largest box of its ratio that fits in
            // heightLayout, whose size is only known after layout, hence the post.
            this.heightLayout.post(this.containerFitter);
            // executeOnExecutor puts the task on the thread pool instead of the serial default;
            // the params are the thumbnail, then the full bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (bitmap != null)
                    new FilterBitmapTask(CropActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, croppedBitmap, bitmap);
            } else if (bitmap != null)
                new FilterBitmapTask(CropActivity.this).execute(croppedBitmap, bitmap);
        }
    }

    /**
     * Marks the edit tab active and swaps the filter strip for the adjustment buttons; the filter
     * intensity seek bar is hidden here.
     */
    private void showEditTab() {
        editTabButton.setBackgroundResource(R.color.m_dark_red);
        filterTabButton.setBackgroundResource(R.color.trans_gradiant);
        filterRecycler.setVisibility(View.GONE);
        editPanel.setVisibility(View.VISIBLE);
        seekbarLayout.setVisibility(View.GONE);
    }

    /**
     * Marks the filter tab active, shows the strip and scrolls it to the selected filter; the
     * catch covers an adapter that failed to build in onCreate.
     */
    private void showFilterTab() {
        filterTabButton.setBackgroundResource(R.color.m_dark_red);
        editTabButton.setBackgroundResource(R.color.trans_gradiant);
        filterRecycler.setVisibility(View.VISIBLE);
        editPanel.setVisibility(View.GONE);
        try {
            filterRecycler.scrollToPosition(effectAdapter.getSelectedPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an adaptive banner size whose width in dp is adContainer's pixel width divided by
     * the display density, e.g. 1080 px at density 3 gives 360. The local widthPixels holds the
     * density.
     */
    private com.google.android.gms.ads.AdSize getGoogleAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / widthPixels);

        // Get adaptive ad size and return for setting on the ad view.
        return com.google.android.gms.ads.AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth);
    }

    /**
     * Builds the horizontal ratio strip from the three parallel arrays; taps go to
     * CropRatioListener, which sets the crop view's ratio by index.
     */
    private void setupCropRatioRecycler() {
        this.cropRatioRecycler.setHasFixedSize(true);
        this.cropRatioAdapter = new CropAdapter(this.normalIcons, this.selectedIcons, this.ratioNames, this);
        this.cropRatioRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.cropRatioRecycler.setAdapter(this.cropRatioAdapter);
        this.cropRatioAdapter.setItemClickListener(new CropRatioListener());
    }

    /**
     * Rebuilds the adjustment chain from the current values on every call, so repeated edits never
     * stack. A value at its neutral default adds no filter. brightnessValue drives
     * BrightnessFilter (80 gives 0.3), contrastValue drives ContrastFilter (80 gives 1.3), and
     * exposureValue drives ExposureFilter (80 gives 0.3).
     */
    private void applyFilters() {
        this.filterChain = new FilterChain();
        int i = this.brightnessValue;
        if (i != 50) {
            this.filterChain.addFilter(new BrightnessFilter((((float) i) / 100.0f) - 0.5f));
        }
        i = this.contrastValue;
        if (i != 50) {
            this.filterChain.addFilter(new ContrastFilter((((float) i) / 100.0f) + 0.5f));
        }
        i = this.exposureValue;
        if (i != 50) {
            this.filterChain.addFilter(new ExposureFilter((((float) i) / 100.0f) - 0.5f));
        }
        // Saturation 100 is neutral and maps to 1.0; 150 gives 1.5.
        i = this.saturationValue;
        if (i != 100) {
            this.filterChain.addFilter(new SaturationFilter(((float) i) / 100.0f));
        }
        // Sharpen maps 0..100 to -1.0..1.0 around 50, e.g. 75 gives 0.5.
        i = this.sharpenValue;
        if (i != 50) {
            this.filterChain.addFilter(new SharpenFilter((((float) i) / 50.0f) - 1.0f));
        }
        // Vignette keeps the center at (0.5, 0.5) and a black color, and only the third argument
        // moves: 0.75 - i*0.0075, so 40 gives 0.45 and 100 gives 0.0, with 0.75 fixed as the
        // fourth.
        i = this.vignetteValue;
        if (i != 0) {
            this.filterChain.addFilter(new VignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.75f - ((((float) i) * 75.0f) / 10000.0f), 0.75f));
        }
        // Temperature is i*100 + 2000, so the neutral 30 would be 5000 and 50 gives 7000.
        i = this.temperatureValue;
        if (i != 30) {
            this.filterChain.addFilter(new TemperatureFilter((((float) i) * 100.0f) + 2000.0f, 0.0f));
        }
        // Highlight passes 1 - i/100 as the second argument with 0 as the first, e.g. 40 gives
        // 0.6.
        int i2 = this.highlightValue;
        if (i2 != 0) {
            this.filterChain.addFilter(new HighlightShadowFilter(0.0f, 1.0f - (((float) i2) / 100.0f)));
        }
        // The chain runs on previewBitmap, the on-screen snapshot with the effect, not on
        // baseBitmap. With no adjustments the processor goes back to the photo with the chosen
        // effect, so a later renderBitmap in the done or next handlers yields what is shown.
        if (this.filterPreview == null) {
            this.filterPreview = this.previewBitmap;
        }
        // With adjustments present, the chain renders onto previewBitmap and the result shows in
        // showView.
        if (this.filterChain.size() > 0) {
            this.imageProcessor.reset();
            this.imageProcessor.setSourceBitmap(this.previewBitmap);
            this.imageProcessor.addFilter(this.filterChain);
            this.showView.setImageBitmap(this.imageProcessor.renderBitmap());
            return;
        }
        this.imageProcessor.reset();
        this.imageProcessor.setSourceBitmap(this.baseBitmap);
        this.imageProcessor.addFilter(this.currentFilter);
        this.showView.setImageBitmap(this.previewBitmap);

    }

    @Override
    public void onFilterSelected(int position, FilterItem filter) {
        if (position == 0) {
            this.seekbarLayout.setVisibility(View.GONE);
        } else {
            this.seekbarLayout.setVisibility(View.VISIBLE);
        }
        this.currentFilter = EffectFactory.create(filter.getType(), this);
        this.imageProcessor.reset();
        this.imageProcessor.setSourceBitmap(this.baseBitmap);
        this.imageProcessor.addFilter(this.currentFilter);
        this.bitmapFilterView.setImageBitmap(this.imageProcessor.renderBitmap());
        // Destroying the cache first makes getDrawingCache redraw instead of returning the
        // previous capture.
        this.bitmapCaptureLayout.destroyDrawingCache();
        this.bitmapCaptureLayout.setDrawingCacheEnabled(true);
        this.previewBitmap = this.bitmapCaptureLayout.getDrawingCache();
        // The cache bitmap belongs to the view and is replaced at the next capture, so
        // filterPreview keeps its own mutable copy; its being non-null also sends Next and Done to
        // the processor's render.
        this.filterPreview = this.previewBitmap.copy(Bitmap.Config.ARGB_8888, true);

        applyFilters();
    }

    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences preferences = base.getSharedPreferences("Prefrences", Context.MODE_PRIVATE);
        String language = preferences.getString("language", "en");
        super.attachBaseContext(LocaleHelper.setLocale(base, language));
    }

    @Override
    public void onSelectedFilterClicked(int position) {
        this.seekbarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {

            if (resultCode == RESULT_CANCELED) {
                cropImageView.setVisibility(View.GONE);
                effectLayout.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);


            }
            return;
        }

        if (requestCode == pickImageRequest) {
            if (data != null) {
                Uri uri = data.getData();
                try {
                    // The returned Uri's path is decoded as a plain file path; a null bitmap or an
                    // exception leaves the previous image in place.
                    sourceBitmap = BitmapFactory.decodeFile(uri.getPath());

                    if (sourceBitmap != null) {

                        cropImageView.setImageBitmap(sourceBitmap);
                        baseBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        imageProcessor.setSourceBitmap(baseBitmap);
                        originalView.setImageBitmap(sourceBitmap);
                        cropImageView.setVisibility(View.GONE);
                        effectLayout.setVisibility(View.GONE);
                        footer.setVisibility(View.GONE);
                        editLayout.setVisibility(View.VISIBLE);
                        bitmapFilterView.setImageBitmap(sourceBitmap);
                        showView.setImageBitmap(sourceBitmap);

                        bitmapFilterView.setImageBitmap(sourceBitmap);
                        showView.setImageBitmap(sourceBitmap);
                        hasEditedImage = true;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return;
            }
        } else if (requestCode == 905) {
            try {
                // The camera wrote to tempFile through the same FileProvider authority used when
                // launching it; the image is loaded within the screen size, then scaled with
                // screenWidth as both limits.
                Bitmap temporaryBitmap = MediaUtils.loadBitmap(this, FileProvider.getUriForFile(this, CropActivity.this.getApplicationContext().getPackageName() + ".provider", tempFile), screenWidth, screenHeight);
                Bitmap bitmap = MediaUtils.scaleBitmap(temporaryBitmap, (int) screenWidth, (int) screenWidth);
                if (bitmap != null) {

                    // The EXIF rotation in degrees feeds the matrix, so the stored pixels are
                    // turned by that angle before use.
                    int orientation = MediaUtils.getExifRotation(tempFile.getPath());
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    try {
                        sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    } catch (OutOfMemoryError unused) {
                        sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    // Without rotation createBitmap may hand back the same bitmap, which stays.
                    if (!(bitmap == null || bitmap.isRecycled() || bitmap == sourceBitmap)) {
                        bitmap.recycle();
                    }
                    if (sourceBitmap != null) {

                        cropImageView.setImageBitmap(sourceBitmap);
                        baseBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        imageProcessor.setSourceBitmap(baseBitmap);
                        originalView.setImageBitmap(sourceBitmap);

                        cropImageView.setVisibility(View.GONE);
                        effectLayout.setVisibility(View.GONE);
                        footer.setVisibility(View.GONE);
                        editLayout.setVisibility(View.VISIBLE);
                        bitmapFilterView.setImageBitmap(sourceBitmap);
                        showView.setImageBitmap(sourceBitmap);

                        hasEditedImage = true;


                        return;
                    } else {
                        cropImageView.setVisibility(View.GONE);
                        effectLayout.setVisibility(View.GONE);
                        footer.setVisibility(View.GONE);
                        editLayout.setVisibility(View.VISIBLE);
                        return;

                    }
                }
                cropImageView.setVisibility(View.GONE);
                effectLayout.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
                return;

            } catch (Exception e) {
                // A failure falls through to the shared edit-layout reset at the end of the
                // method.
                e.printStackTrace();

            }

        } else {
            return;
        }

        // Reached when the picker returned no data or the camera branch threw.
        cropImageView.setVisibility(View.GONE);
        effectLayout.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);

        editLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Press-and-hold compare: while a finger is down on heightLayout, both filtered views are
     * hidden, and lifting the finger shows them again. Returning true on ACTION_DOWN is what keeps
     * the later MOVE and UP events coming to this listener.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                bitmapFilterView.setVisibility(View.GONE);
                showView.setVisibility(View.GONE);

            } else if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                return true;
            } else {
                bitmapFilterView.setVisibility(View.VISIBLE);
                showView.setVisibility(View.VISIBLE);
            }
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // An open adjustment panel closes first, as its back stack entry is meant to.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        // With no panel open, the bitmaps are freed and the activity finishes with
        // RESULT_CANCELED; a field still null throws inside the try, and the catch logs it so the
        // cancel still goes out.
        try {
            this.sourceBitmap.recycle();
            this.filterPreview.recycle();
            this.baseBitmap.recycle();
            this.previewBitmap.recycle();
            this.finalBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onClick(View view) {
        int type_edit;
        int process;
        switch (view.getId()) {
            case R.id.imgBrightness:
                type_edit = 2;
                process = this.brightnessValue;
                break;
            case R.id.imgContrast:
                type_edit = 3;
                process = this.contrastValue;
                break;
            case R.id.imgEdit:
                showEditTab();
                return;
            case R.id.imgExposure:
                type_edit = 1;
                process = this.exposureValue;
                break;
            case R.id.imgFilter:
                showFilterTab();
                return;
            case R.id.imgHideSeekbar:
                this.seekbarLayout.setVisibility(View.GONE);
                return;
            case R.id.imgHighlight:
                type_edit = 10;
                process = this.highlightValue;
                break;
            case R.id.imgSaturation:
                type_edit = 4;
                process = this.saturationValue;
                break;
            case R.id.imgSharpen:
                type_edit = 5;
                process = this.sharpenValue;
                break;
            case R.id.imgTemperature:
                type_edit = 9;
                process = this.temperatureValue;
                break;
            case R.id.imgVignette:
                type_edit = 6;
                process = this.vignetteValue;
                break;
            default:
                return;
        }
        showEditFragment(type_edit, process);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        setContentView(R.layout.activity_crop);

        // Screen size in pixels, later the bound for decoding the camera photo.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        cameraHelper = new PermissionHelper(this);
        app.setCurrentContext(this);

        this.backButton = (ImageView) findViewById(R.id.btn_back);
        this.seekBar = (SeekBar) findViewById(R.id.seekBar);
        this.originalView = (ImageView) findViewById(R.id.imgOriginal);
        this.loader = findViewById(R.id.loader);
        RelativeLayout nativeAdLayout = findViewById(R.id.ry_ad_container);
        //AD
        Gson gson = new Gson();
        // The ad config is a JSON list of AdData under "ad_data"; only an entry named
        // Native_Banner_CropActivity with all three ids present sets the placement ids and, when
        // its show text is not empty, adType.
        Type listType = new TypeToken<ArrayList<AdData>>() {
        }.getType();
        String adDataJson = getSharedPreferences("Prefrences", Context.MODE_PRIVATE).getString("ad_data", "");
        // Gson returns null for the empty default, so no stored data leaves the ids empty and
        // adType at 0.
        ArrayList<AdData> multipleAdList = gson.fromJson(adDataJson, listType);
        if (multipleAdList != null) {
            for (AdData adData : multipleAdList) {
                if (adData != null && adData.getPlacementName() != null && adData.getGoogleId() != null && adData.getFacebookId() != null) {
                    if (adData.getPlacementName().equalsIgnoreCase("Native_Banner_CropActivity")) {
                        googlePlacementId = adData.getGoogleId();
                        facebookPlacementId = adData.getFacebookId();
                        String show = adData.getShow();
                        if (!show.equalsIgnoreCase("")) {
                            adType = Integer.parseInt(show);
                        }
                    }
                }
            }
        }

        View mLayout = findViewById(R.id.default_banner_ad_container);
        // A shimmer placeholder runs until the banner reports back either way; the native ad
        // callback stops it too but hides it only on success.
        ShimmerFrameLayout shimmerLayout = (ShimmerFrameLayout) mLayout.findViewById(R.id.shimmer_50);
        shimmerLayout.startShimmer();
        adContainer = findViewById(R.id.ry_adcontainer);
        loadBanner(new AdCallback() {
            @Override
            public void onResult(boolean isLoaded) {
                shimmerLayout.stopShimmer();
                mLayout.setVisibility(View.GONE);
            }
        });
        NativeAdHelper.loadNativeAd(CropActivity.this, adContainer, 100, googlePlacementId, facebookPlacementId, adType, new AdCallback() {
            @Override
            public void onResult(boolean isLoaded) {
                shimmerLayout.stopShimmer();
                if (isLoaded){
                    mLayout.setVisibility(View.GONE);
                }
            }
        });
        //AD end

        this.filterReceiver = new FilterReceiver();
        // Action string the receiver listens for, matched in onResume's registration.
        this.filterIntentFilter = new IntentFilter("broardcast_send_process");
        this.editPanel = findViewById(R.id.layoutEdit);
        this.editFragment = new EditFragment();
        this.fragmentArgs = new Bundle();
        this.showView

                = (ImageView) findViewById(R.id.imgShow);

        this.rotateButton = (RelativeLayout) findViewById(R.id.ry_rotate);
        // Cycles 0, 90, 180, 270 and back to 0, setting the absolute angle on the crop view rather
        // than adding to it.
        rotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rotationDegrees += 90;
                if (rotationDegrees >= 360) {
                    rotationDegrees = 0;
                }
                cropImageView.setRotatedDegrees(rotationDegrees);
            }
        });

        this.doneButton = (ImageView) findViewById(R.id.done);
        this.nextButtonText = findViewById(R.id.next_button_text);
        this.closeButton = (ImageView) findViewById(R.id.btn_close);
        // Leaves crop or filter mode without committing: the toolbar returns to Done and back, and
        // the original view shows sourceBitmap again.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextButtonText.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                footer.setVisibility(View.GONE);
                effectLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
                originalView.setImageBitmap(null);

                originalView.setImageBitmap(sourceBitmap);
                originalView.setVisibility(View.VISIBLE);
                if (container.getVisibility() != View.VISIBLE) {
                    container.setVisibility(View.VISIBLE);
                }

            }
        });

        this.cropButton = findViewById(R.id.crop_button);
        // Enters crop mode: the crop view and ratio footer show, and the toolbar swaps Done and
        // back for Next and close. Next later checks the crop view's visibility to know it is
        // committing a crop.
        this.cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                footer.setVisibility(View.VISIBLE);
                effectLayout.setVisibility(View.GONE);
                cropImageView.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                nextButtonText.setVisibility(View.VISIBLE);

                doneButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);


            }
        });
        this.filterButton = findViewById(R.id.filter_button);
        // Enters filter mode only once an image exists. Thumbnails are rebuilt only when
        // hasEditedImage says the source changed since the last build, and a rebuild also resets
        // every adjustment value.
        this.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sourceBitmap != null) {
                    effectLayout.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.GONE);
                    cropImageView.setVisibility(View.GONE);
                    editLayout.setVisibility(View.VISIBLE);
                    originalView.setImageBitmap(sourceBitmap);
                    nextButtonText.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    bitmapFilterView.setVisibility(View.VISIBLE);
                    showView.setVisibility(View.VISIBLE);
                    if (hasEditedImage) {
                        loadBitmap(sourceBitmap);
                    }
                }
            }
        });
        this.changeImageButton = findViewById(R.id.changeimage_button);
        // Clears the shared selection, logging any failure, and reopens the single-image picker.
        this.changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    app.clearSelection();
                } catch (Exception e) {
                    e.printStackTrace();

                }
                openImagePicker();

            }
        });
        this.cameraButton = findViewById(R.id.camera_button);
        // Without storage permission this tap only requests it. Otherwise the camera writes its
        // output to tempFile, a fixed ".temp.jpg" in external storage, and request code 905 routes
        // the result back.
        this.cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cameraHelper.isStoragePermissionMissing()) {
                    cameraHelper.requestStoragePermission();
                } else {
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    tempFile = new File(Environment.getExternalStorageDirectory(), (new StringBuilder()).append(".temp").append(".jpg").toString());
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(CropActivity.this, CropActivity.this.getApplicationContext().getPackageName() + ".provider", tempFile));
                    startActivityForResult(intentCamera, 905);
                }

            }
        });

        ImageView cropButtonIcon = (ImageView) findViewById(R.id.iv_crop_button);
        ImageView filterButtonIcon = (ImageView) findViewById(R.id.iv_filter_button);
        ImageView changeImageButtonIcon = (ImageView) findViewById(R.id.iv_changeimage_button);
        ImageView cameraButtonIcon = (ImageView) findViewById(R.id.iv_camera_button);

        TextView cropButtonText = (TextView) findViewById(R.id.tv_crop_button);
        TextView filterButtonText = (TextView) findViewById(R.id.tv_filter_button);
        TextView changeImageButtonText = (TextView) findViewById(R.id.tv_changeimage_button);
        TextView cameraButtonText = (TextView) findViewById(R.id.tv_camera_button);

        /*<!------------------------------------------------------ Edit Tool Click ---------------------------------------------------------!>*/

        this.bitmapCaptureLayout = findViewById(R.id.rltGetBitMap);
        this.filterTabButton = (ImageView) findViewById(R.id.imgFilter);
        this.editTabButton = (ImageView) findViewById(R.id.imgEdit);
        this.filterTabButton.setOnClickListener(this);
        this.editTabButton.setOnClickListener(this);
        this.bitmapFilterView = (ImageView) findViewById(R.id.imgBitmapFilter);
        this.exposureButton = (ImageView) findViewById(R.id.imgExposure);
        this.brightnessButton = (ImageView) findViewById(R.id.imgBrightness);
        this.contrastButton = (ImageView) findViewById(R.id.imgContrast);
        this.saturationButton = (ImageView) findViewById(R.id.imgSaturation);
        this.sharpenButton = (ImageView) findViewById(R.id.imgSharpen);
        this.vignetteButton = (ImageView) findViewById(R.id.imgVignette);
        this.temperatureButton = (ImageView) findViewById(R.id.imgTemperature);
        this.highlightButton = (ImageView) findViewById(R.id.imgHighlight);
        this.hideSeekbarButton = (ImageView) findViewById(R.id.imgHideSeekbar);
        this.highlightButton.setOnClickListener(this);
        this.temperatureButton.setOnClickListener(this);
        this.exposureButton.setOnClickListener(this);
        this.brightnessButton.setOnClickListener(this);
        this.contrastButton.setOnClickListener(this);
        this.saturationButton.setOnClickListener(this);
        this.sharpenButton.setOnClickListener(this);
        this.vignetteButton.setOnClickListener(this);
        this.hideSeekbarButton.setOnClickListener(this);

        /*<!------------------------------------------------------ Edit Tool Click ---------------------------------------------------------!>*/

        this.seekbarLayout = findViewById(R.id.layoutSeekbar);
        this.container = (RelativeLayout) findViewById(R.id.containar);

        this.containerParams = (RelativeLayout.LayoutParams) this.container.getLayoutParams();
        this.cropRatioRecycler = (RecyclerView) findViewById(R.id.my_recycler_view);
        setupCropRatioRecycler();
        this.heightLayout = (RelativeLayout) findViewById(R.id.layoutGetHeight);
        // The panels around the photo show and hide, which changes heightLayout's size.
        this.heightLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of width or height reposts the fitter; layout passes that keep the
                // size do nothing.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    heightLayout.post(containerFitter);
                }
            }
        });

        this.imageProcessor = new ImageFilterProcessor(this);
        this.footer = (RelativeLayout) findViewById(R.id.footer);
        this.effectLayout = (RelativeLayout) findViewById(R.id.ry_effect);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_rel);
        this.editLayout = (RelativeLayout) findViewById(R.id.ry_edit);
        this.footer.setVisibility(View.INVISIBLE);
        this.cropImageView = (CropImageView) findViewById(R.id.cropimage);

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);

        this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
        this.heightLayout.setOnTouchListener(this.touchListener);
        // Static hook through which other code reaches this activity; onDestroy clears it only
        // while it still points here.
        EffectHost.host = this;
        this.filterRecycler = (RecyclerView) findViewById(R.id.rcvFilter);
        try {
            this.filterRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            this.effectAdapter = new FilterAdapter(this, this);
            this.filterRecycler.setAdapter(this.effectAdapter);

        } catch (Exception e2) {
            e2.printStackTrace();
        }


        // The filter tab starts highlighted, matching showFilterTab's state.
        this.editTabButton.setBackgroundResource(R.color.trans_gradiant);
        this.filterTabButton.setBackgroundResource(R.color.m_dark_red);
        this.footer.setVisibility(View.VISIBLE);
        // Image source, in priority order: the "value" extra uses app.cropBitmap. Otherwise
        // "openGallery", default true, opens the picker. Otherwise the selected image at position
        // is decoded, and nothing loads if the index is out of range.
        this.position = getIntent().getIntExtra("position", 0);

        String  val= getIntent().getStringExtra("value");
        // The "value" path uses app.cropBitmap itself as source, base and preview, with no copies.
        if (val != null) {
            sourceBitmap = app.cropBitmap;
            cropImageView.setImageBitmap(sourceBitmap);
            baseBitmap = sourceBitmap;
            previewBitmap = sourceBitmap;
            imageProcessor.setSourceBitmap(baseBitmap);

        } else if (getIntent().getBooleanExtra("openGallery", true)) {
            try {
                app.clearSelection();
            } catch (Exception e) {
                e.printStackTrace();

            }
            openImagePicker();

        } else {
            // An out-of-range position loads nothing and leaves sourceBitmap null.
            if (this.position < this.app.getSelectedImages().size()) {
                String filePath = this.app.getSelectedImages().get(this.position).path;
                try {
                    this.sourceBitmap = BitmapFactory.decodeFile(filePath);
                    this.cropImageView.setImageBitmap(this.sourceBitmap);
                    this.baseBitmap = this.sourceBitmap;
                    this.previewBitmap = this.baseBitmap;
                    this.imageProcessor.setSourceBitmap(this.baseBitmap);
                } catch (Exception e8) {
                    e8.printStackTrace();
                }
            }
        }
        // With an image already loaded, thumbnails are built at once; the picker path loads later
        // through onActivityResult and the filter button.
        if (this.sourceBitmap != null) {
            this.originalView.setImageBitmap(this.sourceBitmap);
            this.footer.setVisibility(View.GONE);
            loadBitmap(this.sourceBitmap);
        }
        this.backButton.setOnClickListener(new BackClickListener());
        this.doneButton.setOnClickListener(new CropDoneListener());
        this.nextButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In crop mode the cropped image is committed as the new source and as
                // finalBitmap. Otherwise the filtered result is committed: the processor render if
                // a filter or an adjustment was ever applied, else finalBitmap, or the source
                // while no crop has been committed.
                if (cropImageView.getVisibility() == View.VISIBLE) {
                    // The crop view returns the region inside its frame; a null result leaves crop
                    // mode open with nothing committed.
                    sourceBitmap = cropImageView.getCroppedImage();
                    if (sourceBitmap != null) {
                        originalView.setImageBitmap(sourceBitmap);
                        editLayout.setVisibility(View.VISIBLE);
                        cropImageView.setVisibility(View.GONE);

                        footer.setVisibility(View.GONE);
                        baseBitmap = sourceBitmap;
                        previewBitmap = sourceBitmap;
                        imageProcessor.setSourceBitmap(baseBitmap);
                        // finalBitmap keeps the last committed crop for Done and Next when no
                        // filter has been applied.
                        finalBitmap = sourceBitmap;
                        bitmapFilterView.setImageBitmap(sourceBitmap);
                        showView.setImageBitmap(sourceBitmap);
                        hasEditedImage = true;
                    }
                } else {
                    container.destroyDrawingCache();
                    container.setDrawingCacheEnabled(true);
                    Bitmap myBitmap = null;

                    if (filterPreview != null) {
                        // The processor render holds the filter or the adjustment chain, whichever
                        // applyFilters set last.
                        myBitmap = imageProcessor.renderBitmap();
                    } else if (finalBitmap != null) {
                        myBitmap = finalBitmap;
                    } else {
                        myBitmap = sourceBitmap;
                    }

                    sourceBitmap = myBitmap;
                    originalView.setImageBitmap(sourceBitmap);
                    baseBitmap = sourceBitmap;
                    previewBitmap = sourceBitmap;
                    cropImageView.setImageBitmap(sourceBitmap);
                    // The committed bitmap already holds the filter, so Done must not apply it again.
                    imageProcessor.reset();
                    currentFilter = null;
                    imageProcessor.setSourceBitmap(baseBitmap);
                    effectLayout.setVisibility(View.GONE);
                    bitmapFilterView.setVisibility(View.GONE);
                    showView.setVisibility(View.GONE);
                }

                // Both paths end on the base toolbar with Done and back visible.
                seekbarLayout.setVisibility(View.GONE);
                nextButtonText.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }


        });
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have set the hook; it is cleared only while it still points
        // here.
        if (EffectHost.host == this) {
            EffectHost.host = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onStop.
        registerReceiver(this.filterReceiver, this.filterIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // The catch covers an unregister with no registration in place.
            unregisterReceiver(this.filterReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress sets the filtered view's opacity while dragging, e.g. 60 gives alpha 0.6;
            // the capture waits for release.
            bitmapFilterView.setAlpha(progress / 100f);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // On release the layout is captured again so the adjustments apply on the new blend.
            bitmapCaptureLayout.destroyDrawingCache();
            bitmapCaptureLayout.setDrawingCacheEnabled(true);
            previewBitmap = CropActivity.this.bitmapCaptureLayout.getDrawingCache();
            applyFilters();


        }
    };

    /**
     * Saves the final image and finishes. The bitmap is the processor render once filterPreview is
     * set, else the last committed crop, else the source when it changed since the thumbnails were
     * built. With no saved Uri no result is set, so the caller gets RESULT_CANCELED.
     */
    class CropDoneListener implements View.OnClickListener {
        CropDoneListener() {
        }

        @Override
        public void onClick(View view) {
            container.destroyDrawingCache();
            container.setDrawingCacheEnabled(true);
            Bitmap myBitmap = null;

            if (filterPreview != null) {
                myBitmap = imageProcessor.renderBitmap();
            } else {
                myBitmap = finalBitmap;
            }
            if (hasEditedImage && myBitmap == null) {
                myBitmap = sourceBitmap;
            }
            Uri uri = saveBitmapToUri(myBitmap);
            if (uri != null) {
                setResult(RESULT_OK, new Intent().setData(uri));
            }
            finish();
        }
    }

    /**
     * Builds the filter strip items off the main thread. params[0] is the square thumbnail and
     * params[1] the full bitmap, which is passed through to onPostExecute. The UI stays hidden
     * behind the loader until onPostExecute installs the items.
     */
    class FilterBitmapTask extends AsyncTask<Bitmap, String, Bitmap> {
        private ArrayList<FilterItem> filterItems;

        public FilterBitmapTask(Context context) {
            this.filterItems = new ArrayList<>();
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            FilterType filterType = FilterType.NONE;
            FilterItem filterItem = new FilterItem(params[0], filterType, getString(FilterTypeResources.getNameResId(filterType)));
            this.filterItems.add(filterItem);
            FilterType[] types = FilterTypeResources.filterTypes;
            int len = types.length;
            // The loop starts at 1 because entry 0 was added above as FilterType.NONE with the
            // unfiltered thumbnail; strip position n holds filterTypes[n] for n of 1 and up.
            int i = 1;

            while(i < len) {
                filterType = types[i];
                filterItem = new FilterItem(filterType);
                // A fresh processor per type keeps these renders apart from imageProcessor, which
                // the main thread uses.
                ImageFilterProcessor imageFilterProcessor = new ImageFilterProcessor(CropActivity.this);
                imageFilterProcessor.setSourceBitmap(params[0]);
                ImageFilter imageFilter = EffectFactory.create(filterType, CropActivity.this);
                imageFilterProcessor.addFilter(imageFilter);
                Bitmap bitmap = imageFilterProcessor.renderBitmap();
                imageFilterProcessor.reset();
                filterItem.setBitmap(bitmap);
                filterItem.setName(getString(FilterTypeResources.getNameResId(filterType)));
                this.filterItems.add(filterItem);

                ++i;
            }

            return params[1];
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            previewBitmap = bitmap;
            baseBitmap = bitmap;
            originalView.setImageBitmap(bitmap);
            bitmapFilterView.setImageBitmap(bitmap);
            showView.setImageBitmap(bitmap);
            loader.setVisibility(View.GONE);
            effectAdapter.setFilters(filterItems);
            container.setVisibility(View.VISIBLE);
            seekbarLayout.setVisibility(View.GONE);
            showFilterTab();
            effectAdapter.setSelectedPosition(0);
            hasEditedImage = false;
            System.gc();
        }

        @Override
        protected void onPreExecute() {
            // Old items are dropped, and the container and strip hide while the loader shows, so
            // no stale thumbnails appear during the rebuild.
            super.onPreExecute();
            this.filterItems.clear();
            container.setVisibility(View.INVISIBLE);
            filterRecycler.setVisibility(View.INVISIBLE);
            loader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Position 0 frees the crop frame; 1 to 7 lock it to the width:height pair named in ratioNames
     * at that index, e.g. 3 locks 3:2. Only the position argument is read.
     */
    class CropRatioListener implements ItemSelectListener<ArrayList<String>, Integer, String, Activity> {
        CropRatioListener() {
        }

        @Override
        public void onItemSelected(ArrayList<String> arrayList, Integer position, String str, Activity activity) {
            switch (position.intValue()) {

                case 0:
                    CropActivity.this.cropImageView.setFixedAspectRatio(false);
                    break;
                case 1:
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(1, 1);
                    break;
                case 2:
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(2, 3);
                    break;
                case 3:
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(3, 2);
                    break;
                case 4:
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(3, 4);
                    break;
                case 5:
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(4, 3);
                    break;
                case 6:
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(4, 5);
                    break;
                case 7:
                    cropImageView.setFixedAspectRatio(true);
                    cropImageView.setAspectRatio(5, 4);
                    break;
            }
        }
    }

    /**
     * Routes the toolbar back arrow through onBackPressed, so an open panel closes first.
     */
    class BackClickListener implements View.OnClickListener {
        BackClickListener() {
        }

        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    }

    /**
     * Stores the adjustment value from a broadcast and redraws. type_edit codes: 1 exposure, 2
     * brightness, 3 contrast, 4 saturation, 5 sharpen, 6 vignette, 9 temperature, 10 highlight. A
     * missing code reads as -1 and any unlisted code stores nothing, yet applyFilters still runs;
     * a missing send_process reads as 0.
     */
    class FilterReceiver extends BroadcastReceiver {
        FilterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int type_edit = intent.getIntExtra("type_edit", -1);
            int send_process = intent.getIntExtra("send_process", 0);
            if (type_edit == 9) {
                CropActivity.this.temperatureValue = send_process;
            } else if (type_edit != 10) {
                switch (type_edit) {
                    case 1:
                        CropActivity.this.exposureValue = send_process;
                        break;
                    case 2:
                        CropActivity.this.brightnessValue = send_process;
                        break;
                    case 3:
                        CropActivity.this.contrastValue = send_process;
                        break;
                    case 4:
                        CropActivity.this.saturationValue = send_process;
                        break;
                    case 5:
                        CropActivity.this.sharpenValue = send_process;
                        break;
                    case 6:
                        CropActivity.this.vignetteValue = send_process;
                        break;
                }
            } else {
                CropActivity.this.highlightValue = send_process;
            }
            applyFilters();
        }
    }
}
