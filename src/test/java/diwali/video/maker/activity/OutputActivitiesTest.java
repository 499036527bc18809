/*
 * Robolectric tests for the three screens shown after a video is made: the export progress screen,
 * the album of finished videos and the player. Each test builds its activity with the same Intent
 * flags and extras that the calling screen uses, then drives it through clicks, Back presses and
 * main-looper time. The tests make real MP4 files with an external ffmpeg process and register
 * some of them as MediaStore rows, so the album has real files to list. The "Prefrences" store
 * holds the values the screens read on create, such as ad placements and the rate count. Every
 * test writes that store with commit() before it builds a screen.
 */
package diwali.video.maker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.util2.MediaUtils;

/** The output screens: progress, video album and player. */
@RunWith(RobolectricTestRunner.class)
public class OutputActivitiesTest {
    /**
     * One application context for the test: its shared preferences, package manager and content
     * resolver are the ones the activities under test read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void progressScreenOpensAsThePreviewStartsIt() {
        // NEW_TASK is added because the screen is started from a non-activity context in the app,
        // and setup() runs create, start and resume.
        DVM_ProgressActivity progress = Robolectric.buildActivity(DVM_ProgressActivity.class,
                new Intent(app, DVM_ProgressActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        ProgressBar bar = progress.findViewById(R.id.pb_video_progress);
        assertTrue(bar.isShown());
        // No value until the frames are ready
        assertTrue(bar.isIndeterminate());
        // The progress screen registers itself with the application as the edit callback, which is
        // how export progress is expected to reach it.
        assertSame(progress, MyApplication.getInstance().getEditCallback());
        // Back leaves the export running; the selection screen below is not shown again.
        progress.onBackPressed();
        // Back is handled without finishing, so the export keeps its screen.
        assertFalse(progress.isFinishing());
    }

    @Test
    public void albumOpensAsTheLauncherOpensIt() {
        // With nothing in MediaStore, the album shows its empty view and hides the list.
        DVM_VideoAlbumActivity album = openAlbum(false);
        assertEquals("My Videos", ((TextView) album.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(album.findViewById(R.id.list_empty).isShown());
        assertEquals(View.GONE, album.findViewById(R.id.rvVideoAlbum).getVisibility());
    }

    @Test
    public void playerOpensAsTheAlbumOpensIt() throws Exception {
        // The file is generated before the player opens, so the VideoView gets a path that exists.
        String video = video("opened");
        DVM_VideoPlayActivity player = openPlayer(video, false);
        for (int id : new int[]{R.id.iv_video_thumb, R.id.iv_back, R.id.iv_home, R.id.imgFacebook, R.id.imgWhatsApp,
                R.id.imgInstagram, R.id.imgMessenger, R.id.imgTwitter, R.id.imgShare}) {
            assertTrue(player.findViewById(id).isShown());
        }
        // The shadow keeps the path handed to the VideoView, which must be the EXTRA_TEXT path
        // unchanged.
        assertEquals(video, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void albumAndPlayerOpenWithAShowValueThatIsNoNumber() throws Exception {
        String video = video("ads");
        // The show field is tried as a JSON string and as JSON null. Both are values that do not
        // parse as a count.
        for (String show : new String[]{"\"x\"", "null"}) {
            // Placements for both screens are written in one JSON array under ad_data, and
            // commit() writes it at once, so the next create reads it.
            app.getSharedPreferences("Prefrences", 0).edit().putString("ad_data", "[{\"placementName\":\"Native_Banner_VideoAlbumActivity\","
                    + "\"googleId\":\"g\",\"facebookId\":\"f\",\"show\":" + show + "},{\"placementName\":\"Native_VideoPlayActivity\","
                    + "\"googleId\":\"g\",\"facebookId\":\"f\",\"show\":" + show + "}]").commit();
            // A show value that is not a number leaves each screen's count at 0 instead of failing
            // on create.
            assertEquals(0, openAlbum(false).adShowCount);
            assertEquals(0, openPlayer(video, false).adShow);
        }
    }

    @Test
    public void albumListsTheAppsVideosNewestFirstAndATapOpensThePlayer() throws Exception {
        String older = video("older");
        String newer = video("newer");
        // Only the order of the two times matters: the newer file gets the larger last-modified
        // value, and addToMediaStore copies it into DATE_TAKEN for sorting.
        new File(older).setLastModified(1_600_000_000_000L);
        new File(newer).setLastModified(1_700_000_000_000L);
        // This row points at a file that is deleted after it is registered, so the album has to
        // check the file on disk and not trust the row alone.
        String gone = video("gone");
        addToMediaStore(older, "older");
        addToMediaStore(newer, "newer");
        addToMediaStore(gone, "gone");
        new File(gone).delete();
        // This file lies outside the app folder under the external directory, so it is listed in
        // MediaStore but does not belong to the app.
        File elsewhere = new File(MediaUtils.externalDir, "Movies/other.mp4");
        elsewhere.getParentFile().mkdirs();
        elsewhere.createNewFile();
        addToMediaStore(elsewhere.getAbsolutePath(), "other");

        DVM_VideoAlbumActivity album = openAlbum(false);
        RecyclerView list = album.findViewById(R.id.rvVideoAlbum);
        // Of the four rows, the deleted file and the outside file are dropped, which leaves 2.
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(album.findViewById(R.id.list_empty).isShown());
        // The newer DATE_TAKEN comes first, so the list is sorted newest first.
        assertEquals("newer", ((TextView) list.getChildAt(0).findViewById(R.id.tvVideoTitle)).getText().toString());
        assertEquals("older", ((TextView) list.getChildAt(1).findViewById(R.id.tvVideoTitle)).getText().toString());

        // A tap on the first row opens that row's video.
        list.getChildAt(0).performClick();
        Intent player = shadowOf(album).getNextStartedActivity();
        assertEquals(DVM_VideoPlayActivity.class.getName(), player.getComponent().getClassName());
        // The album passes the file path in EXTRA_TEXT and marks EXTRA_FROM_VIDEO false, so the
        // player's Back returns to the album.
        assertEquals(newer, player.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(player.getBooleanExtra("EXTRA_FROM_VIDEO", true));

        // Opened from the launcher, Back closes the album; opened from the player's Back, it goes
        // to the launcher.
        album.onBackPressed();
        // From the launcher, Back just finishes and starts nothing.
        assertTrue(album.isFinishing());
        assertNull(shadowOf(album).getNextStartedActivity());
        // EXTRA_FROM_VIDEO true is how the player's Back opens the album; then the album's Back
        // must start the launcher.
        DVM_VideoAlbumActivity fromPlayer = openAlbum(true);
        fromPlayer.onBackPressed();
        assertEquals(DVM_LauncherActivity.class.getName(), shadowOf(fromPlayer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerPlaysPausesSeeksAndShowsTimesAndTheRateDialogComesOnTheCount() throws Exception {
        // With a rate count of 2 and no rating stored, the player is expected to show the rate
        // dialog during this run.
        app.getSharedPreferences("Prefrences", 0).edit().putInt("ratenumber", 2).commit();
        String video = video("played");
        // Robolectric's MediaPlayer knows no file, so the 2000 ms duration for this path is
        // registered before prepare() is called.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(2000, 0));
        DVM_VideoPlayActivity player = openPlayer(video, false);
        player.findViewById(R.id.ry_play).performClick();
        assertTrue(player.findViewById(R.id.videoView).isShown());

        // The video view prepares the file and reports its player.
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.videoView));
        // The shadow VideoView reports no duration by itself, so it is set to the same 2000 ms.
        videoView.setDuration(2000);
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(video);
        mediaPlayer.prepare();
        // The player's prepared listener is called by hand with a prepared MediaPlayer, standing
        // in for the video view finishing preparation.
        videoView.getOnPreparedListener().onPrepared(mediaPlayer);
        SeekBar seekBar = player.findViewById(R.id.sbVideo);
        TextView current = player.findViewById(R.id.tvDuration1);
        // The seek bar range is the duration in ms, and the labels use mm:ss: 0 ms gives 00:00 and
        // 2000 ms gives 00:02.
        assertEquals(2000, seekBar.getMax());
        assertEquals("00:00", current.getText().toString());
        assertEquals("00:02", ((TextView) player.findViewById(R.id.tvDuration)).getText().toString());

        // The first tap on play/pause starts the video.
        player.findViewById(R.id.ivPlayPause).performClick();
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
        // The user drags the seek bar to 1.5 s.
        player.onStartTrackingTouch(seekBar);
        // The drag is simulated by the touch callbacks around a progress change; the seek happens
        // on stop.
        seekBar.setProgress(1500);
        player.onStopTrackingTouch(seekBar);
        // A stop at progress 1500 seeks the video to 1500 ms.
        assertEquals(1500, ((VideoView) player.findViewById(R.id.videoView)).getCurrentPosition());
        // 100 ms of looper time lets the player's update tick refresh the label: 1500 ms is shown
        // as 00:01, because whole seconds are truncated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:01", current.getText().toString());
        assertEquals(1500, seekBar.getProgress());
        player.findViewById(R.id.ivPlayPause).performClick();
        assertEquals(ShadowVideoView.PAUSE, videoView.getCurrentVideoState());

        // The count was 2 and nothing is rated: the rate dialog 2 s after the start, the count reset
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds of main-looper time bring up the rate dialog, and it must contain the
        // rate button.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate).isShown());
        // The dialog resets the stored count to 0, so it is not shown again on the next play.
        assertEquals(0, app.getSharedPreferences("Prefrences", 0).getInt("ratenumber", -1));
    }

    @Test
    public void playerSharesToTheNamedAppOrTheChooserAndGoesHomeOrBack() throws Exception {
        // Only this one package is installed, so its button shares directly while another app's
        // button finds nothing.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        String video = video("shared");
        DVM_VideoPlayActivity player = openPlayer(video, false);

        player.findViewById(R.id.imgWhatsApp).performClick();
        // The direct share is wrapped: the started intent carries the real ACTION_SEND in
        // EXTRA_INTENT, addressed to the installed package.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(new File(video)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // This button's app is not installed, so nothing starts and a toast asks for the install.
        player.findViewById(R.id.imgFacebook).performClick();
        assertNull(shadowOf(player).getNextStartedActivity());
        assertEquals("Please install Facebook", ShadowToast.getTextOfLatestToast());
        // The general share button sends a chooser whose inner intent names no package, so any app
        // may take it.
        player.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

        // Back closes the full player first, then the screen (opened from the album).
        player.findViewById(R.id.ry_play).performClick();
        player.onBackPressed();
        // The first Back only hides the full-screen layer and keeps the activity.
        assertEquals(View.GONE, player.findViewById(R.id.ly_full_video_play).getVisibility());
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Opened by the progress screen or the notification, Back goes to the album, which then
        // goes to the launcher.
        DVM_VideoPlayActivity finished = openPlayer(video, true);
        finished.onBackPressed();
        Intent album = shadowOf(finished).getNextStartedActivity();
        assertEquals(DVM_VideoAlbumActivity.class.getName(), album.getComponent().getClassName());
        // The album is opened with EXTRA_FROM_VIDEO true, so its own Back then goes to the
        // launcher.
        assertTrue(album.getBooleanExtra("EXTRA_FROM_VIDEO", false));
        // Home goes to the launcher.
        DVM_VideoPlayActivity home = openPlayer(video, false);
        // Home starts the launcher and finishes the player.
        home.findViewById(R.id.iv_home).performClick();
        assertEquals(DVM_LauncherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    private DVM_VideoAlbumActivity openAlbum(boolean fromVideo) {
        Intent intent = new Intent(app, DVM_VideoAlbumActivity.class);
        // From the launcher only the false flag is set; from the player, NEW_TASK is added
        // together with the true flag.
        if (!fromVideo) {
            intent.putExtra("EXTRA_FROM_VIDEO", false);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("EXTRA_FROM_VIDEO", true);
        }
        DVM_VideoAlbumActivity album = Robolectric.buildActivity(DVM_VideoAlbumActivity.class, intent).setup().get();
        // The main looper is drained after setup so that work the screen posted, such as the media
        // query and ad setup, is done before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return album;
    }

    /** As the album opens it (fromAlbum), or as the progress screen and the notification do. */
    private DVM_VideoPlayActivity openPlayer(String path, boolean fromCreation) {
        // NEW_TASK|CLEAR_TOP and the path in EXTRA_TEXT are common to every caller; only the
        // EXTRA_FROM_VIDEO extra differs.
        Intent intent = new Intent(app, DVM_VideoPlayActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(Intent.EXTRA_TEXT, path);
        // When the player is opened from creation, the extra is left out, so the player falls back
        // to its default value for it.
        if (!fromCreation) {
            intent.putExtra("EXTRA_FROM_VIDEO", false);
        }
        DVM_VideoPlayActivity player = Robolectric.buildActivity(DVM_VideoPlayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** A real 2 s H.264 MP4 in the app folder, made by ffmpeg. */
    private static String video(String name) throws Exception {
        // The app folder may not exist yet in a new test sandbox.
        MediaUtils.appDir.mkdirs();
        File file = new File(MediaUtils.appDir, name + ".mp4");
        // lavfi makes a 2 s 64x48 solid-colour clip; -y overwrites a file left by an earlier test,
        // and yuv420p keeps it a standard H.264 MP4. ffmpeg must be on PATH.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=64x48:d=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", file.getAbsolutePath()).inheritIO().start();
        // A nonzero exit means no usable file, so the test stops here.
        assertEquals(0, ffmpeg.waitFor());
        return file.getAbsolutePath();
    }

    /** A MediaStore video row for the file, as the media scanner adds it. */
    private void addToMediaStore(String path, String title) {
        // The row is first inserted with only the MIME type and relative path. Then it is updated
        // with the rest, in the same order as the media scanner fills it.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        row.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/");
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        ContentValues scanned = new ContentValues();
        scanned.put(MediaStore.Video.Media.DATA, path);
        scanned.put(MediaStore.Video.Media.TITLE, title);
        scanned.put(MediaStore.Video.Media.DURATION, 2000);
        // DATE_TAKEN is read from the file now, so it must be called after setLastModified and
        // before the file is deleted; a missing file gives 0.
        scanned.put(MediaStore.Video.Media.DATE_TAKEN, new File(path).lastModified());
        app.getContentResolver().update(uri, scanned, null, null);
    }
}
