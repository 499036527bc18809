/*
 * Turns the user's selected images into a numbered sequence of JPEG frames for a video, and
 * records each frame's path in order in the shared application's videoImages list. Each intent
 * resets the shared state and runs createImages on the service's worker thread. createImages walks
 * the images in consecutive pairs: renderFrame writes the still (optionally zoomed) frames of the
 * current image, then a theme transition blending into the next image is written into the same
 * folder. The final image gets only its stills, in a folder named "Last". The zoom-effect list,
 * transition themes, preview bitmaps and the isBreak cancel flag all live in MyApplication, and
 * isBreak is polled throughout so that a cancel stops work early.
 */
package diwali.video.maker.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.effect.EffectConfig;
import diwali.video.maker.listener.CreationListener;
import diwali.video.maker.theme.Theme;
import diwali.video.maker.util.BitmapUtils;
import diwali.video.maker.util2.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/* Renders the frames of the selected images, with effects and transitions, into JPEG files. */
public class ImageCreatorService extends IntentService {


    /**
     * Shared application state, set in onCreate; it holds the image, effect, theme and output-path
     * lists that every method here reads or appends to.
     */
    MyApplication app;
    /**
     * Static and volatile so other threads can read it. It is cleared at the start of each intent
     * and set once the last image is processed, even after a cancel.
     */
    public static volatile boolean finished = false;
    private String tag = "ImageCreatorService";
    /**
     * Image duration read once in onCreate; it sets how many still frames each image gets (see
     * createImages).
     */
    float scale;
    /**
     * Listener taken from MyApplication in onCreate; its onComplete runs only when a run ends
     * without a cancel.
     */
    CreationListener callback;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Android creates the service through this no-argument constructor; the class name becomes the
     * IntentService worker thread's name.
     */
    public ImageCreatorService() {
        this(ImageCreatorService.class.getName());
    }

    public ImageCreatorService(String name) {
        super(name);
    }

    /* Picks a random zoom effect for the given position and returns its first frame. */
    private Bitmap applyEffectAt(int position, int frameCount, Bitmap mBitmap) {
        // Cancelled runs and runs without zoom get the input bitmap back unchanged.
        if (MyApplication.isBreak || !this.app.zoomEnabled) {
            return mBitmap;
        }
        Random random = new Random();
        EffectConfig.Effect effect = EffectConfig.ZOOM_EFFECTS[random.nextInt(EffectConfig.ZOOM_EFFECTS.length)];
        // The random effect is stored only when position equals the list size, so the list grows
        // by appending. Either way, the random effect, not any stored one, is prepared and
        // returned.
        if (position < 0 || app.getZoomEffects().size() == 0 || position >= app.getZoomEffects().size()) {
            if (app.getZoomEffects().size() == position) {
                Log.e(tag, "CreateEffectone: position++" + position);
                Log.e(tag, "CreateEffectone: size++" + app.getZoomEffects().size());
                app.getZoomEffects().add(position, effect);
            }
        } else if (app.getZoomEffects().get(position) == null && app.getZoomEffects().size() == position) {
            Log.e(tag, "CreateEffectone: position++" + position);
            Log.e(tag, "CreateEffectone: size++" + app.getZoomEffects().size());
            app.getZoomEffects().add(position, effect);
        }
        // The caller passes the full three-part timeline length here, so frame 0 is the effect's
        // opening frame.
        effect.prepare(mBitmap, mBitmap, frameCount);
        if (effect != null) {
            return effect.getFrame(mBitmap, mBitmap, 0, frameCount);
        }
        return mBitmap;
    }

    /* Writes the still frames of one image, zoomed when effects are enabled, into the given folder. */
    private Bitmap renderFrame(int position, File file, int frameCount, Bitmap mBitmap) {
        // Position -1 returns the input without writing files or touching any list.
        if (position == -1) {
            return mBitmap;
        }
        // A null result tells createImages the pair failed, so it does not advance.
        if (mBitmap == null || MyApplication.isBreak) {
            return null;
        }
        // Without zoom, one JPEG is written as img00 and reused for every still frame.
        if (!this.app.zoomEnabled) {
            if (!file.exists()) {
                file.mkdirs();
            }
            // The %02d pattern gives img00 to img99; larger indices get three digits.
            File imageFile = new File(file, String.format("img%02d.jpg", 0));
            try {
                // An existing file is deleted first so a new run overwrites it.
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                OutputStream fileOutputStream = new FileOutputStream(imageFile);
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // every frame of an image without effect points to the same file
            for (int frame = 0; frame < frameCount; frame++) {
                if (!MyApplication.isBreak) {
                    this.app.videoImages.add(imageFile.getAbsolutePath());
                }
                // The last pass also stores the bitmap as a preview and returns it. With
                // frameCount 0 the loop never runs and the method returns null.
                if (frame == frameCount - 1) {
                    this.app.getPreviewBitmaps().add(mBitmap);
                    return mBitmap;
                }
            }
        } else {
            // The effect is the stored entry for this position when the list has a non-null one,
            // otherwise a random one; both branches for position 0 and later positions choose the
            // same way.
            int size = this.app.getZoomEffects().size();
            EffectConfig.Effect effect;
            if (position == 0) {
                if (size == 0 || position >= this.app.getZoomEffects().size()) {
                    effect = EffectConfig.ZOOM_EFFECTS[new Random().nextInt(EffectConfig.ZOOM_EFFECTS.length)];
                } else if (this.app.getZoomEffects().get(position) == null) {
                    effect = EffectConfig.ZOOM_EFFECTS[new Random().nextInt(EffectConfig.ZOOM_EFFECTS.length)];
                } else {
                    effect = this.app.getZoomEffects().get(position);
                }
            } else if (size == 0 || position >= this.app.getZoomEffects().size()) {
                effect = EffectConfig.ZOOM_EFFECTS[new Random().nextInt(EffectConfig.ZOOM_EFFECTS.length)];
            } else if (this.app.getZoomEffects().get(position) == null) {
                effect = EffectConfig.ZOOM_EFFECTS[new Random().nextInt(EffectConfig.ZOOM_EFFECTS.length)];
            } else {
                effect = this.app.getZoomEffects().get(position);
            }
            // A chosen effect is recorded only for the first or last selected image, and only when
            // position equals the list size.
            if ((position == 0 || position == this.app.getSelectedImages().size() - 1) && position == this.app.getZoomEffects().size()) {
                Log.e(tag, "CreateEffectone: position++" + position);
                Log.e(tag, "CreateEffectone: size++" + this.app.getZoomEffects().size());
                this.app.getZoomEffects().add(position, effect);
            }
            if (effect == null) {
                return null;
            }
            // For position > 0 the effect timeline has three parts: TRANSITION_FRAMES
            // incoming-transition frames, frameCount stills, then TRANSITION_FRAMES outgoing frames.
            // Position 0 has no incoming part. For example, with TRANSITION_FRAMES 5 and frameCount 11,
            // totalFrames is 21 for later positions and 16 for position 0.
            int totalFrames = position > 0 ? (int) EffectConfig.TRANSITION_FRAMES + frameCount + ((int) EffectConfig.TRANSITION_FRAMES) : (int) EffectConfig.TRANSITION_FRAMES + frameCount;
            // The same total is used in createImages when it draws the outgoing transition, so
            // both calls index one timeline.
            effect.prepare(mBitmap, mBitmap, totalFrames);
            Log.e(tag, "CreateEffectonImage: position , f11024a+++" + position + "," + effect.name());
            int frame = 0;
            // Later positions skip the first TRANSITION_FRAMES effect frames, because the previous pass
            // already drew them as the incoming side of its transition. With offset 5 this loop
            // runs effect frames 5..15.
            if (position != 0) {
                frame = (int) EffectConfig.TRANSITION_FRAMES;
                // Only this method's copy of frameCount changes. The caller keeps its own count
                // and uses it to number the transition files after these stills.
                frameCount += (int) EffectConfig.TRANSITION_FRAMES;
            }
            Bitmap result = null;
            for (; frame < frameCount; frame++) {
                if (MyApplication.isBreak) {
                    return null;
                }
                if (effect != null) {
                    // Frames for which the effect returns null are skipped: no file and no path,
                    // leaving a gap in the numbering.
                    Bitmap b = effect.getFrame(mBitmap, mBitmap, frame, totalFrames);
                    if (b != null) {
                        // Shifting back by TRANSITION_FRAMES makes files start at img00. Effect frame 5
                        // becomes img00 when the offset is 5.
                        int imageIndex = position != 0 ? frame - ((int) EffectConfig.TRANSITION_FRAMES) : frame;
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // Stills take img00 up to img(frameCount-1), leaving the next names for
                        // the transition frames that createImages writes.
                        File imageFile = new File(file, String.format("img%02d.jpg", imageIndex));
                        try {
                            if (imageFile.exists()) {
                                imageFile.delete();
                            }
                            OutputStream outputStream = new FileOutputStream(imageFile);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // A path is recorded only while no cancel is pending, keeping videoImages
                        // in frame order.
                        if (!MyApplication.isBreak) {
                            this.app.videoImages.add(imageFile.getAbsolutePath());
                        }
                        // The last still becomes the preview and the return value that
                        // createImages checks.
                        if (frame == frameCount - 1) {
                            this.app.getPreviewBitmaps().add(b);
                            Log.e(tag, "CreateEffectonImage: j++" + frame);
                            result = b;
                        }
                        // After a cancel, the work done so far is returned at once.
                        if (MyApplication.isBreak) {
                            return result;
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Runs the whole render. An empty selection stops the service without setting finished or
     * calling the listener.
     */
    private void createImages() {
        if (this.app.getSelectedImages().size() == 0) {
            stopSelf();
            System.gc();
            return;
        }
        Bitmap mBitmap = null;
        Bitmap overBlurred;
        File file;
        if (this.app.transitionThemes.size() == 0) {
            this.app.initTransitionThemes();
        }
        int currentPos = 0;
        // Each pass handles the pair (currentPos, currentPos+1), so with one image this loop is
        // skipped and only the last-image step runs.
        while (this.app.getSelectedImages().size() != 0 && currentPos < this.app.getSelectedImages().size()-1) {


            if (this.app.transitionThemes.size() == 0) {
                this.app.initTransitionThemes();
            }
            if (MyApplication.isBreak) {
                break;
            }
            // Themes are rebuilt when the list has no entry for this position, because
            // get(currentPos) follows.
            if (this.app.transitionThemes.size() == 0 || currentPos >= this.app.transitionThemes.size()) {
                this.app.initTransitionThemes();
            }
            // Each position gets its own folder, named from its theme and index.
            file = MediaUtils.getImageDir(this.app.transitionThemes.get(currentPos).toString(),currentPos);
            // The first image is always decoded here. Later passes reuse mBitmap, which the end of
            // each pass sets to the previous next-image, so each image is decoded once.
            if (currentPos == 0) {
                // The image is loaded with rotation, center-cropped to the video size, and
                // combined into a video-sized frame; the two intermediates are recycled because
                // only the combined bitmap is kept.
                Bitmap source = BitmapUtils.loadRotatedBitmap(this.app.getSelectedImages().get(currentPos).path);
                Bitmap cropped = BitmapUtils.centerCrop(source, MyApplication.videoWidth, MyApplication.videoHeight);
                mBitmap = BitmapUtils.drawOverBlurred(source, cropped, MyApplication.videoWidth, MyApplication.videoHeight);
                if (cropped != null) {
                    cropped.recycle();
                }
                if (source != null) {
                    source.recycle();
                }
            } else {
                if (mBitmap == null) {
                    Bitmap source = BitmapUtils.loadRotatedBitmap(this.app.getSelectedImages().get(currentPos).path);
                    Bitmap cropped = BitmapUtils.centerCrop(source,  MyApplication.videoWidth, MyApplication.videoHeight);
                    mBitmap = BitmapUtils.drawOverBlurred(source, cropped,  MyApplication.videoWidth, MyApplication.videoHeight);
                    if (cropped != null) {
                        cropped.recycle();
                    }
                    if (source != null) {
                        source.recycle();
                    }
                } else if (mBitmap == null || mBitmap.isRecycled()) {
                    Bitmap source = BitmapUtils.loadRotatedBitmap(this.app.getSelectedImages().get(currentPos).path);
                    Bitmap cropped = BitmapUtils.centerCrop(source,MyApplication.videoWidth, MyApplication.videoHeight);
                    mBitmap = BitmapUtils.drawOverBlurred(source, cropped, MyApplication.videoWidth, MyApplication.videoHeight);
                    if (cropped != null) {
                        cropped.recycle();
                    }
                    if (source != null) {
                        source.recycle();
                    }
                }
            }
            System.gc();
            // The next image is prepared the same way and becomes the incoming side of this pass's
            // transition.
            Bitmap nextSource = BitmapUtils.loadRotatedBitmap(this.app.getSelectedImages().get(currentPos + 1).path);
            Bitmap nextCropped = BitmapUtils.centerCrop(nextSource, MyApplication.videoWidth, MyApplication.videoHeight);
            overBlurred = BitmapUtils.drawOverBlurred(nextSource, nextCropped, MyApplication.videoWidth, MyApplication.videoHeight);
            if (nextCropped != null) {
                nextCropped.recycle();
            }
            if (nextSource != null) {
                nextSource.recycle();
            }
            System.gc();
            EffectConfig.Transition transition;
            // Shine cycles its transitions by position: with 3 transitions, position 4 uses index
            // 1. Other themes always use their first transition.
            boolean isShine = (this.app.transitionThemes.get(currentPos) == Theme.Shine);
            try {
                if (isShine) {
                    transition = this.app.shine.getTransitions().get(currentPos % this.app.shine.getTransitions().size());
                } else {
                    transition = this.app.transitionThemes.get(currentPos).getTransitions().get(0);
                }
            } catch (Exception e) {
                // Any failure picking a transition falls back to Shine's first one.
                transition = Theme.Shine.getTransitions().get(0);
                e.printStackTrace();
            }


            int frame = 0;
            int nextPos = currentPos + 1;
            // Worked values: scale 1.0 gives 11 frames; 2.0 becomes 3.0 and gives 33; 1.5 becomes
            // 2.5 and the cast to int (before the multiply) gives 22.
            float scaleFactor = this.scale;
            if (scaleFactor != 1.0F) {
                scaleFactor += 1.0F;
            }
            int frameCount = (int) scaleFactor * 11;
            // Writes the current image's stills and returns its last frame, or null on failure or
            // cancel.
            Bitmap firstImage = renderFrame(currentPos, file, frameCount, mBitmap);
            // Receives the full incoming-stills-outgoing length that renderFrame will use for this
            // image on the next pass.
            Bitmap nextImage = applyEffectAt(nextPos, (int) EffectConfig.TRANSITION_FRAMES + frameCount + (int) EffectConfig.TRANSITION_FRAMES, overBlurred);
            // currentPos advances only when both images were produced. Otherwise the same pair is
            // retried until the cancel check ends the loop.
            if (!(firstImage == null || nextImage == null)) {
                EffectConfig.Effect firstEffect = null;
                EffectConfig.Effect nextEffect = null;
                // Each side takes its stored effect when the list reaches that position, otherwise
                // a random one.
                if (this.app.zoomEnabled) {
                    if (this.app.getZoomEffects().size() == 0 || currentPos >= this.app.getZoomEffects().size()) {
                        Random rand2 = new Random();
                        firstEffect = EffectConfig.ZOOM_EFFECTS[rand2.nextInt(EffectConfig.ZOOM_EFFECTS.length)];
                    } else {
                        firstEffect = this.app.getZoomEffects().get(currentPos);
                    }
                    Log.e(this.tag, "createImages: position , zoom1+++" + currentPos + "," + firstEffect.name());
                    if (this.app.getZoomEffects().size() == 0 || nextPos >= this.app.getZoomEffects().size()) {
                        Random rand2 = new Random();
                        nextEffect = EffectConfig.ZOOM_EFFECTS[rand2.nextInt(EffectConfig.ZOOM_EFFECTS.length)];
                    } else {
                        nextEffect = this.app.getZoomEffects().get(nextPos);
                    }
                    // These lengths match what renderFrame used, so the frame indices below
                    // continue the outgoing part of the same timeline.
                    if (currentPos > 0) {
                        firstEffect.prepare(mBitmap, mBitmap, ((int) EffectConfig.TRANSITION_FRAMES) + frameCount + ((int) EffectConfig.TRANSITION_FRAMES));
                    } else {
                        firstEffect.prepare(mBitmap, mBitmap, ((int) EffectConfig.TRANSITION_FRAMES) + frameCount);
                    }
                    nextEffect.prepare(overBlurred, overBlurred, ((int) EffectConfig.TRANSITION_FRAMES) + frameCount + ((int) EffectConfig.TRANSITION_FRAMES));
                }
                transition.prepare(mBitmap, overBlurred);
                Bitmap cpyFirst;
                Bitmap cpySecond;
                Bitmap b1;
                // transition frames follow the still frames of the current image
                while (frame < EffectConfig.TRANSITION_FRAMES) {
                    if (MyApplication.isBreak) {
                        break;
                    }
                    // With frameCount 11 and TRANSITION_FRAMES 5, the transition files are img11
                    // to img15, right after stills img00 to img10.
                    int image = frame + frameCount;
                    // For position 0 this reads frames 11 to 15 of a 16-frame timeline; later
                    // positions read 16 to 20 of 21.
                    int effectFrame = currentPos > 0 ? ((int) EffectConfig.TRANSITION_FRAMES) + image : image;
                    if (this.app.zoomEnabled) {
                        int firstTotal = ((int) EffectConfig.TRANSITION_FRAMES) + frameCount;
                        if (currentPos > 0) {
                            firstTotal = ((int) EffectConfig.TRANSITION_FRAMES) + frameCount + ((int) EffectConfig.TRANSITION_FRAMES);
                        }
                        int nextTotal = ((int) EffectConfig.TRANSITION_FRAMES) + frameCount + ((int) EffectConfig.TRANSITION_FRAMES);
                        if (firstEffect != null) {
                            cpyFirst = firstEffect.getFrame(mBitmap, mBitmap, effectFrame, firstTotal);
                        } else {
                            cpyFirst = null;
                        }
                        if (nextEffect != null) {
                            // The incoming image uses the opening frames 0..TRANSITION_FRAMES-1 that
                            // renderFrame skips on its next pass.
                            cpySecond = nextEffect.getFrame(overBlurred, overBlurred, frame, nextTotal);
                        } else {
                            cpySecond = null;
                        }
                    } else {
                        // Copies are drawn on and recycled below, so mBitmap and overBlurred stay
                        // usable for the next pass.
                        cpyFirst = mBitmap.copy(mBitmap.getConfig(), true);
                        cpySecond = overBlurred.copy(overBlurred.getConfig(), true);
                    }
                    // A frame is skipped entirely if either input is missing or recycled.
                    if (!(cpyFirst == null || cpyFirst.isRecycled() || cpySecond == null || cpySecond.isRecycled())) {
                        b1 = transition.getFrame(cpyFirst, cpySecond, frame);
                        if (b1 != null) {
                            if (MyApplication.isBreak) {
                                // The continue leads back to the isBreak check at the top of the
                                // loop, which ends it.
                                continue;
                            }
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            File imageFile = new File(file, String.format("img%02d.jpg", image));
                            try {
                                OutputStream fileOutputStream = new FileOutputStream(imageFile);
                                b1.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                fileOutputStream.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (MyApplication.isBreak) {
                                break;
                            }
                            // Appended after the stills of this folder, so videoImages holds
                            // stills and then transition frames in playback order.
                            this.app.videoImages.add(imageFile.getAbsolutePath());
                        }
                        // Both inputs are recycled after every frame; without zoom these are the
                        // copies made above.
                        if (cpyFirst != null) {
                            cpyFirst.recycle();
                        }
                        if (cpySecond != null) {
                            cpySecond.recycle();
                        }
                        if (!(b1 == null || b1.isRecycled())) {
                            b1.recycle();
                        }
                    }
                    frame++;
                }
                currentPos = nextPos;
            }
            // The bitmaps returned by renderFrame and applyEffectAt are freed once the pass is
            // done.
            if (!(nextImage == null || nextImage.isRecycled())) {
                nextImage.recycle();
            }
            if (!(firstImage == null || firstImage.isRecycled())) {
                firstImage.recycle();
            }
            // The next image's bitmap becomes the current one, so the following pass skips
            // decoding it.
            mBitmap = overBlurred;
        }

        if (this.app.getSelectedImages().size() != 0) {
            int lastPos = this.app.getSelectedImages().size() - 1;
            file = MediaUtils.getImageDir("Last",lastPos);
            // Unlike the loop, this always adds 1: scale 1.0 gives 22 frames here but 11 for the
            // earlier images.
            int lastFrameCount = (int) (this.scale + 1.0F) * 11;
            // With a single image, or no usable bitmap left over, the last image is decoded fresh.
            if (mBitmap == null || mBitmap.isRecycled()) {
                Bitmap bmp = BitmapUtils.loadRotatedBitmap(this.app.getSelectedImages().get(lastPos).path);
                Bitmap cropped = BitmapUtils.centerCrop(bmp, MyApplication.videoWidth, MyApplication.videoHeight);

                overBlurred = BitmapUtils.drawOverBlurred(bmp, cropped, MyApplication.videoWidth, MyApplication.videoHeight);
                if (cropped != null) {
                    cropped.recycle();
                }
                if (bmp != null) {
                    bmp.recycle();
                }
                // renderFrame treats a non-zero lastPos as having an incoming transition and skips
                // its opening frames.
                overBlurred = renderFrame(lastPos, file, lastFrameCount, overBlurred);
            } else {

                overBlurred = renderFrame(lastPos, file, lastFrameCount, mBitmap);
            }
            if (!(overBlurred == null || overBlurred.isRecycled())) {
                overBlurred.recycle();
            }

            // Glide's disk-cache clear must run off the main thread, which holds here on the
            // IntentService worker thread.
            Glide.get(this).clearDiskCache();
            // Set even when cancelled; only the listener call depends on isBreak.
            finished = true;
            if (!MyApplication.isBreak) {
                Log.e(this.tag, "createImages: done+++");
                callback.onComplete();
            }
        }
        // Stops the service after each run, whether or not the render completed.
        stopSelf();
        System.gc();
    }

    /**
     * Binding is not supported; the service only works as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        // Application, duration and listener are read once, when the service instance is created.
        super.onCreate();
        app = MyApplication.getInstance();
        scale = app.getImageDuration();
        callback = MyApplication.getCreationListener();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(this);
        this.notificationBuilder.setContentTitle("Preparing Video")
                .setContentText("Making in progress")
                .setSmallIcon(R.mipmap.ic_launcher);
        this.app.reset();
        finished = false;
        this.app.videoImages.clear();
        createImages();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        // Delegates to IntentService, which queues the intent for onHandleIntent.
        super.onStart(intent, startId);

    }

}
