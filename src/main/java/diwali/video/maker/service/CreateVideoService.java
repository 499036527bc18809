/*
 * Renders the user's prepared image frames into an MP4 with ffmpeg, running as a foreground
 * service that shows progress in a notification. onHandleIntent posts that notification and calls
 * createVideo. createVideo works out the length in seconds, waits for
 * ImageCreatorService.finished, and writes the frame paths into a concat list in the temp folder.
 * Without music, one ffmpeg pass encodes that list; with music, mergeAudio first loops the track
 * into audio.mp3, and its callback runs mergeImages, which encodes the frames with that audio and
 * an optional frame image. With overlays enabled, the finished pass hands its file to
 * overlayAndSave for a second pass, and each pass fills half the progress bar. Each callback that
 * ends a run clears temp files, resets the app's video state and leaves the foreground; a finished
 * run, including one whose overlay pass fails, also registers the file in MediaStore and posts a
 * notification that opens the player.
 */
package diwali.video.maker.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.coder.ffmpeg.call.IFFmpegCallBack;
import com.coder.ffmpeg.jni.FFmpegCommand;

import diwali.video.maker.EditCallback;
import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.activity.DVM_ProgressActivity;
import diwali.video.maker.activity.DVM_VideoPlayActivity;
import diwali.video.maker.effect.EffectConfig;
import diwali.video.maker.util.BitmapUtils;
import diwali.video.maker.util2.MediaUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * As an IntentService it runs onHandleIntent on a worker thread; the ffmpeg work starts there but
 * goes on in runAsync callbacks, which chain the passes and end the run.
 */
public class CreateVideoService extends IntentService {

    /**
     * Progress notification built once in onHandleIntent; each progress and finish step changes
     * its text or bar and posts it again under id 1001, the id the service went foreground with.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onHandleIntent; the progress and finish updates need it set before they run.
     */
    private NotificationManager notificationManager;

    /**
     * Application singleton holding the selected images, frame paths, music, overlay settings and
     * edit callback; assigned at the start of onHandleIntent, before any other method here reads
     * it.
     */
    MyApplication app;

    /**
     * Used by the system to create the service; the name passed on becomes the worker thread's
     * name.
     */
    public CreateVideoService() {
        this(CreateVideoService.class.getName());
    }

    public CreateVideoService(String name) {
        super(name);
    }


    /**
     * Set by mergeAudio: the concat list of repeated music entries and the joined track it
     * produces, which mergeImages then reads as its audio input.
     */
    private File audioFile, audioListFile;
    /**
     * Target length in seconds, computed once in createVideo; it sizes the looped audio, is passed
     * as ffmpeg's -t limit in mergeImages and overlayAndSave, and becomes the MediaStore duration.
     */
    private float durationSeconds;

    /**
     * Writes the overlay concat list so the overlay images repeat in order, one entry per video
     * frame. With 25 frames and 10 overlay images, cycles is 2, giving 20 entries, and the 5
     * missing ones are the first 5 images, for 25 in all. The old list is deleted first because
     * appendConcatEntry only appends.
     */
    private void buildConcatList() {
        new File(MyApplication.overlayListPath).delete();
        // Integer division; with fewer frames than overlay images cycles is 0, the list still
        // starts with one full copy, difference comes out negative, and the longer list is cut off
        // by the -t limit in overlayAndSave.
        int cycles = app.videoImages.size() / app.getOverlayImages().size();
        List<String> listImages = new ArrayList<>(app.getOverlayImages());
        List<String> eachImages = new ArrayList<>(app.getOverlayImages());
        //format a list of images which will just loop without break as per duration
        for (int i = 0; i < cycles - 1; i++) {
            // eachImages already holds one copy, so cycles - 1 more make cycles copies in total.
            eachImages.addAll(listImages);
        }
        if (eachImages.size() != app.videoImages.size()) {
            // When cycles is at least 1 this remainder is smaller than the overlay list, so get(j)
            // stays in range.
            int difference = app.videoImages.size() - eachImages.size();
            for (int j = 0; j < difference; j++) {
                eachImages.add(listImages.get(j));
            }
        }
        //update the list to file
        for (int j = 0; j < eachImages.size(); j++) {
            // Each line uses ffmpeg's concat-demuxer syntax, file 'path'.
            appendConcatEntry(String.format("file '%s'", eachImages.get(j)));
        }
    }

    /**
     * Forwards a percentage to the edit callback if one is registered; it is called straight from
     * the ffmpeg progress callbacks without switching threads.
     */
    private void updateProgress(double value) {
        EditCallback callback = app.getEditCallback();
        if (callback != null) {
            callback.onValueChanged((float) value);
        }
    }

    /**
     * Set when createVideo starts; each finish message shows the time elapsed since then.
     */
    long startTime;

    /**
     * Starts the run: does nothing unless more than two images are selected, then computes
     * durationSeconds, waits for the frames, writes video.txt and either encodes it directly or
     * hands off to mergeAudio when music is chosen. It returns once the first ffmpeg job is
     * started; the rest happens in callbacks.
     */
    private void createVideo() {
        startTime = System.currentTimeMillis();
        // Length is frame count over 15 fps: n - 1 transitions of TRANSITION_FRAMES each plus 11 *
        // (1 + image duration) frames per image, truncated to whole seconds by the int cast. With
        // n = 3, an image duration of 1 and, if TRANSITION_FRAMES were 20: (2 * 20 + 3 * 22) / 15
        // = 106 / 15 = 7.07, stored as 7.
        if (app.getSelectedImages().size() > 2) {
            //needed to calculate duration.  Here the clocks transitions around 11 frames
            durationSeconds = (int) ((
                    +((app.getSelectedImages().size() - 1) * ((int) EffectConfig.TRANSITION_FRAMES)) //add transition frames -1
                            + app.getSelectedImages().size() * (11 * (1 + app.getImageDuration()))) //add frames for waste display time on each clock
                    / 15f);
            // Next the thread loops without sleeping until ImageCreatorService.finished turns
            // true; only then are the frame paths read.
            System.out.println("total seconds ++" + durationSeconds);
            // wait until the image frames are ready
            while (!ImageCreatorService.finished)
                ;
            Log.e("createVideo", "video create start");
            // video.txt is deleted before the list is rebuilt because appendVideoList only
            // appends; the empty check comes after, so an empty frame list ends here with no
            // ffmpeg job started.
            new File(MediaUtils.tempDir, "video.txt").delete();
            if (app.videoImages == null || app.videoImages.size() == 0) {
                return;
            }
            for (int i = 0; i < app.videoImages.size(); i++) {
                // One entry per frame in order; the encoder reads them at 15 fps, so each entry is
                // one frame of the timeline.
                appendVideoList(String.format("file '%s'", app.videoImages.get(i)));
            }
            final String videoPath = new File(MediaUtils.tempDir, "video.txt").getAbsolutePath();
            // A fresh timestamped name in the app folder; if an overlay pass follows, this file is
            // only that pass's input and is deleted after it.
            final String savedVideoPath = new File(MediaUtils.appDir, newVideoFileName()).getAbsolutePath();
            if (app.getMusicData() == null) {
                // No music: -r 15 before -i sets the input rate for the image list, -r 30 after it
                // sets the output rate, and -safe 0 lets the list hold absolute paths.
                FFmpegCommand.runAsync(new String[]{"ffmpeg ", "-r", String.valueOf(15f), "-f", "concat", "-safe", "0", "-i", videoPath,
                        "-r", "30", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", savedVideoPath}, new IFFmpegCallBack() {
                    @Override
                    public void onComplete() {
                        // With overlays on, this pass is only the first half; overlayAndSave
                        // writes the final file and ends the run.
                        if (app.isOverlayEnabled()) {
                            overlayAndSave(savedVideoPath);
                        } else {
                            // Turns the progress bar off and shows the elapsed time under id 1001,
                            // which showCompletionNotification posts under again just below.
                            notificationBuilder.setContentText(getString(R.string.video_created) + " :" + MediaUtils.formatDuration(System.currentTimeMillis() - startTime)).setProgress(0, 0, false);
                            notificationManager.notify(1001, notificationBuilder.build());
                            // Finish sequence, the same in each finishing path: MediaStore row,
                            // media scan broadcast, cleared selection, completion notification,
                            // then the UI callback.
                            registerVideo(savedVideoPath);
                            try {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(new File(savedVideoPath))));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            app.clearAllSelection();
                            showCompletionNotification(savedVideoPath);
                            // to update the progress
                            // The EditCallback is delivered on the main thread, since this
                            // callback may run on another thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    EditCallback callback = app.getEditCallback();
                                    if (callback != null) {
                                        callback.onValueChanged(100);
                                        callback.onTextChanged(savedVideoPath);
                                    }
                                }
                            });
                            // Temp files go only after the final file is written and registered,
                            // then the app's video state is reset to 0.
                            MediaUtils.deleteTempFilesAsync();
                            app.setVideoState(0);
                            // On O and later the service leaves the foreground with false, so the
                            // completion notification stays; older versions call stopSelf instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                stopForeground(false);
                            } else {
                                stopSelf();
                            }
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        Log.e("CreateVideoService", "onProgress: ++++" + progress);
                        // When an overlay pass follows, this pass fills only 0 to 50: progress 80
                        // gives 80 * 50 / 100 = 40; without overlays the value passes through
                        // unchanged. Values above 100 are dropped.
                        int percentage = progress * (app.isOverlayEnabled() ? 50 : 100) / 100;
                        if (percentage <= 100) {
                            updateProgress(percentage);
                            notificationBuilder.setContentText(percentage + "%");
                            notificationBuilder.setProgress(100, percentage, false);
                            notificationManager.notify(1001, notificationBuilder.build());
                        }
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("CreateVideoService", " no musiconError: ++" + e);
                        // A failed first pass ends the run without registering anything.
                        endFailedRun();
                    }
                });
                System.gc();
            } else {

                // With music the audio track is built first, and its completion callback runs
                // mergeImages on the same video.txt.
                mergeAudio();
            }
        }
    }

    /**
     * Second pass when overlays are on: lays the looping overlay images from buildConcatList over
     * the first-pass video and trims to durationSeconds. On success the first-pass file is deleted
     * and the new file is the result; on failure the first-pass file is kept and reported as the
     * result, so a video without overlays still comes out.
     */
    private void overlayAndSave(final String videoPath) {
        String concatList = MyApplication.overlayListPath;
        final String finalPath = new File(MediaUtils.appDir, newVideoFileName()).getAbsolutePath();
        final File videoFile = new File(videoPath);
        //if graphic overlay is true, we have to split the video creation to 2 phases.
        buildConcatList();
        // Input 0 is the first-pass video and input 1 the overlay list read at 15 fps; the overlay
        // filter draws input 1 over input 0 from the top-left, and -t keeps the output to
        // durationSeconds even if the overlay list runs longer.
        FFmpegCommand.runAsync(new String[]{"ffmpeg ", "-y", "-i", videoPath, "-r", String.valueOf(15f), "-f", "concat", "-safe", "0",
                "-i", concatList, "-filter_complex", "overlay",
                "-t", String.valueOf(durationSeconds),
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2", finalPath}, new IFFmpegCallBack() {
            @Override
            public void onComplete() {
                // The first-pass file is only an intermediate once this pass has succeeded.
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                notificationBuilder.setContentText(getString(R.string.video_created) + " :" + MediaUtils.formatDuration(System.currentTimeMillis() - startTime)).setProgress(0, 0, false);
                notificationManager.notify(1001, notificationBuilder.build());
                registerVideo(finalPath);
                try {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(finalPath))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                app.clearAllSelection();
                showCompletionNotification(finalPath);
                // to update the progress
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EditCallback callback = app.getEditCallback();
                        if (callback != null) {
                            callback.onValueChanged(100);
                            callback.onTextChanged(finalPath);
                        }
                    }
                });
                MediaUtils.deleteTempFilesAsync();
                app.setVideoState(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(false);
                } else {
                    stopSelf();
                }
            }

            @Override
            public void onProgress(int progress) {
                Log.e("CreateVideoService", "onProgress: overlay++" + progress);
                // Second half of the bar: progress 0 to 100 maps to 50 to 100, so 60 gives 50 + 30
                // = 80.
                int percentage = 50 + progress / 2;
                Log.e("CreateVideoService", "onProgress: overlay prog++" + percentage);
                if (percentage <= 100) {
                    updateProgress(percentage);
                    notificationBuilder.setContentText(percentage + "%");
                    notificationBuilder.setProgress(100, percentage, false);
                    notificationManager.notify(1001, notificationBuilder.build());
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e("CreateVideoService", "OverlayImages onError: +++" + e);
                // Falls back to the first-pass video: it is registered, scanned and announced as a
                // finished video would be, with videoPath in place of finalPath.
                notificationBuilder.setContentText(getString(R.string.video_created) + " :" + MediaUtils.formatDuration(System.currentTimeMillis() - startTime)).setProgress(0, 0, false);
                notificationManager.notify(1001, notificationBuilder.build());
                registerVideo(videoPath);
                try {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(videoPath))));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                app.clearAllSelection();
                showCompletionNotification(videoPath);
                // to update the progress
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EditCallback callback = app.getEditCallback();
                        if (callback != null) {
                            callback.onValueChanged(100);
                            callback.onTextChanged(videoPath);
                        }
                    }
                });
                MediaUtils.deleteTempFilesAsync();
                app.setVideoState(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(false);
                } else {
                    stopSelf();
                }
                System.out.println("fail overlay++");

            }
        });
        System.gc();
    }

    /**
     * Ends a run whose ffmpeg pass failed: temp files cleared, state reset, the ongoing
     * notification taken away with the service's foreground state.
     */
    private void endFailedRun() {
        MediaUtils.deleteTempFilesAsync();
        app.setVideoState(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true removes the progress notification, where the finishing paths pass false to keep
            // theirs.
            stopForeground(true);
        } else {
            stopSelf();
        }
    }

    /**
     * Registers the finished video in MediaStore's Video table, with what the album reads (path,
     * title, date taken, duration in milliseconds from durationSeconds). Registration errors are
     * swallowed, and the callers' scan broadcast still runs.
     */
    private void registerVideo(String path) {
        try {
            ContentValues values = new ContentValues(6);
            values.put(MediaStore.Video.Media.SIZE, new File(path).length());
            values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.ARTIST, (String) getResources().getText(R.string.artist_name));
            // durationSeconds already holds whole seconds, so the stored value is a multiple of
            // 1000 ms, for example 7 s gives 7000.
            values.put(MediaStore.Video.Media.DURATION, durationSeconds * 1000f);
            // Title is the file name without its .mp4 suffix.
            values.put(MediaStore.Video.Media.TITLE, new File(path).getName().replace(".mp4", ""));
            values.put(MediaStore.Video.Media.DATE_TAKEN, new File(path).lastModified());
            Uri uri = app.getAppContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // The provider names a new row's file itself, so the row is then pointed at the video.
            values.put(MediaStore.Video.Media.DATA, path);
            app.getAppContext().getContentResolver().update(uri, values, null, null);
        } catch (Exception ignored) {

        }
    }

    private String newVideoFileName() {
        // Names are unique to the millisecond, so the overlay pass never writes over its own input,
        // which ffmpeg refuses.
        return "video_" + new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss_SSS", Locale.ENGLISH).format(new Date()) + ".mp4";
    }

    /**
     * Appends one line to audio.txt in the temp folder, creating the folder and file first if
     * needed. Each call opens and closes the file, so lines pile up across calls unless the caller
     * deletes the file first, as mergeAudio does.
     */
    public static void appendAudioList(final String s) {
        if (!MediaUtils.tempDir.exists()) {
            MediaUtils.tempDir.mkdirs();
        }
        File file = new File(MediaUtils.tempDir, "audio.txt");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileWriter writer = new FileWriter(file, true);
            BufferedWriter buf = new BufferedWriter(writer);
            buf.append(s);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds audio.mp3 as the chosen track repeated until it covers durationSeconds, then starts
     * mergeImages when that ffmpeg job completes. Old copies of the list and output are deleted
     * first because the list is only appended to.
     */
    private void mergeAudio() {
        if (app.getMusicData() != null) {
            audioListFile = new File(MediaUtils.tempDir, "audio.txt");
            audioFile = new File(MediaUtils.appDir, "audio.mp3");
            audioFile.delete();
            audioListFile.delete();
            int i = 0;
            // One entry is written before each check, so the list ends with one more entry than
            // the smallest i where i times the track length reaches the video length. A 7 s video
            // and a 3 s track: entries go in at i = 0, 1, 2 and 3, giving 12 s of audio, which
            // mergeImages trims with -t.
            while (true) {
                appendAudioList(String.format("file '%s'", app.getMusicData().path));
                Log.e("audio", i + " is D  " + (durationSeconds * 1000) + "___" + (app.getMusicData().duration * i));
                if (durationSeconds * 1000 > (app.getMusicData().duration * i)) {        //check list is over duration
                    i++;
                } else {
                    break;
                }
            }


            // -c copy joins the repeated entries without re-encoding; every entry names the same
            // file, so they share one format.
            FFmpegCommand.runAsync(new String[]{"ffmpeg ", "-y", "-f", "concat", "-safe", "0", "-i", audioListFile.getAbsolutePath(),
                    "-c", "copy", "-preset", "ultrafast", "-ac", "2", audioFile.getAbsolutePath()}, new IFFmpegCallBack() {
                @Override
                public void onComplete() {
                    // audioFile is complete here, and mergeImages reads it as its audio input.
                    mergeImages();
                    System.out.println("audio success");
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
                    System.out.println("fail audio");
                    Log.e("CreateVideoService", "fail audio onError: " + e);
                    endFailedRun();
                }
            });
            System.gc();
        }
    }


    /**
     * Same appending helper as appendAudioList, for video.txt; createVideo deletes the file before
     * writing a run's frames.
     */
    public static void appendVideoList(final String s) {
        if (!MediaUtils.tempDir.exists()) {
            MediaUtils.tempDir.mkdirs();
        }
        File file = new File(MediaUtils.tempDir, "video.txt");
        Log.d("FFMPEG", "File append " + s);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileWriter writer = new FileWriter(file, true);
            BufferedWriter buf = new BufferedWriter(writer);
            buf.append(s);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the frame list together with audio.mp3, optionally under a full-frame image, into a
     * new file in the app folder. It runs only from mergeAudio's completion callback, which has
     * set audioFile.
     */
    private void mergeImages() {
        String videoPath = new File(MediaUtils.tempDir, "video.txt").getAbsolutePath();
        final String finalPath = new File(MediaUtils.appDir, newVideoFileName()).getAbsolutePath();
        String[] commands;
        // A non-zero selected frame is a drawable resource id, decoded below; 0 means no frame and
        // takes the second command.
        if (app.getSelectedFrame() != 0) {
            //copy the clock image to storage
            if (!MediaUtils.frameFile.exists()) {
                try {
                    Bitmap bitmap =  BitmapFactory.decodeResource(getResources(), app.getSelectedFrame());
                    if(bitmap.getWidth()!=MyApplication.videoWidth || bitmap.getHeight()!=MyApplication.videoHeight){
                        bitmap = BitmapUtils.centerCrop(bitmap,MyApplication.videoWidth,MyApplication.videoHeight);
                    }
                    FileOutputStream out = new FileOutputStream(MediaUtils.frameFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    bitmap.recycle();
                    System.gc();
                } catch (Exception ignored) {
                }
            }
            // Inputs: 0 the frame list at 15 fps, 1 the frame image, 2 the audio. overlay=0:0
            // draws the image over the frames from the top-left corner, and -t cuts the output at
            // durationSeconds, since the looped audio is usually longer.
            commands = new String[]{"ffmpeg ", "-y", "-r", String.valueOf(15f), "-f", "concat", "-safe", "0", "-i", videoPath,
                    "-i", MediaUtils.frameFile.getAbsolutePath(), "-i", audioFile.getAbsolutePath(),
                    "-filter_complex", "overlay= 0:0", "-strict", "experimental",
                    "-t", String.valueOf(durationSeconds), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2", finalPath};
        } else {
            // Without a frame image the list and the audio are only muxed, again trimmed by -t.
            commands = new String[]{"ffmpeg ", "-y", "-r", String.valueOf(15f), "-f", "concat", "-safe", "0", "-i", videoPath,
                    "-i", audioFile.getAbsolutePath(),
                    "-strict", "experimental", "-t", String.valueOf(durationSeconds), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2", finalPath};
        }
        FFmpegCommand.runAsync(commands, new IFFmpegCallBack() {
            @Override
            public void onComplete() {
                // With overlays on, this file becomes the input of the second pass rather than the
                // result.
                if (app.isOverlayEnabled()) {
                    overlayAndSave(finalPath);
                } else {
                    // Same finish sequence as the no-music path in createVideo.
                    notificationBuilder.setContentText("Video created :" + MediaUtils.formatDuration(System.currentTimeMillis() - startTime)).setProgress(0, 0, false);
                    notificationManager.notify(1001, notificationBuilder.build());
                    registerVideo(finalPath);
                    try {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(finalPath))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    app.clearAllSelection();
                    showCompletionNotification(finalPath);
                    // to update the progress
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            EditCallback callback = app.getEditCallback();
                            if (callback != null) {
                                callback.onValueChanged(100);
                                callback.onTextChanged(finalPath);
                            }
                        }
                    });
                    MediaUtils.deleteTempFilesAsync();
                    app.setVideoState(0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(false);
                    } else {
                        stopSelf();
                    }
                }
            }

            @Override
            public void onProgress(int progress) {
                Log.e("CreateVideoService", "onProgress: +++++" + progress);
                if (progress <= 100) {
                    // Overlay runs scale this pass into 0 to 50 of the bar, so 70 gives 35;
                    // reports above 100 are ignored.
                    int percentage = (int) ((app.isOverlayEnabled() ? 0.5f : 1f) * progress);
                    Log.e("CreateVideoService", "onProgress: prog+++" + percentage);
                    if (percentage <= 100) {
                        updateProgress(percentage);
                        notificationBuilder.setContentText(percentage + "%");
                        notificationBuilder.setProgress(100, percentage, false);
                        notificationManager.notify(1001, notificationBuilder.build());
                    }
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(Throwable e) {
                System.out.println("fail +++");
                Log.e("CreateVideoService", "onError: merge image fail++" + e);
                // A failed merge ends the run without registering anything.
                endFailedRun();
            }
        });
        System.gc();

    }

    /**
     * Posts the finished-video notification on channel "default" under id 1001, so it replaces the
     * progress notification. Tapping it opens DVM_VideoPlayActivity with the video path in
     * EXTRA_TEXT; FLAG_UPDATE_CURRENT puts the newest path into the pending intent with request
     * code 0.
     */
    private void showCompletionNotification(final String path) {
        String id = "default";
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id is the one onHandleIntent registers without sound; here the channel is
            // created again with the notification sound and vibration.
            NotificationChannel mChannel = new NotificationChannel(id, "YOUR_CHANNEL_NAME", importance);
            mChannel.setDescription("YOUR_NOTIFICATION_CHANNEL_DISCRIPTION");
            mChannel.setSound(soundUri, null);
            mChannel.enableVibration(true);
            nm.createNotificationChannel(mChannel);
        }
        Intent newIntent = new Intent(this, DVM_VideoPlayActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra(Intent.EXTRA_TEXT, path);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Resources res = this.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
        builder.setContentIntent(contentIntent).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.notification).setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher)).
                setWhen(System.currentTimeMillis()).setColor(getResources().getColor(R.color.m_dark_red)).setAutoCancel(true)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getString(R.string.video_created));
        builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        Notification notification = builder.build();
        // DEFAULT_ALL asks for the default sound, vibration and lights on versions that read
        // defaults rather than the channel.
        notification.defaults |= Notification.DEFAULT_ALL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;

        if (nm != null) {
            nm.notify(1001, notification);
        }
    }

    /**
     * Appends one line to the overlay list at overlayListPath, making sure appDir exists first;
     * buildConcatList deletes the list before writing a run's entries.
     */
    public void appendConcatEntry(final String s) {
        if (!MediaUtils.appDir.exists()) {
            MediaUtils.appDir.mkdirs();
        }
        File file = new File(MyApplication.overlayListPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileWriter writer = new FileWriter(file, true);
            BufferedWriter buf = new BufferedWriter(writer);
            buf.append(s);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Entry point on the worker thread: sets up the progress notification, makes the service a
     * foreground service under id 1001, then calls createVideo. The intent's contents are not
     * read.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {

        // Must come first: every later step reads app.
        app = MyApplication.getInstance();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later the channel has no sound or vibration, so progress updates stay quiet;
        // setOnlyAlertOnce keeps repeat posts from alerting again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "default";
            String CHANNEL_NAME = "YOUR_CHANNEL_NAME";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("YOUR_NOTIFICATION_CHANNEL_DISCRIPTION");
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Tapping the progress notification opens DVM_ProgressActivity, clearing activities above
        // an existing instance.
        Intent newIntent = new Intent(this, DVM_ProgressActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newIntent, 0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");

        notificationBuilder = builder.setContentIntent(contentIntent).setPriority(NotificationCompat.PRIORITY_DEFAULT).setProgress(100, 0, false)
                .setContentTitle(getString(R.string.creating_video)).setContentText(getString(R.string.creating_video)).setSmallIcon(R.drawable.notification)
                .setLargeIcon(icon).setColor(getResources().getColor(R.color.m_dark_red)).
                        setOnlyAlertOnce(true).setOngoing(true).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_PROGRESS);

        Notification notification = notificationBuilder.build();
        // These flags go only on the copy passed to startForeground; later posts come from
        // notificationBuilder, which marks them ongoing through setOngoing.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.defaults = Notification.DEFAULT_ALL;

        // Posts the first progress state; startForeground below uses the same id, so its flagged
        // copy takes this one's place.
        notificationManager.notify(1001, notificationBuilder.build());

        startForeground(1001, notification);

        // createVideo returns once the first ffmpeg job is started, or at once when there are too
        // few images or no frames.
        createVideo();
    }
}
