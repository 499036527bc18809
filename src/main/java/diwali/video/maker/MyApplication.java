package diwali.video.maker;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import diwali.video.maker.data.AppDataListener;
import diwali.video.maker.effect.EffectConfig;
import diwali.video.maker.listener.CreationListener;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.theme.Theme;
import diwali.video.maker.util2.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The application: the state of the project being made (selected photos, generated frames,
 * themes, effects, music, frame and overlay), the output size, the gallery cache of the image
 * selection screen, and the registries the screens and services share.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * The shared stop flag of frame generation: raised before ImageCreatorService is stopped, so
     * its loops and the preview's exit; written on the main thread, read on worker threads.
     */
    public static volatile boolean isBreak = false;
    /** Output video size in pixels and its orientation ("landscape", "potrait" or "square"). */
    public static int videoWidth = 720;
    public static int videoHeight = 720;
    public static String orientation = "square";
    /** ffmpeg concat list of the overlay pass. */
    public static final String overlayListPath = new File(MediaUtils.tempDir, "overlay.txt").getAbsolutePath();
    /** Labels of the language list, in the index order of DVM_LauncherActivity.getLocaleForIndex. */
    public static final String[] languages = {"English", "हिन्दी", "Bahasa Indonesia", "Русский",
            "Português", "Tiếng Việt", "Español", "Français", "Deutsch", "Italiano", "Polski", "Română",
            "Čeština", "Türkçe", "한국어", "简体中文", "日本語"};
    private static final String PREFERENCES = "Prefrences";
    private static final String NIGHT_MODE_KEY = "night_mode";
    public static boolean isFromEdit = false;
    public static boolean selectionChanged = false;
    private static CreationListener creationListener;

    // The selected photos, in video order
    private final ArrayList<GalleryItem> selectedImages = new ArrayList<>();
    public int minPos = Integer.MAX_VALUE;

    /** Paths of every video frame, in play order. */
    public ArrayList<String> videoImages = new ArrayList<>();
    public volatile boolean zoomEnabled = true;
    // The zoom effect of each photo index
    private final ArrayList<EffectConfig.Effect> zoomEffects = new ArrayList<>();
    // The last still of each photo index
    private final ArrayList<Bitmap> previewBitmaps = new ArrayList<>();
    /** True while another screen may change the photos; generation waits meanwhile. */
    public volatile boolean isEditModeEnable = false;
    public int changedPosition = Integer.MAX_VALUE;

    /** The theme of each gap: entry i is the transition from photo i to photo i + 1. */
    public ArrayList<Theme> transitionThemes = new ArrayList<>();
    public int transitionPosition;
    public Theme selectedTheme = Theme.Shine;
    public Theme shine = Theme.Shine;
    public boolean isEditingTheme;

    private AppDataListener musicData;
    public boolean isCustomMusic;
    private float imageDuration = 2.0f;

    // 0 is no frame
    private int selectedFrame = 0;
    private boolean overlayEnabled = false;
    private ArrayList<String> overlayImages = new ArrayList<>();
    public ArrayList<String> selectedFrames = new ArrayList<>();
    public ArrayList<String> frameImageList = new ArrayList<>();
    private final ArrayList<String> frameList = new ArrayList<>();

    // Gallery cache: bucket id to photos, "0" (all photos) first; the bucket ids; all photos
    private volatile LinkedHashMap<String, ArrayList<GalleryItem>> albumMap = new LinkedHashMap<>();
    private volatile ArrayList<String> albumList = new ArrayList<>();
    private volatile ArrayList<GalleryItem> imageList = new ArrayList<>();
    private final Object albumLock = new Object();
    private String selectedFolderId = "0";

    private EditCallback editCallback;
    private int videoState;
    private WeakReference<Context> currentContext;
    private List<AllApp> allApps = new ArrayList<>();
    /** The camera photo handed from the preview to the crop screen. */
    public Bitmap cropBitmap;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public ArrayList<GalleryItem> getSelectedImages() {
        return selectedImages;
    }

    public void addSelectedImage(GalleryItem item) {
        selectedImages.add(item);
    }

    public void removeSelectedImage(int index) {
        selectedImages.remove(index);
    }

    public void clearImageSelection() {
        selectedImages.clear();
    }

    /** Ends the project once its video is saved: the selection and the video data go. */
    public void clearAllSelection() {
        clearImageSelection();
        clearVideoData();
    }

    /**
     * Called before the crop screen opens the single-photo picker. The project's photos stay
     * selected: the crop result replaces one of them.
     */
    public void clearSelection() {
    }

    /** Drops the frames, themes, effects and stills, and resets frame, duration, music and overlay. */
    public void clearVideoData() {
        videoImages.clear();
        transitionThemes.clear();
        zoomEffects.clear();
        previewBitmaps.clear();
        selectedFrame = 0;
        imageDuration = 2.0f;
        isCustomMusic = false;
        musicData = null;
        overlayEnabled = false;
    }

    public ArrayList<EffectConfig.Effect> getZoomEffects() {
        return zoomEffects;
    }

    public ArrayList<Bitmap> getPreviewBitmaps() {
        return previewBitmaps;
    }

    /** Called as each ImageCreatorService run starts, which adds the stills again. */
    public void reset() {
        previewBitmaps.clear();
    }

    public void setEditMode(boolean editMode) {
        isEditModeEnable = editMode;
    }

    /** Gives every photo's gap a theme (Shine) where it has none; chosen themes stay. */
    public void initTransitionThemes() {
        while (transitionThemes.size() < selectedImages.size()) {
            transitionThemes.add(Theme.Shine);
        }
    }

    /** Drops the chosen themes and gives every photo's gap the default again. */
    public void resetTransitionThemes() {
        transitionThemes.clear();
        initTransitionThemes();
    }

    public String getSelectedThemeName() {
        return selectedTheme.name();
    }

    public void setCurrentTheme(String name) {
        selectedTheme = Theme.valueOf(name);
    }

    public AppDataListener getMusicData() {
        return musicData;
    }

    public void setMusicData(AppDataListener musicData) {
        this.musicData = musicData;
    }

    public void setCustomMusic(boolean customMusic) {
        isCustomMusic = customMusic;
    }

    /** Seconds each photo shows. */
    public float getImageDuration() {
        return imageDuration;
    }

    public void setImageDuration(float imageDuration) {
        this.imageDuration = imageDuration;
    }

    public int getSelectedFrame() {
        return selectedFrame;
    }

    public void setSelectedFrame(int selectedFrame) {
        this.selectedFrame = selectedFrame;
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public void setOverlayEnabled(boolean overlayEnabled) {
        this.overlayEnabled = overlayEnabled;
    }

    /** The overlay frame paths, padded to the video's frame count by ParticleAnimator. */
    public ArrayList<String> getOverlayImages() {
        return overlayImages;
    }

    public void setOverlayImages(ArrayList<String> overlayImages) {
        this.overlayImages = overlayImages;
    }

    public ArrayList<String> getFrameList() {
        return frameList;
    }

    /** The gallery cache; null once its bucket list was cleared, so that it loads afresh. */
    public LinkedHashMap<String, ArrayList<GalleryItem>> getAlbumMap() {
        return albumList.isEmpty() ? null : albumMap;
    }

    public ArrayList<String> getAlbumList() {
        return albumList;
    }

    public ArrayList<GalleryItem> getImageList() {
        return imageList;
    }

    /**
     * Reads the photos from MediaStore, newest first, into the gallery cache: bucket "0" holds
     * every photo, then one bucket per album. Returns when done.
     */
    public void loadAlbums(Context context) {
        synchronized (albumLock) {
            ArrayList<GalleryItem> all = new ArrayList<>();
            LinkedHashMap<String, ArrayList<GalleryItem>> buckets = new LinkedHashMap<>();
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    GalleryItem item = new GalleryItem();
                    item.path = cursor.getString(pathColumn);
                    item.folderName = cursor.getString(nameColumn);
                    all.add(item);
                    String bucketId = cursor.getString(bucketColumn);
                    ArrayList<GalleryItem> bucket = buckets.get(bucketId);
                    if (bucket == null) {
                        bucket = new ArrayList<>();
                        buckets.put(bucketId, bucket);
                    }
                    bucket.add(item);
                }
                cursor.close();
            }
            LinkedHashMap<String, ArrayList<GalleryItem>> map = new LinkedHashMap<>();
            if (!all.isEmpty()) {
                map.put("0", all);
            }
            map.putAll(buckets);
            imageList = all;
            albumMap = map;
            albumList = new ArrayList<>(map.keySet());
        }
    }

    public ArrayList<GalleryItem> getImagesByFolder(String bucketId) {
        return albumMap.get(bucketId);
    }

    public void setSelectedFolder(String bucketId) {
        selectedFolderId = bucketId;
    }

    public String getSelectedFolderId() {
        return selectedFolderId;
    }

    /** Makes the app's folders and loads the gallery cache in the background; may run often. */
    public void onStoragePermissionGranted(Context context) {
        MediaUtils.tempDir.mkdirs();
        MediaUtils.tempExtraDir.mkdirs();
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                loadAlbums(appContext);
            }
        }.start();
    }

    public static void setCreationListener(CreationListener listener) {
        creationListener = listener;
    }

    public static CreationListener getCreationListener() {
        return creationListener;
    }

    public EditCallback getEditCallback() {
        return editCallback;
    }

    public void setEditCallback(EditCallback editCallback) {
        this.editCallback = editCallback;
    }

    public void setVideoState(int videoState) {
        this.videoState = videoState;
    }

    /** The application context, valid while an export outlives its screens. */
    public Context getAppContext() {
        return getApplicationContext();
    }

    public void setCurrentContext(Context context) {
        currentContext = new WeakReference<>(context);
    }

    public List<AllApp> getAllApps() {
        return allApps;
    }

    public void setAllApps(List<AllApp> allApps) {
        this.allApps = allApps;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNightMode(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(NIGHT_MODE_KEY, false);
    }

    public static void setNightMode(Context context, boolean nightMode) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(NIGHT_MODE_KEY, nightMode).apply();
    }

    /** Called once before ads load; the ad networks need no start-up call here. */
    public static void initialize() {
    }
}
