/*
 * Lets the user pick a soundtrack from two swipeable tabs: MP3 files found on the device and three
 * songs bundled as raw resources. Device songs are queried from MediaStore by LoadSongsTask on a
 * background thread. When it finishes, filteredSongs is built as a copy of storageSongs and bound
 * to the storage list, and the search toolbar callbacks then refilter that same list in place.
 * Tapping a row in either list sets DVM_SongEditActivity.songChanged and starts
 * DVM_SongEditActivity with the row position and a default_song flag. onCreate also loads a native
 * ad, using IDs parsed from JSON saved in preferences.
 */
package diwali.video.maker.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import diwali.video.maker.Custom.SearchAnimationToolbar;
import diwali.video.maker.NativeAdHelper;
import diwali.video.maker.R;
import diwali.video.maker.listener.AdCallback;
import diwali.video.maker.data.AppDataListener;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.model.AdData;
import diwali.video.maker.util.ViewUtils;
import diwali.video.maker.util2.MediaUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class DVM_SelectSongActivity extends AppCompatActivity implements SearchAnimationToolbar.OnSearchQueryChangedListener {
    /**
     * Static, so it is shared by every instance. The next onResume clears it and finishes the
     * activity, so it acts once per set.
     */
    static boolean finishOnResume = false;
    TabLayout tabLayout;
    private ViewPager songPager;
    private RecyclerView storageSongList;
    /**
     * Holds the full MediaStore result. It is written by LoadSongsTask.doInBackground and read on
     * the main thread only after onPostExecute.
     */
    private ArrayList<AppDataListener> storageSongs;
    /**
     * StorageSongAdapter keeps this exact list instance, so the search rebuilds its contents in
     * place instead of assigning a new list. It stays null until loading finds at least one song,
     * and the search callback treats null as "nothing to filter".
     */
    private ArrayList<AppDataListener> filteredSongs;
    private RecyclerView defaultSongList;
    private StorageSongAdapter songAdapter;
    /**
     * "record" is the marker for "no storage song found". onPostExecute compares against it to
     * decide whether to build the storage list.
     */
    private String selectedSongName = "record";
    private AppDataListener selectedSong;
    private SearchAnimationToolbar searchToolbar;
    /**
     * Set in onCreateOptionsMenu; onPageSelected dereferences it, so it relies on the options menu
     * having been created first.
     */
    private Menu menu;

    /**
     * Defaults used when no saved ad entry matches this screen's placement; onCreate overwrites
     * them from the matching entry.
     */
    int adShowCount=0;
    String facebookAdId = "";
    String googleAdId = "";

    /**
     * The two pages are views already inside the ViewPager's layout. The adapter hands back those
     * existing views instead of inflating new ones, and isViewFromObject can use identity because
     * the page view is its own key.
     */
    private void setupTabs() {
        songPager = findViewById(R.id.viewpagersonglist);

        View storageSongContainer = songPager.findViewById(R.id.storage_song_container);
        View defaultSongContainer = songPager.findViewById(R.id.default_song_container);

        storageSongList = storageSongContainer.findViewById(R.id.rvMusicList);
        defaultSongList = defaultSongContainer.findViewById(R.id.ry_default_song_List);

        // Order matters: index 0 is the storage page and index 1 is the in-app page.
        // onPageSelected's check for 1 and the two titles below follow this order.
        final View[] pageViews = {storageSongContainer, defaultSongContainer};

        final String[] pageTitles = {getResources().getString(R.string.storage_song), getResources().getString(R.string.in_app_song)};
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            @NonNull
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Returns the existing child without adding it to the container. This works only
                // because the view is already a child of the pager.
                return pageViews[position];
            }

            @Override
            @Nullable
            public CharSequence getPageTitle(int position) {
                return pageTitles[position];
            }
        };
        // With the limit equal to the page count (2), neither page ever leaves the offscreen
        // window. This matters because the adapter does not override destroyItem, whose
        // PagerAdapter default throws.
        songPager.setOffscreenPageLimit(pageViews.length);
        songPager.setAdapter(pagerAdapter);

        songPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // search only applies to the storage song page
                if (i == 1) {
                    menu.findItem(R.id.action_search).setVisible(false);
                } else {
                    menu.findItem(R.id.action_search).setVisible(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        tabLayout = findViewById(R.id.tab_song_selection);
        // Tab labels come from getPageTitle, so the tabs read storage_song and in_app_song in page
        // order.
        tabLayout.setupWithViewPager(songPager);
    }

    /**
     * Case-sensitive suffix test on the full path. "a/b.mp3" passes, "a/b.MP3" is rejected, and a
     * null or empty path returns false.
     */
    private boolean isMp3File(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }
        return filename.endsWith(".mp3");
    }

    /**
     * Queries external audio rows flagged as music, sorted by title, and keeps only paths ending
     * in ".mp3". The duration stored here is MediaStore's value, which the bind-time probe may
     * overwrite later. It returns an empty list, never null, when the query returns no cursor. It
     * runs on the background thread.
     */
    private ArrayList<AppDataListener> loadStorageSongs() {
        ArrayList<AppDataListener> songs = new ArrayList();
        String selection = "is_music != 0";
        Cursor songsCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title", "_data", "_display_name", "duration"}, selection, null, "title ASC");
        if (songsCursor != null) {
            // Column indexes are looked up once, outside the row loop.
            int songIdIndex = songsCursor.getColumnIndex("_id");
            int songTitleIndex = songsCursor.getColumnIndex("title");
            int songDispName = songsCursor.getColumnIndex("_display_name");
            int songDataIndex = songsCursor.getColumnIndex("_data");
            int songDurationIndex = songsCursor.getColumnIndex("duration");

            while (songsCursor.moveToNext()) {
                String dataName = songsCursor.getString(songDataIndex);
                if (isMp3File(dataName)) {

                    AppDataListener data = new AppDataListener();
                    data.id = songsCursor.getLong(songIdIndex);
                    data.title = songsCursor.getString(songTitleIndex);
                    data.path = dataName;
                    data.duration = songsCursor.getLong(songDurationIndex);
                    data.displayName = songsCursor.getString(songDispName);
                    songs.add(data);
                }
            }
            songsCursor.close();
        }
        return songs;
    }

    /**
     * Uses the thread pool rather than AsyncTask's default serial executor, so this load does not
     * queue behind other AsyncTasks.
     */
    private void startLoadingSongs() {
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Must run on the main thread after filteredSongs has been created; only onPostExecute calls
     * it.
     */
    private void setupStorageList() {
        songAdapter = new StorageSongAdapter(filteredSongs);
        storageSongList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        storageSongList.setItemAnimator(new DefaultItemAnimator());
        storageSongList.setAdapter(songAdapter);
    }

    @Override
    public void onSearchSubmit(String query) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale must be applied before super.attachBaseContext so this activity's resources
        // resolve in the saved language. The default is "en".
        SharedPreferences sp1 = newBase.getSharedPreferences("Prefrences", Context.MODE_PRIVATE);
        super.attachBaseContext(LocaleHelper.setLocale(newBase, sp1.getString("language", "en")));
    }

    @Override
    public void onSearchClosed() {
    }

    /**
     * Does nothing until loading has produced filteredSongs. A non-empty query keeps songs whose
     * title contains it, ignoring case: "rain" matches "Purple Rain". An empty query restores the
     * full list. Either way every row is rebound afterwards.
     */
    @Override
    public void onSearchQueryChanged(String query) {
        if (this.filteredSongs != null) {
            if (query.length() > 0) {
                this.filteredSongs.clear();
                Iterator<AppDataListener> it = this.storageSongs.iterator();

                while (it.hasNext()) {
                    AppDataListener song = it.next();
                    if (song.getTitle().toLowerCase().contains(query.toLowerCase())) {
                        this.filteredSongs.add(song);
                    }
                }
            } else {
                this.filteredSongs.clear();
                this.filteredSongs.addAll(this.storageSongs);
            }
            this.songAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSearchOpened() {
    }

    @Override
    public void onBackPressed() {
        // The search toolbar gets the first chance to handle back. Normal back handling runs only
        // when it returns false.
        if (!this.searchToolbar.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        super.onCreate(savedInstanceState);

        // Exactly API 26 (Android O) leaves orientation unspecified; every other version locks the
        // screen to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.dvm_activity_select_song);
        this.searchToolbar = findViewById(R.id.toolbar);
        this.searchToolbar.setSupportActionBar(this);
        this.searchToolbar.setTitleTextColor(getColor(R.color.black));
        this.searchToolbar.setOnSearchQueryChangedListener(this);

        // setupTabs must come first: it finds storageSongList, which onPostExecute later binds
        // through setupStorageList.
        setupTabs();
        startLoadingSongs();

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<AdData>>() {}.getType();

        SharedPreferences sharedPreferences = getSharedPreferences("Prefrences", Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("ad_data", "");
        // With nothing saved, parsing yields no list, and the null check below skips the loop so
        // the default ad fields stay.
        ArrayList<AdData> adData = gson.fromJson(json, type);

        if (adData != null) {
            for (AdData ad : adData) {
                // Entries missing a placement, Google ID or Facebook ID are skipped. If several
                // entries match the placement, the last one wins. An empty show value leaves
                // adShowCount at 0; a non-numeric one makes parseInt throw.
                if (ad != null && ad.getPlacementName() != null && ad.getGoogleId() != null && ad.getFacebookId() != null) {
                    if (ad.getPlacementName().equalsIgnoreCase("Native_SelectSongActivity")) {
                        googleAdId = ad.getGoogleId();
                        facebookAdId = ad.getFacebookId();
                        if (!ad.getShow().equalsIgnoreCase("")) {
                            adShowCount = Integer.parseInt(ad.getShow());
                        }

                    }
                }
            }
        }

        View defaultAdContainer = findViewById(R.id.default_ad_container);
        ShimmerFrameLayout shimmer = defaultAdContainer.findViewById(R.id.shimmer_200);

        // native ad with a shimmer placeholder until it is loaded
        shimmer.startShimmer();
        LinearLayout adLinear= (LinearLayout) findViewById(R.id.linear_ad);
        // Posting to the main-thread Handler delays the ad load until after onCreate returns,
        // while the shimmer placeholder is already running.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                NativeAdHelper.loadNativeAd(DVM_SelectSongActivity.this,
                        adLinear,
                        200,
                        googleAdId,
                        facebookAdId,
                        adShowCount,
                        new AdCallback() {
                            @Override
                            public void onResult(boolean isNeedToHideMainContent) {
                                // The placeholder is hidden and the shimmer stopped whatever the
                                // callback's flag says.
                                defaultAdContainer.setVisibility(View.GONE);
                                shimmer.stopShimmer();
                            }
                        });
            }
        });

        // The in-app list is built synchronously here rather than in LoadSongsTask. Each duration
        // comes from a MediaPlayer created for the raw resource and released at once.
        ArrayList<AppDataListener> songs = new ArrayList();
        // Parallel arrays: songIds[i] is played and shown as names[i]. The in-app tab's positions
        // 0–2 follow this order.
        int[] songIds = {R.raw._1, R.raw._2, R.raw._3};
        String[] names = {"Music 1", "Music 2", "Music 3"};

        for (int i = 0; i < songIds.length; i++) {
            AppDataListener data = new AppDataListener();
            // Builds an android.resource URI from the numeric resource id. DefaultSongAdapter
            // later probes this path for the duration again.
            data.path = Uri.parse("android.resource://" + getPackageName() + "/" + songIds[i]).toString();
            MediaPlayer player = MediaPlayer.create(this, songIds[i]);
            data.duration = player.getDuration();
            player.release();
            data.setName(names[i]);
            songs.add(data);
        }
        DefaultSongAdapter inAppSongAdapter = new DefaultSongAdapter(songs);
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        defaultSongList.setLayoutManager(linearLayoutManager1);
        defaultSongList.setItemAnimator(new DefaultItemAnimator());
        defaultSongList.setAdapter(inAppSongAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Kept so the page listener can hide the search item on the in-app tab.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item opens the toolbar's animated search. Home goes through onBackPressed, so
        // an open search closes before the activity does.
        if (id == R.id.action_search) {
            this.searchToolbar.openSearch();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // finish() only schedules the close, so super.onResume still runs below.
        if (finishOnResume) {
            finishOnResume = false;
            finish();
        }
        System.out.println("return back");
        super.onResume();
    }

    /**
     * Adapter for the storage tab. The list it holds is the activity's filteredSongs, so search
     * changes show up after notifyDataSetChanged.
     */
    public class StorageSongAdapter extends RecyclerView.Adapter<StorageSongAdapter.StorageSongViewHolder> {
        private ArrayList<AppDataListener> songs = new ArrayList();

        public StorageSongAdapter(ArrayList<AppDataListener> songs) {
            this.songs = songs;
        }

        public class StorageSongViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            TextView durationText;
            TextView nameText;
            ImageView iconView;

            public StorageSongViewHolder(View view) {
                super(view);
                itemLayout = view.findViewById(R.id.ry_music_item);
                durationText = view.findViewById(R.id.tv_musicDuration);
                nameText = view.findViewById(R.id.tv_musicname);
                iconView = view.findViewById(R.id.ivMusicIcon);
                // Each view holder wraps and tints its own play icon with the theme color.
                Drawable wrappedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_multi_play));
                androidx.core.graphics.drawable.DrawableCompat.setTint(wrappedDrawable, DVM_SelectSongActivity.this.getColor(R.color.theme_color));
                iconView.setImageDrawable(wrappedDrawable);
            }
        }

        @Override
        public StorageSongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StorageSongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dvm_music_list_items, parent, false));
        }

        @Override
        public void onBindViewHolder(StorageSongViewHolder holder, int position) {
            // Guards against a bind position past the current list size.
            if (position < this.songs.size()) {
                final AppDataListener item = this.songs.get(position);
                holder.nameText.setText(item.displayName);

                // Each bind synchronously prepares a MediaPlayer on the song's file path to read
                // its real length, then releases it in finally. On IOException the MediaStore
                // duration from loading stays.
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(item.path);
                    player.prepare();
                    System.out.println("time song++" + player.getDuration());
                    item.duration = player.getDuration();
                } catch (IOException e) {
                } finally {
                    player.release();
                }
                holder.durationText.setText(MediaUtils.formatDuration(item.getDuration()));
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), DVM_SongEditActivity.class);
                        // This position indexes filteredSongs, not storageSongs. After a search,
                        // position 0 can be the fifth song of the full list, so the song itself is
                        // sent too.
                        intent.putExtra("position", position);
                        // putExtra accepts the item, so AppDataListener is Serializable or
                        // Parcelable.
                        intent.putExtra("BUNDLE", item);
                        intent.putExtra("default_song", false);
                        // The static flag is set before the edit screen starts, so it is already
                        // true when that activity starts up.
                        DVM_SongEditActivity.songChanged = true;
                        StorageSongAdapter.this.notifyDataSetChanged();
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return this.songs.size();
        }
    }

    /**
     * Adapter for the bundled songs. Unlike the storage adapter, its clicks send no song object;
     * the edit screen gets only the position (0–2, in songIds order) and default_song true.
     */
    public class DefaultSongAdapter extends RecyclerView.Adapter<DefaultSongAdapter.DefaultSongViewHolder> {
        private final ArrayList<AppDataListener> songs;

        public DefaultSongAdapter(ArrayList<AppDataListener> songList) {
            this.songs = songList;
        }

        public class DefaultSongViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            TextView durationText;
            TextView nameText;

            public DefaultSongViewHolder(View view) {
                super(view);
                this.itemLayout = view.findViewById(R.id.ry_music_item);
                this.durationText = view.findViewById(R.id.tv_musicDuration);
                this.nameText = view.findViewById(R.id.tv_musicname);
            }
        }

        @Override
        public DefaultSongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DefaultSongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dvm_music_list_items, parent, false));
        }

        @Override
        public void onBindViewHolder(DefaultSongViewHolder holder, int position) {
            if (position < this.songs.size()) {
                final AppDataListener item = this.songs.get(position);
                holder.nameText.setText(item.getName());

                // Same per-bind duration probe as the storage list, on the song's resource URI. On
                // IOException, the duration set in onCreate stays.
                MediaPlayer player = new MediaPlayer();
                try {
                    // The context-and-Uri overload is used because the path is an android.resource
                    // URI, not a file path.
                    player.setDataSource(DVM_SelectSongActivity.this, Uri.parse(item.path));
                    player.prepare();
                    System.out.println("time song++" + player.getDuration());
                    item.duration = player.getDuration();
                } catch (IOException e) {
                } finally {
                    player.release();
                }

                holder.durationText.setText(MediaUtils.formatDuration(item.getDuration()));
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), DVM_SongEditActivity.class);
                        intent.putExtra("position", position);
                        intent.putExtra("default_song", true);
                        DVM_SongEditActivity.songChanged = true;
                        DefaultSongAdapter.this.notifyDataSetChanged();
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return this.songs.size();
        }
    }

    /**
     * doInBackground writes storageSongs, selectedSong and selectedSongName off the main thread.
     * onPostExecute reads them on the main thread once the work is done.
     */
    public class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... par) {
            DVM_SelectSongActivity.this.storageSongs = loadStorageSongs();
            if (DVM_SelectSongActivity.this.storageSongs != null) {
                if (DVM_SelectSongActivity.this.storageSongs.size() > 0) {
                    // The first row, i.e. the alphabetically first title, becomes the selected
                    // song, and its name replaces the "record" marker.
                    DVM_SelectSongActivity.this.selectedSong = DVM_SelectSongActivity.this.storageSongs.get(0);
                    DVM_SelectSongActivity.this.selectedSongName = DVM_SelectSongActivity.this.selectedSong.getName();
                } else {
                    DVM_SelectSongActivity.this.selectedSongName = "record";
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DVM_SelectSongActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.loading_music));
            this.progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed only while the activity is not finishing.
            if (!DVM_SelectSongActivity.this.isFinishing()) {
                this.progressDialog.dismiss();
            }
            // A non-marker name means at least one song was found, so the list is copied and bound
            // and the menu is rebuilt. Otherwise an empty result shows the "no music" toast.
            // loadStorageSongs never returns null, so size() is safe here.
            if (!DVM_SelectSongActivity.this.selectedSongName.equals("record")) {

                DVM_SelectSongActivity.this.filteredSongs = new ArrayList();
                DVM_SelectSongActivity.this.filteredSongs.addAll(DVM_SelectSongActivity.this.storageSongs);
                DVM_SelectSongActivity.this.setupStorageList();
                DVM_SelectSongActivity.this.supportInvalidateOptionsMenu();
            } else if (DVM_SelectSongActivity.this.storageSongs.size() == 0) {
                Toast.makeText(DVM_SelectSongActivity.this.getApplicationContext(), R.string.no_music_found_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
