/*
 * Robolectric tests for choosing the project's music: the song list with its storage and in-app
 * tabs and its search, the trim screen that writes the chosen range, and the preview that plays
 * the result. setUp resets the screens' static fields and gives ShadowMediaPlayer lengths for the
 * in-app songs and their temp copies. Helpers make real tone files with ffmpeg, register them as
 * MediaStore rows, and poll the main looper until background work lands. Tests drive the screens
 * in the app's order: the preview starts the list for a result, a row starts the trim screen, the
 * trim screen finishes after storing the app's music data, and resuming the list then closes it.
 */
package diwali.video.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.data.AppDataListener;
import diwali.video.maker.model.GalleryItem;
import diwali.video.maker.util2.MediaUtils;

/** Choosing the project's music: the song list, the song trim and the preview's result. */
@RunWith(RobolectricTestRunner.class)
public class SongActivitiesTest {
    /**
     * The application under test; it holds the selected images and the chosen music data that all
     * three screens read and write.
     */
    private MyApplication app;
    /**
     * Music folder on the emulated external storage; openPreview writes its photos into the parent
     * folder.
     */
    private File musicDir;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The trim test shows that a list resumed after a trim finishes itself and clears this
        // flag, so each test starts with the flag false to keep a fresh list open.
        DVM_SelectSongActivity.finishOnResume = false;
        // The trim screen stores the result's length here in whole seconds, so it is zeroed to
        // keep one test's value out of the next.
        DVM_SongEditActivity.songDuration = 0;
        musicDir = new File(Environment.getExternalStorageDirectory(), "Music");
        musicDir.mkdirs();
        // MediaPlayer knows the in-app songs by their resource URI, which is also the in-app rows' path.
        for (int id : new int[]{R.raw._1, R.raw._2, R.raw._3}) {
            // 3060 ms is what the in-app rows and the trim screen show as "00:03", because 3060 /
            // 1000 truncates to 3 seconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(3060, 0));
        }
        // ... and the song screen plays its copy of one.
        for (int n = 1; n <= 3; n++) {
            // Same 3060 ms for each temp copy, so an in-app song has one length whether it is read
            // from the resource or from its copy.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(MediaUtils.tempExtraDir, "music_" + n + ".mp3").getPath()),
                    new ShadowMediaPlayer.MediaInfo(3060, 0));
        }
    }

    // --- helpers: real MP3 files (ffmpeg), their MediaStore rows, waiting for background work ---

    private static String run(String... command) throws Exception {
        // stderr is merged into stdout, and the output is read fully before waitFor, so a tool's
        // error text becomes the assertion message and a full pipe cannot stall the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        // The message comes first, so a nonzero exit fails the test and prints what ffmpeg or
        // ffprobe wrote. Both tools must be on the PATH.
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    /** Length in ms that ffprobe reads, also handed to MediaPlayer for the path. */
    private static int probe(String path) throws Exception {
        // With csv=p=0, ffprobe prints only the duration in seconds, such as "6.000000", which
        // becomes 6000 ms; the int cast truncates any fraction.
        int millis = (int) (Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path)) * 1000);
        // Registering the measured length lets the app's MediaPlayer prepare this real file under
        // Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return millis;
    }

    /** A MediaStore music row with a real tone file (seconds long) at its _data path. */
    private String addSong(String title, String fileName, String mime, int seconds) throws Exception {
        ContentValues row = new ContentValues();
        // The provider builds the row's _data path from RELATIVE_PATH and DISPLAY_NAME; the query
        // below reads that path back.
        row.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.MIME_TYPE, mime);
        // IS_MUSIC = 1 lets the row match a music-only query.
        row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // DURATION is in ms, so 6 seconds is stored as 6000.
        row.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        Cursor cursor = app.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        // Inserting the row creates no file, so the folders are made before ffmpeg writes to the
        // path.
        new File(path).getParentFile().mkdirs();
        // A 440 Hz sine lasting the given seconds; ffmpeg picks the container from the extension,
        // so c.wav becomes a WAV file, and -y overwrites any old file.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, path);
        // The returned length is dropped here; the call only registers the file with
        // ShadowMediaPlayer.
        probe(path);
        return path;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds. Each round idles the main looper so that
        // callbacks posted by background work run.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A last idle and check, so a condition that never holds fails the test instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private static List<String> rowTexts(RecyclerView list, int id) {
        // RecyclerView creates and binds rows only on layout; without this measure and layout,
        // getChildCount is 0. Only the rows that fit in 1080x1920 are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must hold a TextView with the given id, or this throws.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private DVM_SelectSongActivity openSongList() throws InterruptedException {
        // Clearing old toasts means the wait below only sees a toast from this opening, such as
        // "No music found".
        ShadowToast.reset();
        DVM_SelectSongActivity activity = Robolectric.buildActivity(DVM_SelectSongActivity.class,
                new Intent(app, DVM_SelectSongActivity.class)).setup().get();
        RecyclerView storage = activity.findViewById(R.id.rvMusicList);
        // The list is ready when the storage adapter is set, or when a toast reports that storage
        // has no songs.
        waitFor(() -> storage.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    /** The preview of three photos, as the image selection opens it. */
    private DVM_PreviewActivity openPreview() throws IOException {
        for (int i = 0; i < 3; i++) {
            // Photos go beside the Music folder, and each is added to the app's selection before
            // the preview is built.
            File photo = new File(musicDir.getParentFile(), "photo" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Adding i * 0x3000 raises the green byte, 0x40, 0x70 then 0xA0, so each photo has its
            // own colour.
            bitmap.eraseColor(0xFF2040A0 + i * 0x3000);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            GalleryItem item = new GalleryItem();
            item.path = photo.getAbsolutePath();
            app.addSelectedImage(item);
        }
        return Robolectric.buildActivity(DVM_PreviewActivity.class).setup().get();
    }

    // --- screens ---

    @Test
    public void selectSongOpensFromPreviewPickSong() throws Exception {
        DVM_PreviewActivity preview = openPreview();
        preview.findViewById(R.id.ivMusicEdit).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
        // 101 is the request code the preview uses for a song pick; the later RESULT_CANCELED test
        // reuses this intent.
        assertEquals(101, pick.requestCode);
        assertEquals(DVM_SelectSongActivity.class.getName(), pick.intent.getComponent().getClassName());

        DVM_SelectSongActivity songs = Robolectric.buildActivity(DVM_SelectSongActivity.class, pick.intent).setup().get();
        TabLayout tabs = songs.findViewById(R.id.tab_song_selection);
        assertEquals(2, tabs.getTabCount());
        assertEquals("My Music", tabs.getTabAt(0).getText());
        assertEquals("App Music", tabs.getTabAt(1).getText());
        assertTrue(songs.findViewById(R.id.toolbar).isShown());
        // The in-app tab always lists the three bundled songs, even though only one row is shown
        // without a layout pass.
        assertEquals(3, ((RecyclerView) songs.findViewById(R.id.ry_default_song_List)).getAdapter().getItemCount());
    }

    @Test
    public void songEditOpensFromStorageAndInAppRows() throws Exception {
        addSong("Alpha", "alpha.mp3", "audio/mpeg", 6);
        DVM_SelectSongActivity songs = openSongList();
        RecyclerView storage = songs.findViewById(R.id.rvMusicList);
        RecyclerView inApp = songs.findViewById(R.id.ry_default_song_List);
        // Laid out first so that row 0, the only storage song, exists to be clicked.
        rowTexts(storage, R.id.tv_musicname);
        storage.getChildAt(0).findViewById(R.id.ry_music_item).performClick();
        Intent storageSong = shadowOf(app).getNextStartedActivity();
        rowTexts(inApp, R.id.tv_musicname);
        // Row 1 of the in-app list is "Music 2".
        inApp.getChildAt(1).findViewById(R.id.ry_music_item).performClick();
        Intent inAppSong = shadowOf(app).getNextStartedActivity();
        assertTrue(inAppSong.getBooleanExtra("default_song", false));

        // Each case is the intent, the expected name and the end time. A storage song shows its
        // file name and 6 s as "00:06"; an in-app song shows its title and 3060 ms as "00:03".
        for (Object[] expected : new Object[][]{{storageSong, "alpha.mp3", "00:06"}, {inAppSong, "Music 2", "00:03"}}) {
            DVM_SongEditActivity edit = Robolectric.buildActivity(DVM_SongEditActivity.class, (Intent) expected[0]).setup().get();
            assertEquals(expected[1], ((TextView) edit.findViewById(R.id.tv_song_name)).getText().toString());
            assertEquals("00:00", ((TextView) edit.findViewById(R.id.tv_start_time)).getText().toString());
            assertEquals(expected[2], ((TextView) edit.findViewById(R.id.tv_end_time)).getText().toString());
            assertTrue(edit.findViewById(R.id.sb_start).isShown());
            assertTrue(edit.findViewById(R.id.sb_end).isShown());
            assertTrue(edit.findViewById(R.id.iv_done).isShown());
        }
    }

    // --- jobs ---

    @Test
    public void songListShowsStorageMp3sWithDurationsAndTheInAppSongs() throws Exception {
        openSongList();
        // With no storage songs, the list reports it by toast instead of showing rows.
        assertEquals("No music found", ShadowToast.getTextOfLatestToast());

        addSong("Beta", "beta.mp3", "audio/mpeg", 4);
        addSong("Alpha", "alpha.mp3", "audio/mpeg", 6);
        DVM_SelectSongActivity songs = openSongList();
        RecyclerView storage = songs.findViewById(R.id.rvMusicList);
        // Rows follow title order, Alpha before Beta, rather than insertion order; the search
        // test's Purple Rain before Sunny Day also rules out file-name order.
        assertEquals(List.of("alpha.mp3", "beta.mp3"), rowTexts(storage, R.id.tv_musicname));
        assertEquals(List.of("00:06", "00:04"), rowTexts(storage, R.id.tv_musicDuration));

        ((ViewPager) songs.findViewById(R.id.viewpagersonglist)).setCurrentItem(1);
        RecyclerView inApp = songs.findViewById(R.id.ry_default_song_List);
        assertEquals(List.of("Music 1", "Music 2", "Music 3"), rowTexts(inApp, R.id.tv_musicname));
        assertEquals(List.of("00:03", "00:03", "00:03"), rowTexts(inApp, R.id.tv_musicDuration));
    }

    @Test
    public void searchFiltersByTitleAndOnlyMp3FilesAreListed() throws Exception {
        addSong("Purple Rain", "b.mp3", "audio/mpeg", 1);
        addSong("Sunny Day", "a.mp3", "audio/mpeg", 1);
        // A WAV row whose title also contains "rain", so the checks below show that the file type
        // excludes it.
        addSong("Rainy Wave", "c.wav", "audio/x-wav", 1);
        DVM_SelectSongActivity songs = openSongList();
        RecyclerView storage = songs.findViewById(R.id.rvMusicList);
        assertEquals(List.of("b.mp3", "a.mp3"), rowTexts(storage, R.id.tv_musicname));

        assertTrue(shadowOf(songs).clickMenuItem(R.id.action_search));
        EditText query = findEditText(songs.findViewById(R.id.toolbar));
        // The match ignores case: "RAIN" finds "Purple Rain", and the WAV "Rainy Wave" stays out
        // because it was never listed.
        query.setText("RAIN");
        assertEquals(List.of("b.mp3"), rowTexts(storage, R.id.tv_musicname));
        // "day" matches only "Sunny Day", file a.mp3.
        query.setText("day");
        assertEquals(List.of("a.mp3"), rowTexts(storage, R.id.tv_musicname));
        // Back closes the search first and brings the whole list back; the screen stays.
        songs.onBackPressed();
        assertFalse(songs.isFinishing());
        assertEquals(List.of("b.mp3", "a.mp3"), rowTexts(storage, R.id.tv_musicname));
    }

    /**
     * Depth-first search of the toolbar for the search field; it returns the first EditText found,
     * or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects only the players made after a test sets the ShadowMediaPlayer create listener;
     * tests that never set it leave the list empty.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** Whether one of the players made since the listener was set plays the file. */
    private boolean playing(String path) {
        // A player counts only if it is playing now and its data source equals this path.
        return players.stream().anyMatch(p -> p.isPlaying() && DataSource.toDataSource(path).equals(shadowOf(p).getDataSource()));
    }

    /** The players that read the songs' lengths (on opening and on binding each row) are all released. */
    @Test
    public void songListReleasesEveryPlayerItMakes() throws Exception {
        // The listener is set before the list opens, so every player the list makes is counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DVM_SelectSongActivity songs = openSongList();
        rowTexts(songs.findViewById(R.id.ry_default_song_List), R.id.tv_musicname);
        // Storage is empty here, so all six players come from the three in-app songs, read when
        // the list opens and again when each row is bound.
        assertEquals(6, players.size());
        // END is the state after release(), so every player has been released.
        assertTrue(players.stream().allMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void songTrimWritesTheChosenRangeAsTheProjectMusic() throws Exception {
        String source = addSong("Alpha", "alpha.mp3", "audio/mpeg", 6);
        ActivityController<DVM_SelectSongActivity> list = Robolectric.buildActivity(DVM_SelectSongActivity.class,
                new Intent(app, DVM_SelectSongActivity.class)).setup();
        RecyclerView storage = list.get().findViewById(R.id.rvMusicList);
        // Storage holds a song here, so no toast comes; only the adapter is awaited.
        waitFor(() -> storage.getAdapter() != null);
        rowTexts(storage, R.id.tv_musicname);
        storage.getChildAt(0).findViewById(R.id.ry_music_item).performClick();
        // Pausing the list mirrors the trim screen covering it; list.resume() later shows the list
        // closing itself.
        list.pause();

        // Set after the list is built, so the players counted are the trim screen's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DVM_SongEditActivity edit = Robolectric.buildActivity(DVM_SongEditActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The trim screen starts playing the untrimmed source file as soon as it opens.
        assertTrue(playing(source));

        ((SeekBar) edit.findViewById(R.id.sb_start)).setProgress(1000);
        ((SeekBar) edit.findViewById(R.id.sb_end)).setProgress(4000);
        assertEquals("00:01", ((TextView) edit.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("00:04", ((TextView) edit.findViewById(R.id.tv_end_time)).getText().toString());
        edit.findViewById(R.id.iv_done).performClick();
        // The trim runs in the background, and the screen finishes only once the file is written.
        waitFor(edit::isFinishing);

        AppDataListener music = app.getMusicData();
        // The range goes to a new .mp3, not over the source file.
        assertNotEquals(source, music.path);
        assertTrue(music.path.endsWith(".mp3"));
        assertEquals(3000, music.duration);
        // ffprobe reads the real output file, which must be within 150 ms of the 3000 ms range.
        assertEquals(3000, probe(music.path), 150);
        assertEquals("alpha.mp3", music.getName());
        // songDuration holds whole seconds: 3000 ms gives 3.
        assertEquals(3, DVM_SongEditActivity.songDuration);
        // Back on the list, it closes itself.
        list.resume();
        assertTrue(list.get().isFinishing());
        // The list clears the flag when it closes, so the next list opened will stay open.
        assertFalse(DVM_SelectSongActivity.finishOnResume);
    }

    @Test
    public void previewPlaysTheTrimmedSongAndShowsItsNameAndLength() throws Exception {
        DVM_PreviewActivity preview = openPreview();
        preview.findViewById(R.id.ivMusicEdit).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(preview).getNextStartedActivityForResult();
        ActivityController<DVM_SelectSongActivity> list = Robolectric.buildActivity(DVM_SelectSongActivity.class, pick.intent).setup();
        RecyclerView inApp = list.get().findViewById(R.id.ry_default_song_List);
        // With storage empty, the opening ends with the "No music found" toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        rowTexts(inApp, R.id.tv_musicname);
        // In-app row 0 is "Music 1".
        inApp.getChildAt(0).findViewById(R.id.ry_music_item).performClick();
        list.pause();

        DVM_SongEditActivity edit = Robolectric.buildActivity(DVM_SongEditActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((SeekBar) edit.findViewById(R.id.sb_end)).setProgress(2000);
        edit.findViewById(R.id.iv_done).performClick();
        waitFor(edit::isFinishing);
        String trimmed = app.getMusicData().path;
        assertEquals(2000, probe(trimmed), 150);
        list.resume();
        assertTrue(list.get().isFinishing());

        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The result is canceled and has no data, yet the preview still shows and plays the music
        // the app now holds.
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // Idles the looper so the work the result handler posts runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Music 1", ((TextView) preview.findViewById(R.id.tvMusicName)).getText().toString());
        // The preview shows the trimmed length, 2000 ms as "00:02", rather than the song's full
        // 3060 ms.
        assertEquals("00:02", ((TextView) preview.findViewById(R.id.tvMusicDuration)).getText().toString());
        assertTrue(playing(trimmed));
        // The preview keeps the trimmed file as the app's music.
        assertEquals(trimmed, app.getMusicData().path);
    }

    @Test
    public void aFailedTrimKeepsTheWholeMp3() throws Exception {
        File broken = new File(musicDir, "broken.mp3");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Three bytes that do not decode as audio, so the trim cannot succeed.
            out.write(new byte[]{1, 2, 3});
        }
        // Only the shadow player learns a 5000 ms length, so the trim screen can open and set its
        // range.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AppDataListener song = new AppDataListener();
        song.path = broken.getPath();
        song.displayName = "broken.mp3";
        DVM_SongEditActivity edit = Robolectric.buildActivity(DVM_SongEditActivity.class, new Intent(app, DVM_SongEditActivity.class)
                .putExtra("BUNDLE", song).putExtra("default_song", false)).setup().get();
        // Done is pressed with the default range, the whole 5000 ms.
        edit.findViewById(R.id.iv_done).performClick();
        waitFor(edit::isFinishing);
        // When the trim fails, the untrimmed file becomes the music, with its full 5000 ms, which
        // gives 5 whole seconds in songDuration.
        assertEquals(broken.getPath(), app.getMusicData().path);
        assertEquals(5000, app.getMusicData().duration);
        assertEquals(5, DVM_SongEditActivity.songDuration);
    }
}
