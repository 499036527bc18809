package diwali.video.maker.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import diwali.video.maker.MyApplication;
import diwali.video.maker.NativeAdHelper;
import diwali.video.maker.R;
import diwali.video.maker.adapter.FolderAdapter;
import diwali.video.maker.adapter.ImageGridAdapter;
import diwali.video.maker.adapter.ItemClickListener;
import diwali.video.maker.adapter.ImageSelectionAdapter;
import diwali.video.maker.listener.AdCallback;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.util2.MediaUtils;
import diwali.video.maker.model.AdData;
import diwali.video.maker.util.ViewUtils;
import diwali.video.maker.view.EmptyRecyclerView;
import diwali.video.maker.view.LinearLayoutManagerWrapper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ImageSelectionActivity extends AppCompatActivity {
    private FolderAdapter albumAdapter;
    private ImageGridAdapter imageGridAdapter;
    private MyApplication app;
    private RecyclerView albumList;
    private RecyclerView imageAlbumList;
    /**
     * Horizontal strip of the picked images; setupAdapters gives it the list_empty view, which it
     * shows while its adapter has no items.
     */
    private EmptyRecyclerView selectedImagesList;
    // True while the album list is collapsed.
    private boolean albumListCollapsed = true;
    private ImageSelectionAdapter selectedImageAdapter;
    private TextView totalImageText;
    private TextView messageText;
    private TextView albumNameText;
    View albumButton;
    View nextButton;
    /**
     * Set from the "extra_from_preview" extra; when true, finishing sends RESULT_OK instead of
     * opening the preview, back keeps the shared selection, and the clear menu item is removed.
     */
    public boolean fromPreview = false;
    /**
     * Set from the "extra_from_status" extra; it only changes where the done/next buttons and a
     * closed interstitial lead.
     */
    public boolean fromStatus = false;

    /**
     * Attached to the selected-images strip adapter; after a click there it refreshes the count
     * text and the whole grid, whose cells depend on the shared selection list.
     */
    class SelectionCountListener implements ItemClickListener<Object> {
        @Override
        public void onItemClick(View view, Object item, int position) {
            // The format string gets the shared selection size and maxLimit, for example 3 and 50.
            ImageSelectionActivity.this.totalImageText.setText(String.format(ImageSelectionActivity.this.getResources().getString(R.string.pc_text_images_extends), ImageSelectionActivity.this.app.getSelectedImages().size(), ImageSelectionActivity.this.maxLimit));
            ImageSelectionActivity.this.imageGridAdapter.notifyDataSetChanged();
            // Only shows the hint here; hiding it again happens when the grid listener adds an
            // image.
            if (ImageSelectionActivity.this.app.getSelectedImages().size() == 0) {
                ImageSelectionActivity.this.messageText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Attached to the image grid; it either grows the shared multi-selection or, in single-pick
     * mode, ends the activity with the tapped image.
     */
    class GalleryItemClickListener implements ItemClickListener<Object> {
        @Override
        public void onItemClick(View view, Object item, int position) {
            GalleryItem galleryItem = (GalleryItem) item;
            if (galleryItem != null) {
                // Only multi-select mode adds to the shared selection; with maxLimit 1 control
                // falls through to the single-pick result below.
                if (ImageSelectionActivity.this.maxLimit != 1) {
                    // Strict comparison: with maxLimit 50 and 49 already selected the 50th image
                    // is still added, while at 50 the limit toast is shown instead.
                    if (ImageSelectionActivity.this.maxLimit > ImageSelectionActivity.this.app.getSelectedImages().size()) {
                        ImageSelectionActivity.this.app.addSelectedImage(galleryItem);
                        // The size is computed after the item joins the shared list, so the stored
                        // object is the one that gets its sizeMb.
                        ImageSelectionActivity.this.updateFileSize(galleryItem);
                        // Only the tapped cell is redrawn, unlike the strip, which is fully
                        // refreshed because an item was appended to it.
                        ImageSelectionActivity.this.imageGridAdapter.notifyItemChanged(position);
                        ImageSelectionActivity.this.totalImageText.setText(String.format(ImageSelectionActivity.this.getResources().getString(R.string.pc_text_images_extends), ImageSelectionActivity.this.app.getSelectedImages().size(), ImageSelectionActivity.this.maxLimit));
                        ImageSelectionActivity.this.selectedImageAdapter.notifyDataSetChanged();
                        ImageSelectionActivity.this.messageText.setVisibility(View.GONE);
                        // After an add the size is at least one, so the strip scrolls to the last
                        // index; with 3 images it scrolls to index 2.
                        if (ImageSelectionActivity.this.app.getSelectedImages().size() > 0) {
                            ImageSelectionActivity.this.selectedImagesList.smoothScrollToPosition(ImageSelectionActivity.this.app.getSelectedImages().size() - 1);
                            return;
                        }
                        return;
                    }
                    Toast.makeText(ImageSelectionActivity.this.app, R.string.maximum_selection_limit_msg, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Single-pick result: the item's path is parsed into a Uri and returned as the result
            // intent's data before the activity closes.
            ImageSelectionActivity.this.setResult(RESULT_OK, new Intent().setData(Uri.parse(galleryItem.path)));
            ImageSelectionActivity.this.finish();
        }
    }

    /**
     * Attached to the album list; it reads the folder id from the shared app state after the
     * click, treating "0" as the all-photos entry.
     */
    class AlbumClickListener implements ItemClickListener<Object> {
        @Override
        public void onItemClick(View view, Object item, int position) {
            ImageSelectionActivity.this.imageGridAdapter.notifyDataSetChanged();
            if (ImageSelectionActivity.this.app.getSelectedFolderId().equalsIgnoreCase("0")) {
                ImageSelectionActivity.this.albumNameText.setText(ImageSelectionActivity.this.getResources().getString(R.string.all_photos));
            } else {
                // Any other folder takes its label from the first image returned for that folder
                // id, so the folder's image list must not be empty.
                ImageSelectionActivity.this.albumNameText.setText(ImageSelectionActivity.this.app.getImagesByFolder(ImageSelectionActivity.this.app.getSelectedFolderId()).get(0).folderName);
            }
            // The album list collapses after a choice and the grid is made visible for the newly
            // chosen folder.
            ImageSelectionActivity.this.hideAlbumList();
            ImageSelectionActivity.this.imageAlbumList.setVisibility(View.VISIBLE);
        }
    }

    ImageView backButton;
    ImageView doneButton;
    /**
     * Defaults to 50 and is replaced by the "maxlimit" extra when present; a value of 1 switches
     * the screen to single-pick mode.
     */
    int maxLimit = 50;
    /**
     * Non-cancelable dialog shown during the one-second wait before an interstitial is displayed.
     */
    Dialog loaderDialog;

    /**
     * Set in onPause so that onResume refreshes the lists only after a real pause, not on the
     * first resume after onCreate.
     */
    boolean isPaused = false;

    /**
     * Resets the shared video-building state before opening the preview: music is cleared, the
     * image, frame and overlay lists are emptied and trimmed to release their capacity, frame 0
     * and a 2.0f image duration are set, and edit mode is turned off; the shared selected-image
     * list is left as it is.
     */
    private void openPreview() {
        MyApplication.getInstance().setMusicData(null);
        MyApplication.getInstance().videoImages.clear();
        MyApplication.getInstance().videoImages.trimToSize();
        MyApplication.getInstance().frameImageList.clear();
        MyApplication.getInstance().frameImageList.trimToSize();
        MyApplication.getInstance().getFrameList().clear();
        MyApplication.getInstance().getFrameList().trimToSize();
        MyApplication.getInstance().getOverlayImages().clear();
        MyApplication.getInstance().getOverlayImages().trimToSize();
        MyApplication.getInstance().setSelectedFrame(0);
        MyApplication.getInstance().setImageDuration(2.0f);
        MyApplication.getInstance().setEditMode(false);
        startActivity(new Intent(this, DVM_PreviewActivity.class));
    }

    /**
     * The Facebook ads SDK interstitial is created once and reused by later loads. On a load error
     * with useFallback set, the Google interstitial is tried with useFallback false, so the two
     * networks hand over at most once; dismissal goes to onInterstitialClosed.
     */
    private void loadFacebookInterstitial(String facebookId, String googleId, boolean useFallback) {
        try {
            if (this.fbInterstitial == null) {
                this.fbInterstitial = new InterstitialAd(this, facebookId);
            }
            this.fbInterstitial.loadAd(this.fbInterstitial.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e("ImageSelectionActivity", "onError: fb_inter_ad" + adError.getErrorMessage());
                    if (useFallback) {
                        ImageSelectionActivity.this.loadGoogleInterstitial(googleId, facebookId, false);
                    }
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    ImageSelectionActivity.this.onInterstitialClosed();
                }
            }).build());
            this.fbInterstitial.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Google Mobile Ads interstitial is created once, and its ad unit id is set only at that
     * time. A failed load with useFallback set tries the Facebook interstitial with useFallback
     * false, and closing the ad goes to onInterstitialClosed.
     */
    private void loadGoogleInterstitial(String googleId, String facebookId, boolean useFallback) {
        try {
            if (this.googleInterstitial == null) {
                this.googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
                this.googleInterstitial.setAdUnitId(googleId);
            }
            this.googleInterstitial.loadAd(new AdRequest.Builder().build());
            this.googleInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    ImageSelectionActivity.this.onInterstitialClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e("ImageSelectionActivity", "onAdFailedToLoad: " + i);
                    if (useFallback) {
                        ImageSelectionActivity.this.loadFacebookInterstitial(facebookId, googleId, false);
                        return;
                    }
                    System.out.println("error load++" + i);
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdLoaded() {
                    System.out.println("loaded");
                }

                @Override
                public void onAdOpened() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same outcome as pressing done or next with no ad loaded: finish with RESULT_OK for preview
     * or status callers, otherwise open the preview.
     */
    private void onInterstitialClosed() {
        if (this.fromPreview || this.fromStatus) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        openPreview();
    }

    /**
     * Binds the views and the back/done click handlers; it must run before setupAdapters, which
     * uses the RecyclerViews and the count text found here.
     */
    private void init() {
        this.totalImageText = (TextView) findViewById(R.id.txtTotalImage);
        this.messageText = (TextView) findViewById(R.id.tv_msg);
        this.nextButton = findViewById(R.id.gallery_next);
        this.albumButton = findViewById(R.id.album_button);
        this.albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The album button toggles the list using the collapsed flag kept by showAlbumList
                // and hideAlbumList.
                if (ImageSelectionActivity.this.isAlbumListCollapsed()) {
                    ImageSelectionActivity.this.showAlbumList();
                } else {
                    ImageSelectionActivity.this.hideAlbumList();
                }
            }
        });
        this.albumNameText = (TextView) findViewById(R.id.album_name);
        this.albumList = (RecyclerView) findViewById(R.id.rvAlbum);
        this.imageAlbumList = (RecyclerView) findViewById(R.id.rvImageAlbum);
        this.selectedImagesList = (EmptyRecyclerView) findViewById(R.id.rvSelectedImagesList);
        this.backButton = (ImageView) findViewById(R.id.imageBack);
        this.doneButton = (ImageView) findViewById(R.id.imageDone);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageSelectionActivity.this.onBackPressed();
            }
        });
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least three images are required: with 2 selected the size check is true and
                // only the toast appears.
                if (ImageSelectionActivity.this.app.getSelectedImages().size() <= 2) {
                    Toast.makeText(ImageSelectionActivity.this, R.string.minimum_selection_limit_msg, Toast.LENGTH_LONG).show();
                } else if (ImageSelectionActivity.this.googleInterstitial == null || !ImageSelectionActivity.this.googleInterstitial.isLoaded()) {
                    if (ImageSelectionActivity.this.fbInterstitial == null || !ImageSelectionActivity.this.fbInterstitial.isAdLoaded()) {
                        if (ImageSelectionActivity.this.fromPreview || ImageSelectionActivity.this.fromStatus) {
                            ImageSelectionActivity.this.setResult(RESULT_OK);
                            ImageSelectionActivity.this.finish();
                            return;
                        }
                        ImageSelectionActivity.this.openPreview();
                        return;
                    }
                    // The loader dialog covers a one-second delay before the ad is shown; the
                    // delayed runnable checks isFinishing again because the activity may close
                    // during the wait.
                    if (!ImageSelectionActivity.this.isFinishing()) {
                        ImageSelectionActivity.this.loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ImageSelectionActivity.this.isFinishing()) {
                                ImageSelectionActivity.this.loaderDialog.dismiss();
                                ImageSelectionActivity.this.fbInterstitial.show();
                            }
                        }
                    }, 1000);
                } else {
                    if (!ImageSelectionActivity.this.isFinishing()) {
                        ImageSelectionActivity.this.loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ImageSelectionActivity.this.isFinishing()) {
                                ImageSelectionActivity.this.loaderDialog.dismiss();
                                ImageSelectionActivity.this.googleInterstitial.show();
                            }
                        }
                    }, 1000);
                }
            }
        });
        findViewById(R.id.default_home_screen_panel);
        RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.toolbar);
    }

    /**
     * Resolves the item's Uri to a file path through MediaUtils.getRealPath and stores the length
     * in whole megabytes using integer division by 1048576, so 2,500,000 bytes gives 2 and
     * anything under one megabyte gives 0; any failure is printed and sizeMb keeps its earlier
     * value.
     */
    private void updateFileSize(GalleryItem galleryItem) {
        try {
            galleryItem.sizeMb = new File(MediaUtils.getRealPath(Uri.parse(galleryItem.path), this)).length() / 1048576L;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setupAdapters, because the three adapters it wires are created there.
     */
    private void defineListeners() {
        this.albumAdapter.setListener(new AlbumClickListener());
        this.imageGridAdapter.setListener(new GalleryItemClickListener());
        this.selectedImageAdapter.setListener(new SelectionCountListener());
        // The next button uses the same minimum-count check and ad order as the done button set up
        // in init.
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ImageSelectionActivity.this.app.getSelectedImages().size() <= 2) {
                    Toast.makeText(ImageSelectionActivity.this, R.string.minimum_selection_limit_msg, Toast.LENGTH_LONG).show();
                } else if (ImageSelectionActivity.this.googleInterstitial == null || !ImageSelectionActivity.this.googleInterstitial.isLoaded()) {
                    if (ImageSelectionActivity.this.fbInterstitial == null || !ImageSelectionActivity.this.fbInterstitial.isAdLoaded()) {
                        if (ImageSelectionActivity.this.fromPreview || ImageSelectionActivity.this.fromStatus) {
                            ImageSelectionActivity.this.setResult(RESULT_OK);
                            ImageSelectionActivity.this.finish();
                            return;
                        }
                        ImageSelectionActivity.this.openPreview();
                        return;
                    }
                    if (!ImageSelectionActivity.this.isFinishing()) {
                        ImageSelectionActivity.this.loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ImageSelectionActivity.this.isFinishing()) {
                                ImageSelectionActivity.this.loaderDialog.dismiss();
                                ImageSelectionActivity.this.fbInterstitial.show();
                            }
                        }
                    }, 1000);
                } else {
                    if (!ImageSelectionActivity.this.isFinishing()) {
                        ImageSelectionActivity.this.loaderDialog.show();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ImageSelectionActivity.this.isFinishing()) {
                                ImageSelectionActivity.this.loaderDialog.dismiss();
                                ImageSelectionActivity.this.googleInterstitial.show();
                            }
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Removes by index from the end so the remaining indexes stay valid while the shared list
     * shrinks.
     */
    private void clearSelection() {
        for (int i = this.app.getSelectedImages().size() - 1; i >= 0; i--) {
            this.app.removeSelectedImage(i);
        }
        this.totalImageText.setText(String.format(getResources().getString(R.string.pc_text_images_extends), "0", this.maxLimit));
        this.selectedImageAdapter.notifyDataSetChanged();
        this.messageText.setVisibility(View.VISIBLE);
        this.imageGridAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the three adapters and layouts: a vertical album list, a 4-column image grid and a
     * horizontal selection strip.
     */
    private void setupAdapters() {
        this.albumAdapter = new FolderAdapter(this);
        this.imageGridAdapter = new ImageGridAdapter(this);
        this.selectedImageAdapter = new ImageSelectionAdapter(this);
        this.albumList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        this.albumList.setItemAnimator(new DefaultItemAnimator());
        this.albumList.setAdapter(this.albumAdapter);
        this.imageAlbumList.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        this.imageAlbumList.setItemAnimator(new DefaultItemAnimator());
        this.imageAlbumList.setAdapter(this.imageGridAdapter);
        this.selectedImagesList.setLayoutManager(new LinearLayoutManagerWrapper(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        this.selectedImagesList.setAdapter(this.selectedImageAdapter);
        this.selectedImagesList.setEmptyView(findViewById(R.id.list_empty));
        // The first count reflects any selection already present in the shared app state rather
        // than always starting from zero.
        this.totalImageText.setText(String.format(getResources().getString(R.string.pc_text_images_extends), this.app.getSelectedImages().size(), this.maxLimit));
    }

    /**
     * Slides the album list up by its height plus 3 pixels so it sits fully above its start, for
     * example y = -603 for a 600-pixel list, and turns the toggle arrow back to 0 degrees; the
     * list stays visible and is only moved.
     */
    public void hideAlbumList() {
        this.albumListCollapsed = true;
        this.albumList.animate().y((float) (-(this.albumList.getHeight() + 3))).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
        findViewById(R.id.album_toggle).animate().rotation(0.0f).setDuration(200).start();
    }

    public boolean isAlbumListCollapsed() {
        return this.albumListCollapsed;
    }

    /**
     * Makes the list visible if it was GONE, slides it back to y = 0 and turns the toggle arrow to
     * 180 degrees over the same 200 ms as hiding.
     */
    public void showAlbumList() {
        this.albumListCollapsed = false;
        if (this.albumList.getVisibility() == View.GONE) {
            this.albumList.setVisibility(View.VISIBLE);
        }
        this.albumList.animate().y(-0.0f).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
        findViewById(R.id.album_toggle).animate().rotation(180.0f).setDuration(200).start();
    }

    /**
     * An open album list is always collapsed first without leaving. In single-pick mode a
     * collapsed list cancels with an empty intent; in multi-select mode a preview caller gets
     * RESULT_CANCELED with the shared selection kept, while any other caller clears the shared
     * images, selection and video data before finishing.
     */
    @Override
    public void onBackPressed() {
        if (this.maxLimit == 1) {
            if (isAlbumListCollapsed()) {
                setResult(RESULT_CANCELED, new Intent());
            } else {
                hideAlbumList();
                return;
            }
        } else if (isAlbumListCollapsed()) {
            if (this.fromPreview) {
                setResult(RESULT_CANCELED);
            } else {
                this.app.videoImages.clear();
                this.app.videoImages.trimToSize();
                this.app.clearImageSelection();
                this.app.clearVideoData();
                try {
                    // A failure here is printed so that finish still runs.
                    MediaUtils.deleteExtraFilesAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            hideAlbumList();
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        Type type;
        super.onCreate(bundle);
        // FLAG_FULLSCREEN hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        setContentView(R.layout.image_select_activity);
        this.app = MyApplication.getInstance();
        if (getIntent().hasExtra("extra_from_preview")) {
            // Any presence of the extra first sets the flag to true; the read below then replaces
            // it with the extra's boolean value, so an extra of false ends as false.
            this.fromPreview = getIntent().hasExtra("extra_from_preview");
        }
        if (getIntent().hasExtra("extra_from_preview")) {
            this.fromPreview = getIntent().getBooleanExtra("extra_from_preview", false);
        }
        if (getIntent().hasExtra("extra_from_status")) {
            this.fromStatus = getIntent().getBooleanExtra("extra_from_status", false);
        }
        findViewById(R.id.ry_bottom);
        View photoListContainer = findViewById(R.id.ly_photolistcontainer);
        // Without this extra maxLimit stays at 50; the default of 1 is only used when the key is
        // present.
        if (getIntent().hasExtra("maxlimit")) {
            this.maxLimit = getIntent().getIntExtra("maxlimit", 1);
        }
        // Single-pick mode hides the selected-images container, since picks return immediately and
        // are never collected.
        if (this.maxLimit == 1) {
            photoListContainer.setVisibility(View.GONE);
        }
        View adContainer = findViewById(R.id.default_ad_container);
        final ShimmerFrameLayout shimmerFrameLayout = (ShimmerFrameLayout) adContainer.findViewById(R.id.shimmer_100);
        shimmerFrameLayout.startShimmer();
        Gson gson = new Gson();
        type = new TypeToken<ArrayList<AdData>>() {
        }.getType();
        String adDataJson = getSharedPreferences("Prefrences", Context.MODE_PRIVATE).getString("ad_data", "");
        ArrayList<AdData> arrayList = gson.fromJson(adDataJson, type);
        // The null check covers the case where no list could be produced from the stored
        // preference.
        if (arrayList != null) {
            for (AdData adData : arrayList) {
                // This loop has no break, so when several entries match the native placement name
                // the last one supplies the ids.
                if (adData != null && adData.getPlacementName() != null && adData.getGoogleId() != null && adData.getFacebookId() != null && adData.getPlacementName().equalsIgnoreCase("Native_Banner_ImageSelectActivity")) {
                    this.nativeGoogleId = adData.getGoogleId();
                    this.nativeFbId = adData.getFacebookId();
                    if (!adData.getShow().equalsIgnoreCase("")) {
                        // The show value is parsed as an integer mode for NativeAdHelper; a
                        // non-numeric value would throw NumberFormatException out of onCreate.
                        this.nativeAdMode = Integer.parseInt(adData.getShow());
                    }
                }
            }
        }
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ly_ad);
        // Posted so it runs after onCreate returns; the callback stops and hides the shimmer
        // placeholder whether or not the native ad loaded.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                NativeAdHelper.loadNativeAd(ImageSelectionActivity.this, linearLayout, 100, ImageSelectionActivity.this.nativeGoogleId, ImageSelectionActivity.this.nativeFbId, ImageSelectionActivity.this.nativeAdMode, new AdCallback() {
                    @Override
                    public void onResult(boolean loaded) {
                        shimmerFrameLayout.stopShimmer();
                        adContainer.setVisibility(View.GONE);
                    }
                });
            }
        });
        // The dialog is built before init because the done and next handlers show it.
        this.loaderDialog = new Dialog(this, R.style.MyDialogActivity);
        this.loaderDialog.setContentView(R.layout.ad_loader_dialog);
        this.loaderDialog.setCancelable(false);
        // Ads start loading before the views are bound so they have as long as possible to be
        // ready when done or next is pressed.
        loadInterstitialAd();
        init();
        setupAdapters();
        defineListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_selection, menu);
        // In from-preview mode the clear action is taken out of the menu.
        if (this.fromPreview) {
            menu.removeItem(R.id.menu_clear);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Nullable
    @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attributeSet) {
        return super.onCreateView(view, name, context, attributeSet);
    }

    @Nullable
    @Override
    public View onCreateView(String name, Context context, AttributeSet attributeSet) {
        return super.onCreateView(name, context, attributeSet);
    }

    @Override
    protected void onDestroy() {
        // Clearing Glide's caches runs on each destroy; the disk cache is cleared on a background
        // thread and the memory cache in onPostExecute on the main thread, as Glide requires for
        // each.
        super.onDestroy();
        new ClearGlideCacheTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_clear:
                clearSelection();
                break;
            case R.id.menu_done:
                // Unlike the done and next buttons, this menu action shows no interstitial and
                // does not check fromStatus.
                if (this.app.getSelectedImages().size() <= 2) {
                    Toast.makeText(this, R.string.minimum_selection_limit_msg, Toast.LENGTH_LONG).show();
                    break;
                } else if (this.fromPreview) {
                    setResult(RESULT_OK);
                    finish();
                    // Returning false here skips the superclass handling after the activity has
                    // already been told to finish.
                    return false;
                } else {
                    openPreview();
                    break;
                }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isPaused = true;
    }

    @Override
    protected void onResume() {
        // After a pause the selection may have changed on another screen, so the count text and
        // both lists are refreshed from the shared state.
        super.onResume();
        if (this.isPaused) {
            System.out.println("pause resume");
            this.isPaused = false;
            this.totalImageText.setText(String.format(getResources().getString(R.string.pc_text_images_extends), this.app.getSelectedImages().size(), this.maxLimit));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageSelectionActivity.this.imageGridAdapter.notifyDataSetChanged();
                    ImageSelectionActivity.this.selectedImageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with the locale saved under "language" in the "Prefrences"
        // preferences, defaulting to "en", so this screen's resources load in that language.
        super.attachBaseContext(LocaleHelper.setLocale(context, context.getSharedPreferences("Prefrences", Context.MODE_PRIVATE).getString("language", "en")));
    }

    private InterstitialAd fbInterstitial;

    private com.google.android.gms.ads.InterstitialAd googleInterstitial;
    /**
     * Native ad ids and mode read in onCreate from the "Native_Banner_ImageSelectActivity"
     * placement; they stay empty and 0 when no entry matches.
     */
    String nativeFbId = "";
    String nativeGoogleId = "";
    int nativeAdMode = 0;

    /**
     * Clears Glide's disk cache off the main thread, then its memory cache back on the main thread
     * once that work ends.
     */
    class ClearGlideCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Glide.get(ImageSelectionActivity.this).clearDiskCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Glide.get(ImageSelectionActivity.this).clearMemory();
        }
    }

    /**
     * Reads the "Interstitial_ImageSelectionActivity" placement from the same preference list as
     * onCreate; showMode stays 0 when no entry matches or its show value is empty, and then no
     * interstitial is loaded.
     */
    void loadInterstitialAd() {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<AdData>>() {
        }.getType();
        String adDataJson = getSharedPreferences("Prefrences", Context.MODE_PRIVATE).getString("ad_data", "");
        ArrayList<AdData> adDataList = gson.fromJson(adDataJson, type);
        String googleId = "";
        String facebookId = "";
        int showMode = 0;
        if (adDataList != null) {
            // The first matching placement decides which ad network is used.
            for (AdData adData : adDataList) {
                if (adData != null && adData.getPlacementName() != null && adData.getGoogleId() != null && adData.getFacebookId() != null && adData.getPlacementName().equalsIgnoreCase("Interstitial_ImageSelectionActivity")) {
                    googleId = adData.getGoogleId();
                    facebookId = adData.getFacebookId();
                    if (!adData.getShow().equalsIgnoreCase("")) {
                        showMode = Integer.parseInt(adData.getShow());
                    }
                    break;
                }
            }
        }
        Log.e("ImageSelectionActivity", "LoadInterAD: googleID " + googleId);
        Log.e("ImageSelectionActivity", "LoadInterAD: fbID " + facebookId);
        // Mode 1 loads only Google, 2 only Facebook, 3 Google with a Facebook fallback, and 4
        // Facebook with a Google fallback; any other value loads nothing.
        switch (showMode) {
            case 1:
                loadGoogleInterstitial(googleId, facebookId, false);
                return;
            case 2:
                loadFacebookInterstitial(facebookId, googleId, false);
                return;
            case 3:
                loadGoogleInterstitial(googleId, facebookId, true);
                return;
            case 4:
                loadFacebookInterstitial(facebookId, googleId, true);
                return;
            default:
                return;
        }
    }
}
