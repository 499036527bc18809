/*
 * Lists the app's saved videos in a single column and opens a player screen when one is tapped. It
 * queries the MediaStore for videos whose path contains the app's directory. onCreate must call
 * findViews, initToolbar and initRecyclerView in that order, because initToolbar fills listing
 * through initVideoList and initRecyclerView then hands that same list to the adapter. initToolbar
 * also reads ad placement settings stored as JSON in shared preferences and posts a native ad
 * load; its callback removes the shimmer placeholder. Back navigation goes to the launcher when
 * the intent flag asks for it, and destroying the activity clears Glide's caches.
 */
package diwali.video.maker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import diwali.video.maker.MyApplication;
import diwali.video.maker.NativeAdHelper;
import diwali.video.maker.R;
import diwali.video.maker.adapter.VideoAlbumAdapter;
import diwali.video.maker.listener.AdCallback;
import diwali.video.maker.data.VideoItem;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.util2.MediaUtils;
import diwali.video.maker.model.AdData;
import diwali.video.maker.util.ViewUtils;
import diwali.video.maker.view.EmptyRecyclerView;
import diwali.video.maker.view.SpacingItemDecoration;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DVM_VideoAlbumActivity extends AppCompatActivity {

    /**
     * Only duration, _data, title and datetaken are read from the cursor; the other columns are
     * fetched but unused here.
     */
    private static final String[] PROJECTION = {"_data", "_id", "bucket_display_name", "duration", "title", "datetaken", "_display_name"};

    private Toolbar mToolbar;
    private EmptyRecyclerView mRecyclerView;

    private VideoAlbumAdapter videoAlbumAdapter;
    /**
     * The false default is overwritten in onCreate with an intent extra that defaults to true, so
     * an intent without EXTRA_FROM_VIDEO makes back navigation open the launcher.
     */
    private boolean notification_flag = false;
    /**
     * initVideoList replaces this reference, so it must run before initRecyclerView gives the list
     * to the adapter, or the adapter would show the old empty list.
     */
    private ArrayList<VideoItem> listing = new ArrayList();

    /**
     * Filled from the placement's numeric show value and passed to the ad loader; it stays 0 when
     * no valid value is found.
     */
    int adShowCount = 0;
    String facebookAdId = "";
    String google_ad_key = "";

    public DVM_VideoAlbumActivity() {
        MyApplication.initialize();
    }

    private void findViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mRecyclerView = (EmptyRecyclerView) findViewById(R.id.rvVideoAlbum);
    }

    private void initVideoList() {
        listing = new ArrayList<VideoItem>();

        // The selection wraps the app directory path in % wildcards, so it matches any video whose
        // path merely contains that directory, including subfolders.
        Cursor query = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, "_data like ?", new String[]{"%" + MediaUtils.appDir.getAbsolutePath() + "%"}, "datetaken DESC");
        if (query != null) {
            if (query.moveToFirst()) {
                int durationIndex = query.getColumnIndex("duration");
                int dataIndex = query.getColumnIndex("_data");
                int titleIndex = query.getColumnIndex("title");
                int dateTakenIndex = query.getColumnIndex("datetaken");
                do {
                    VideoItem video = new VideoItem();
                    video.duration = query.getLong(durationIndex);
                    video.path = query.getString(dataIndex);
                    video.title = query.getString(titleIndex);
                    video.dateTaken = query.getLong(dateTakenIndex);
                    // MediaStore rows can outlive their files, so rows without a file on disk are
                    // dropped; this also means every listed file has a real lastModified time for
                    // the sort below.
                    if (new File(video.path).exists()) {
                        listing.add(video);
                    }
                } while (query.moveToNext());
            }
            try {
                query.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Newest files first
            Collections.sort(listing, new Comparator<VideoItem>() {
                public int compare(VideoItem lhs, VideoItem rhs) {
                    File lhsFile = new File(lhs.path);
                    File rhsFile = new File(rhs.path);
                    // A newer lhs gives a positive difference and sorts first. For example, lhs
                    // modified at 2000 and rhs at 1000 give 1000, so compare returns -1. This
                    // order replaces the datetaken order from the query.
                    long modifiedDiff = lhsFile.lastModified() - rhsFile.lastModified();
                    if (modifiedDiff > 0) {
                        return -1;
                    } else if (modifiedDiff == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    private void initToolbar() {
        View adContainer = findViewById(R.id.default_banner_ad_container);
        ShimmerFrameLayout shimmerFrameLayout = adContainer.findViewById(R.id.shimmer_100);
        shimmerFrameLayout.startShimmer();

        initVideoList();
        setSupportActionBar(this.mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.my_videos));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Gson gson = new Gson();
        // The anonymous subclass keeps the generic element type, so Gson builds AdData objects
        // instead of untyped maps.
        Type type = new TypeToken<ArrayList<AdData>>() {
        }.getType();

        SharedPreferences pre_ad = getSharedPreferences("Prefrences", MODE_PRIVATE);
        String ad_data = pre_ad.getString("ad_data", "");
        // Gson returns null for the empty default string, which the null check below covers.
        ArrayList<AdData> ad_dataStore = gson.fromJson(ad_data, type);
        if (ad_dataStore != null) {
            for (AdData data : ad_dataStore) {
                if (data != null && data.getPlacementName() != null && data.getGoogleId() != null && data.getFacebookId() != null) {
                    // If several entries share this placement name, the last one in the list sets
                    // the keys.
                    if (data.getPlacementName().equalsIgnoreCase("Native_Banner_VideoAlbumActivity")) {
                        google_ad_key = data.getGoogleId();
                        facebookAdId = data.getFacebookId();

                        // A show value that is empty, null or not a number keeps the current mode.
                        if (data.getShow() != null && data.getShow().matches("\\d+")) {
                            // For example, "3" sets 3, while "-1" or "2a" fail the digits-only
                            // match and leave the earlier value.
                            adShowCount = Integer.parseInt(data.getShow());
                        }
                    }
                }
            }
        }

        LinearLayout linear_ad1 = (LinearLayout) findViewById(R.id.linear_ad1);
        // Posting to a main-thread Handler defers the ad load until after onCreate has finished
        // laying out the screen.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                NativeAdHelper.loadNativeAd(DVM_VideoAlbumActivity.this, linear_ad1, 100, google_ad_key, facebookAdId,adShowCount, new AdCallback() {
                    @Override
                    public void onResult(boolean isshow) {
                        // The result flag is ignored: the placeholder is stopped and hidden
                        // whether or not an ad was shown.
                        shimmerFrameLayout.stopShimmer();
                        adContainer.setVisibility(View.GONE);
                    }
                });
            }
        });

    }

    private void initRecyclerView() {
        // A grid with a span count of 1 lays the videos out as a single column.
        this.mRecyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));
        this.mRecyclerView.setEmptyView(findViewById(R.id.list_empty));
        this.mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        this.mRecyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.spacing)));
        this.videoAlbumAdapter = new VideoAlbumAdapter(this, this.listing);
        this.videoAlbumAdapter.setOnVideoClickListener(new VideoAlbumAdapter.OnVideoClickListener() {
            public void onItemClick(View view, int position) {
                // Guards against a click position beyond the current list size, so get() cannot
                // throw.
                if (position < DVM_VideoAlbumActivity.this.listing.size()) {
                    Intent intent = new Intent(DVM_VideoAlbumActivity.this, DVM_VideoPlayActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The file path goes under the standard text extra key, and EXTRA_FROM_VIDEO
                    // is false for the player.
                    intent.putExtra("android.intent.extra.TEXT", DVM_VideoAlbumActivity.this.listing.get(position).path);
                    intent.putExtra("EXTRA_FROM_VIDEO", false);
                    DVM_VideoAlbumActivity.this.startActivity(intent);
                }
            }
        });
        this.mRecyclerView.setAdapter(this.videoAlbumAdapter);
    }

    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language, "en" by default, before any resources
        // are loaded.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, newBase.getSharedPreferences("Prefrences", MODE_PRIVATE).getString("language", "en")));
    }

    public void onBackPressed() {
        if (this.notification_flag) {
            Intent intent = new Intent(this, DVM_LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity finishes before it launches the launcher, so it does not stay on the
            // back stack.
            finish();
            startActivity(intent);
            return;
        }
        super.onBackPressed();
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window flags are set before super.onCreate so the fullscreen mode applies before the
        // content is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        super.onCreate(savedInstanceState);
        // A missing extra reads as true, so back navigation goes to the launcher unless the caller
        // passed false.
        this.notification_flag = getIntent().getBooleanExtra("EXTRA_FROM_VIDEO", true);
        setContentView(R.layout.dvm_activity_movie_album);
        findViews();
        initToolbar();
        initRecyclerView();
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    protected void onDestroy() {
        super.onDestroy();
        // The caches are cleared after the activity is destroyed, using the task defined below.
        new GlideCacheTask().execute();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Home is handled by onBackPressed, but the call still falls through to super, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // Clears Glide's disk cache in the background, then its memory cache on the main thread
    class GlideCacheTask extends AsyncTask<Void, Void, Void> {
        GlideCacheTask() {
        }

        protected Void doInBackground(Void... voids) {
            // Glide requires clearDiskCache to run off the main thread, so it runs here in the
            // background.
            Glide.get(DVM_VideoAlbumActivity.this).clearDiskCache();
            return null;
        }

        protected void onPostExecute(Void result) {
            // clearMemory must run on the main thread, which onPostExecute provides.
            Glide.get(DVM_VideoAlbumActivity.this).clearMemory();
        }
    }
}
