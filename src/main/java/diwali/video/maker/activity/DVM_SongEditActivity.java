/*
 * Lets the user cut a section out of a song and makes that section the project's music. onCreate
 * loads the track, either an in-app raw resource copied to a file or a serialized track from the
 * Intent, and prepares a MediaPlayer to read its real length. It then sizes both seek bars to that
 * length, and their listeners keep end at least minLength after start. While the screen is
 * resumed, loopSelection polls every 100 ms and jumps back to the start bar whenever playback
 * leaves the selection. Done runs an asynchronous ffmpeg stream-copy trim whose callback passes
 * the result to applySong, which stores it in MyApplication and closes the screen.
 */
package diwali.video.maker.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.coder.ffmpeg.call.IFFmpegCallBack;
import com.coder.ffmpeg.jni.FFmpegCommand;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.data.AppDataListener;
import diwali.video.maker.locale.LocaleHelper;
import diwali.video.maker.util.ViewUtils;
import diwali.video.maker.util2.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Trims the song chosen in DVM_SelectSongActivity: the selection between the start and end bars
 * plays in a loop, and Done writes it to an MP3 in MediaUtils.tempExtraDir that becomes the
 * project's music. The select-song screen then closes itself (finishOnResume) and the preview
 * reads songDuration.
 */
public class DVM_SongEditActivity extends AppCompatActivity {
    /** Set by the select-song screen before it opens this one. */
    public static boolean songChanged = false;
    /** Seconds of the song last applied. */
    public static int songDuration = 0;

    private static final String TAG = "DVM_SongEditActivity";
    // The shortest selection, in milliseconds (the whole song when it is shorter)
    private static final int MIN_LENGTH = 1000;

    private MyApplication app;
    private AppDataListener song;
    private MediaPlayer musicPlayer;
    /**
     * Built with the looper of the thread that creates the activity, so loopSelection runs on the
     * UI thread alongside the seek bar listeners.
     */
    private final Handler handler = new Handler();
    private SeekBar startSeekBar;
    private SeekBar endSeekBar;
    private TextView startTimeText;
    private TextView endTimeText;
    private View doneButton;
    /**
     * False until prepare succeeds; seeking from the start bar and starting playback in onResume
     * both require it, so an unplayable file leaves the bars usable but silent.
     */
    private boolean isPrepared = false;
    /**
     * Smallest gap kept between the bars: MIN_LENGTH, or the song's whole length when that is
     * shorter, e.g. a 600 ms clip gives 600, so the bars can still sit at 0 and 600.
     */
    private int minLength;

    // Keeps playback inside the selection.
    private final Runnable loopSelection = new Runnable() {
        @Override
        public void run() {
            // Reaching the end bar sends playback back to the start, and so does sitting before
            // the start bar after the user moved it forward.
            if (musicPlayer.getCurrentPosition() >= endSeekBar.getProgress()
                    || musicPlayer.getCurrentPosition() < startSeekBar.getProgress()) {
                musicPlayer.seekTo(startSeekBar.getProgress());
            }
            // Re-posts itself; onPause and saveSong remove it, so the loop only runs while the
            // screen is resumed and no trim is in progress.
            handler.postDelayed(this, 100);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved language (default "en") before any resource is
        // resolved, so the layout and toasts use that locale.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, newBase.getSharedPreferences("Prefrences", Context.MODE_PRIVATE).getString("language", "en")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewUtils.setNavigationBarBlack(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvm_activity_song_edit);
        app = MyApplication.getInstance();
        startSeekBar = findViewById(R.id.sb_start);
        endSeekBar = findViewById(R.id.sb_end);
        startTimeText = findViewById(R.id.tv_start_time);
        endTimeText = findViewById(R.id.tv_end_time);
        doneButton = findViewById(R.id.iv_done);

        // In-app songs arrive as an index and are copied to a file first; any other song arrives
        // as a serialized AppDataListener under "BUNDLE".
        if (getIntent().getBooleanExtra("default_song", false)) {
            song = loadInAppSong(getIntent().getIntExtra("position", 0));
        } else {
            song = (AppDataListener) getIntent().getSerializableExtra("BUNDLE");
        }
        ((TextView) findViewById(R.id.tv_song_name)).setText(song.getName());

        musicPlayer = new MediaPlayer();
        try {
            // Prepared synchronously so the real duration is known before the bars are sized; it
            // replaces whatever duration the track carried. On failure, song.duration keeps its
            // earlier value and isPrepared stays false.
            musicPlayer.setDataSource(song.path);
            musicPlayer.prepare();
            song.duration = musicPlayer.getDuration();
            isPrepared = true;
        } catch (Exception e) {
            Log.e(TAG, "song not playable: " + e);
        }
        // Bars count milliseconds: a 185000 ms song gives both bars a max of 185000, with start at
        // 0 and end at 185000, so the whole song starts out selected.
        int duration = (int) song.duration;
        minLength = Math.min(MIN_LENGTH, duration);
        startSeekBar.setMax(duration);
        endSeekBar.setMax(duration);
        endSeekBar.setProgress(duration);
        showTimes();

        startSeekBar.setOnSeekBarChangeListener(new RangeChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Pushing start past end - minLength snaps it back, e.g. end 10000 with minLength
                // 1000 turns 9500 into 9000. The setProgress call re-enters this listener with
                // fromUser false, which updates the times without moving the player.
                if (progress > endSeekBar.getProgress() - minLength) {
                    seekBar.setProgress(endSeekBar.getProgress() - minLength);
                    return;
                }
                showTimes();
                // Only user drags seek the player, so snaps and the initial setup leave playback
                // where it is.
                if (fromUser && isPrepared) {
                    musicPlayer.seekTo(progress);
                }
            }
        });
        endSeekBar.setOnSeekBarChangeListener(new RangeChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirror of the start rule: end may not come within minLength of start, so start
                // 4000 gives an end of at least 5000.
                if (progress < startSeekBar.getProgress() + minLength) {
                    seekBar.setProgress(startSeekBar.getProgress() + minLength);
                    return;
                }
                showTimes();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSong();
            }
        });
    }

    /**
     * In-app songs come as an index into the select-song screen's list; the raw music is copied to
     * a file, which ffmpeg and the video export need.
     */
    private AppDataListener loadInAppSong(int position) {
        // position selects both the raw resource and the label, so it must be 0 to 2; the copy is
        // written to music_1.mp3 to music_3.mp3 and overwritten on each visit.
        int[] songIds = {R.raw._1, R.raw._2, R.raw._3};
        String[] names = {"Music 1", "Music 2", "Music 3"};
        AppDataListener data = new AppDataListener();
        data.setName(names[position]);
        File songFile = new File(MediaUtils.tempExtraDir, "music_" + (position + 1) + ".mp3");
        data.path = songFile.getAbsolutePath();
        try {
            MediaUtils.tempExtraDir.mkdirs();
            InputStream in = getResources().openRawResource(songIds[position]);
            FileOutputStream out = new FileOutputStream(songFile);
            byte[] buff = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at end of stream. A failure is only
            // logged, so the returned track still points at a file that may be missing or partial.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "in-app song not copied: " + e);
        }
        return data;
    }

    private void showTimes() {
        startTimeText.setText(MediaUtils.formatDuration(startSeekBar.getProgress()));
        endTimeText.setText(MediaUtils.formatDuration(endSeekBar.getProgress()));
    }

    /** Writes the selection to a new MP3; the paths go into ffmpeg's concat lists, so no quote. */
    private void saveSong() {
        // Both values are bar positions in milliseconds, e.g. start 12000 and end 42000 trim 30000
        // ms.
        final int start = startSeekBar.getProgress();
        final int length = endSeekBar.getProgress() - start;
        // The export repeats the track until it covers the video, so it needs a length.
        if (length <= 0) {
            Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            return;
        }
        // Done stays disabled for the whole trim so it cannot start twice; onResume reads it to
        // keep the song paused meanwhile, and onError re-enables it.
        doneButton.setEnabled(false);
        handler.removeCallbacks(loopSelection);
        if (musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
        MediaUtils.tempExtraDir.mkdirs();
        // The timestamp keeps each trim in its own file.
        final File trimmedFile = new File(MediaUtils.tempExtraDir, "song_" + System.currentTimeMillis() + ".mp3");
        // -ss before -i seeks in the input, -t limits the output to the selection's length, -vn
        // drops any picture stream, and -c copy writes the audio without re-encoding it.
        FFmpegCommand.runAsync(new String[]{"ffmpeg ", "-y", "-ss", seconds(start), "-t", seconds(length), "-i", song.path,
                "-vn", "-c", "copy", trimmedFile.getAbsolutePath()}, new IFFmpegCallBack() {
            @Override
            public void onComplete() {
                // The requested length, not a measured one, becomes the new duration.
                applySong(trimmedFile.getAbsolutePath(), length);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "trim onError: " + e);
                // The whole song serves when the export can use it as it is.
                if (song.path.endsWith(".mp3") && !song.path.contains("'")) {
                    applySong(song.path, song.duration);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    doneButton.setEnabled(true);
                }
            }
        });
    }

    private static String seconds(long millis) {
        // Seconds with three decimals and a dot separator in every locale, e.g. 12345 ms gives
        // "12.345".
        return String.format(Locale.US, "%.3f", millis / 1000f);
    }

    /** Makes the track the project's music; duration is in milliseconds. */
    private void applySong(String path, long duration) {
        // Overwrites the shared track object, so the path and duration stored in MyApplication are
        // the trimmed ones.
        song.path = path;
        song.duration = duration;
        app.setMusicData(song);
        // Rounded down to whole seconds but never below 1: 30500 ms gives 30, and 400 ms gives 1.
        songDuration = (int) Math.max(1, duration / 1000);
        // Set before finish() so the flag is already in place when the select-song screen resumes.
        DVM_SelectSongActivity.finishOnResume = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback starts on every resume rather than in onCreate; a disabled Done means a trim is
        // still running, so the song stays paused.
        if (isPrepared && doneButton.isEnabled()) {
            musicPlayer.start();
            handler.post(loopSelection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loop is removed before pausing, so no ticks run while the screen is hidden; the play
        // position is kept for the next resume.
        handler.removeCallbacks(loopSelection);
        if (musicPlayer.isPlaying()) {
            musicPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources.
        musicPlayer.release();
        super.onDestroy();
    }

    /** A seek bar listener that only needs onProgressChanged. */
    private abstract static class RangeChangeListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Touch start and stop need no action, so subclasses only implement onProgressChanged.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
