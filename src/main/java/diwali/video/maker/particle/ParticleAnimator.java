/*
 * Loads a chosen Lottie particle animation from the app assets. It rewrites the layer scale values
 * and image asset sizes to match the output video's aspect ratio. It then renders the animation
 * frame by frame into PNG files whose paths become the overlay image list. setParticle runs first:
 * it picks the asset, builds the composition, records its duration and splits the video frame
 * count into segments through distributeFrames. play then builds the drawable and the ImageView
 * that loadFrames draws through. loadFrames either reuses PNGs already in the folder or renders
 * the current segment, sorts the paths, passes them to setOverlayImages, repeats them up to the
 * video frame count and calls the listener.
 */
package diwali.video.maker.particle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;

import diwali.video.maker.MyApplication;
import diwali.video.maker.activity.DVM_PreviewActivity;
import diwali.video.maker.util2.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders particle overlay frames as PNG files under
 * MediaUtils.tempExtraDir/<particleName>/<orientation>, then repeats the path list so it has one
 * entry per entry in app.videoImages.
 */
public class ParticleAnimator {

    private String TAG = ParticleAnimator.class.getName();
    // Frame names use img%02d, so shorter names first puts img100 after img99, in frame order.
    private static final Comparator<String> FRAME_ORDER = Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder());

    /**
     * Its context opens the particle assets in setParticle and creates the ImageView in play; its
     * size is only logged.
     */
    private FrameLayout holder;
    /**
     * Created fresh by each play call; loadFrames sets its progress and draws it, so it is null
     * until play has run with a particle selected.
     */
    private SafeLottieDrawable lottieDrawable;
    /**
     * Built in setParticle from the edited JSON; play reads its bounds for scaling and setParticle
     * reads its duration.
     */
    private LottieComposition composition;
    /**
     * Segment sizes whose sum equals the fps passed to distributeFrames; stays null until
     * distributeFrames runs with a nonzero duration product.
     */
    private int[] frameDistribution;
    /**
     * 1-based number of the next frame to render; loadFrames treats currentFrame greater than
     * maxFrame as a finished segment, which is the condition for padding.
     */
    private int currentFrame;
    /**
     * Selects which frameDistribution entry becomes maxFrame; distributeFrames sets it to 0 and no
     * method here changes it.
     */
    private int segmentIndex;
    /**
     * Frame count of the current segment; 0 means loadFrames renders nothing.
     */
    private int maxFrame;
    /**
     * Set false by setParticle for index 0 and true for any other index; it gates play and
     * rendering.
     */
    private boolean hasParticles;
    /**
     * Composition length in seconds; distributeFrames divides by it multiplied by frameDivisor.
     */
    private float durationSeconds;
    /**
     * Gates ImageView creation in play, rendering in loadFrames and the distributeFrames call in
     * setParticle.
     */
    private boolean renderEnabled = true;
    /**
     * Hosts the drawable so its intrinsic size can be read; loadFrames and padFrames clear its
     * bitmap, so play must have created it before either runs.
     */
    private ImageView imageView;
    /**
     * Assets subfolder for the animation's images, set to the particle folder plus /images only
     * after a successful load.
     */
    private String imagesFolder = "";
    /**
     * Its videoImages size is the target length for the padded path list and the frame count used
     * to build segments.
     */
    MyApplication app;
    /**
     * Absolute PNG paths; cleared at the start of each loadFrames call, then sorted and repeated
     * to the video length.
     */
    ArrayList<String> framePaths;
    /**
     * Subfolder name under tempExtraDir that caches rendered frames; setParticle with index 0
     * leaves it unchanged.
     */
    String particleName = "";

    /**
     * Stores only the application instance, a new path list and the holder; nothing is loaded
     * until setParticle runs.
     */
    public ParticleAnimator(Activity activity, FrameLayout holderView) {
        app = MyApplication.getInstance();
        framePaths = new ArrayList<>();
        this.holder = holderView;
    }

    /**
     * Splits fps frames into segments whose sizes differ by at most one, with the extra frames
     * going to the first segments. Example: fps 23, durationSeconds 1 and frameDivisor 10 give
     * 23/10 = 2.3, which rounds to 2 segments; base 11 and remainder 1 give [12, 11]. Example: fps
     * 100, 1 second and divisor 20 give 5 segments of 20.
     */
    private void distributeFrames(int fps, float frameDivisor) {
        // A zero product, such as no composition loaded yet or a divisor of 0, skips the split and
        // leaves the previous distribution and counters untouched.
        if (durationSeconds * frameDivisor != 0) {
            // At least one segment: with fps less than half the product the count would round to 0,
            // leave maxFrame at 0 and keep loadFrames' frame loop from ever ending.
            int totalFrames = Math.max(1, Math.round((fps / (durationSeconds * frameDivisor))));
            if (totalFrames != 0) {

                frameDistribution = new int[totalFrames];
                int base = fps / totalFrames;
                int remainder = fps % totalFrames;
                for (int i = 0; i < totalFrames; i++) {
                    frameDistribution[i] = (i < remainder ? base + 1 : base);
                }
                // maxFrame 0 and currentFrame 1 make loadFrames treat the segment as done until it
                // reads the real size from frameDistribution.
                maxFrame = 0;
                currentFrame = 1;
                segmentIndex = 0;
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so later padding or clearing in loadFrames shows
     * through.
     */
    public ArrayList<String> getFramePaths() {
        return framePaths;
    }

    /**
     * Only runs when a particle is set. Any exception here, such as a missing composition, is
     * printed and the remaining steps are skipped, which can leave imageView null.
     */
    public void play(int videoDuration, int offset, float volume) {
        if (hasParticles) {

            try {
                lottieDrawable = new SafeLottieDrawable();
                lottieDrawable.clearComposition();
                lottieDrawable.setComposition(composition);
                // Lottie looks up the composition's image assets under this assets path.
                lottieDrawable.setImagesAssetsFolder(imagesFolder);
                Rect particleRect = composition.getBounds();
                Log.e(TAG, "play: width++" + particleRect.width());
                Log.e(TAG, "play: height++" + particleRect.height());
                Log.e(TAG, "play: holderView width++" + holder.getWidth());
                Log.e(TAG, "play: holderView height++" + holder.getHeight());

                // With a zero side the drawable keeps its default scale.
                if (particleRect.width() == 0 || particleRect.height() == 0) {
                    // Invalid particle size
                } else {
                    // Fits the larger side to 800 px while keeping the aspect ratio. Example:
                    // bounds 1080x1920 give min(0.741, 0.417) = 0.417, so the drawable becomes
                    // about 450x800.
                    float scale = Math.min(
                            800F / particleRect.width(),
                            800F / particleRect.height()
                    );
                    Log.e(TAG, "play: scale++" + scale);
                    lottieDrawable.setScale(scale);
                }

                if (renderEnabled) {
                    // A new view is made on each call; it is used only to hold the drawable while
                    // loadFrames measures and renders it.
                    imageView = new ImageView(holder.getContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listener is called only after the frame list has been padded to app.videoImages.size().
     * Some return paths never call it.
     */
    public void loadFrames(DVM_PreviewActivity.OnFinishListener listener) {
        // Width not 720 with height 720 gives "potrait", width 720 with height not 720 gives
        // "lanscape", and every other case gives "square", including both sides equal to 720 or
        // neither equal to 720. Example: 405x720 gives "potrait".
        String orientation = MyApplication.videoWidth != 720 && MyApplication.videoHeight == 720 ? "potrait" : (MyApplication.videoWidth == 720 && MyApplication.videoHeight != 720 ? "lanscape" : "square");
        // Clearing keeps paths from a previous call from mixing with this call's frames.
        if (framePaths == null) {
            framePaths = new ArrayList<>();
        } else if (framePaths.size() != 0) {
            framePaths.clear();
        }
        // The particle and orientation pair is the cache key for the rendered frames.
        File folder = new File(MediaUtils.tempExtraDir.getAbsolutePath(), particleName + File.separator + orientation);
        if (!folder.exists()) {
            // A new folder means the rendering path below always runs.
            folder.mkdirs();
        } else {
            // Reuse frames rendered earlier for this particle and orientation
            File[] files = folder.listFiles();
            // An empty existing folder falls through to rendering.
            if (files != null && files.length != 0) {
                for (File file : files) {
                    framePaths.add(file.getAbsolutePath());
                }
                // Sorting makes each repeated cycle play in frame order.
                Collections.sort(framePaths, FRAME_ORDER);
                MyApplication.getInstance().setOverlayImages(framePaths);
                try {
                    // Right after distributeFrames, currentFrame 1 is greater than maxFrame 0, so
                    // this holds. Otherwise the reuse path returns without padding and without
                    // calling the listener.
                    if (currentFrame > maxFrame && framePaths != null && framePaths.size() != 0) {
                        // Repeats the list to match the video length. Example: 45 video frames and
                        // 20 particle frames give cycles 2, so 40 paths, then the first 5 are
                        // appended to reach 45.
                        int cycles = app.videoImages.size() / framePaths.size();
                        // A snapshot of one cycle, so addAll never reads from the list it is
                        // growing.
                        ArrayList<String> oneCycle = new ArrayList<>();
                        oneCycle.addAll(framePaths);
                        for (int i = 0; i < cycles - 1; i++) {
                            framePaths.addAll(oneCycle);
                        }
                        // An exact multiple needs no partial tail.
                        if (framePaths.size() == app.videoImages.size()) {
                            imageView.setImageBitmap(null);
                        } else {
                            int diff = app.videoImages.size() - framePaths.size();
                            for (int i = 0; i < diff; i++) {
                                framePaths.add(oneCycle.get(i));
                            }
                            imageView.setImageBitmap(null);
                        }
                        listener.onFinished();
                    }
                    // Any reuse of cached frames returns here, so existing frames are never
                    // re-rendered.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With segments already built, only the current segment's size is taken.
        if (frameDistribution != null) {
            if (segmentIndex < frameDistribution.length) {
                maxFrame = frameDistribution[segmentIndex];
            }
        } else {
            // The video frame count is the total split into segments, with divisor 20. Example: 45
            // images and a 2-second composition give 45/40 rounded to 1 segment of 45 frames.
            int fps = app.videoImages.size();
            int frameDiv = 20;
            distributeFrames(fps, frameDiv);

            if (frameDistribution != null && segmentIndex < frameDistribution.length) {
                maxFrame = frameDistribution[segmentIndex];
            }
        }
        // Rendering needs the drawable and ImageView from play, so play must have succeeded before
        // this call.
        if (renderEnabled && hasParticles) {
            // Frames are numbered 1..maxFrame, so the fraction passed below runs from 1/maxFrame
            // up to exactly 1 on the last frame. With no segment (maxFrame 0, as when no particle
            // ever loaded) nothing is rendered.
            while (currentFrame <= maxFrame && maxFrame != 0) {
                if (maxFrame != 0) {
                    // Each step draws the animation at an even fraction of its length. Example:
                    // maxFrame 4 gives progress 0.25, 0.5, 0.75 and 1.
                    lottieDrawable.setProgress(((float) currentFrame) / ((float) maxFrame));
                    Log.e(TAG, "perform: lottieDrawable w,h ++" + lottieDrawable.getIntrinsicWidth() + " , " + lottieDrawable.getIntrinsicHeight());
                    // Setting the drawable on the view lets the bitmap below be sized from the
                    // view's drawable.
                    imageView.setImageDrawable(lottieDrawable);
                    Log.e(TAG, "perform: this.imageView.getDrawable() w,h ++" + imageView.getDrawable().getIntrinsicWidth() + " , " + imageView.getDrawable().getIntrinsicHeight());

                    // A 1x1 bitmap stands in when the drawable reports no positive size, because
                    // createBitmap rejects zero dimensions.
                    Bitmap mutableBitmap = (imageView.getDrawable().getIntrinsicWidth() <= 0 || imageView.getDrawable().getIntrinsicHeight() <= 0) ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(mutableBitmap);
                    int width = imageView.getDrawable().getIntrinsicWidth();
                    int height = imageView.getDrawable().getIntrinsicHeight();
                    // Offsets are computed only when an output side differs from 720; a 720 side
                    // is cropped from 0. Example: intrinsic width 800 and videoWidth 405 give x =
                    // 197.
                    int x = MyApplication.videoWidth != 720 ? (imageView.getDrawable().getIntrinsicWidth() - MyApplication.videoWidth) / 2 : 0;
                    // Same rule vertically. Example: intrinsic height 450 and videoHeight 405 give
                    // (450 - 405) / 2 = 22 after integer division.
                    int y = MyApplication.videoHeight != 720 ? (imageView.getDrawable().getIntrinsicHeight() - MyApplication.videoHeight) / 2 : 0;
                    Log.e(TAG, "perform: x,y++" + x + "," + y);
                    // Bounds must cover the whole bitmap before draw, or the drawable would paint
                    // into its old bounds.
                    lottieDrawable.setBounds(0, 0, width, height);
                    lottieDrawable.draw(canvas);
                    Bitmap finalMutableBitmap = null;
                    if (mutableBitmap != null && !mutableBitmap.isRecycled()) {
                        // When the centered crop would run past the bitmap, it crops from the
                        // top-left instead. If the video is still larger than the bitmap,
                        // createBitmap throws and the whole bitmap is used. Example: a 450x800
                        // bitmap with a 720x1280 video falls back to the full 450x800.
                        if (MyApplication.videoWidth + x > mutableBitmap.getWidth() || MyApplication.videoHeight + y > mutableBitmap.getHeight()) {
                            try {
                                finalMutableBitmap = Bitmap.createBitmap(mutableBitmap, 0, 0, MyApplication.videoWidth, MyApplication.videoHeight);
                            } catch (Exception e2) {
                                finalMutableBitmap = Bitmap.createBitmap(mutableBitmap, 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
                                e2.printStackTrace();
                            }
                        } else {
                            try {
                                // The centered crop; if createBitmap rejects it, the code retries
                                // from the top-left.
                                finalMutableBitmap = Bitmap.createBitmap(mutableBitmap, x, y, MyApplication.videoWidth, MyApplication.videoHeight);
                            } catch (Exception e3) {
                                finalMutableBitmap = Bitmap.createBitmap(mutableBitmap, 0, 0, MyApplication.videoWidth, MyApplication.videoHeight);
                                e3.printStackTrace();
                            }
                        }
                    }
                    mutableBitmap.recycle();
                    // %02d pads only to two digits, so frame 7 becomes img07.png and frame 123
                    // becomes img123.png, hence FRAME_ORDER.
                    String path = folder.getAbsolutePath() + File.separator + String.format("img%02d.png", currentFrame);
                    File imageFile = new File(path);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(imageFile);
                        // When no usable crop exists, the file is still created empty and its path
                        // is still added below.
                        if (finalMutableBitmap != null && !finalMutableBitmap.isRecycled()) {
                            finalMutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                        fos.close();
                    } catch (FileNotFoundException e4) {
                        e4.printStackTrace();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    }
                    framePaths.add(path);
                    currentFrame++;
                }
            }
            try {
                // Sorting again keeps three-digit frame names after two-digit ones before padding.
                Collections.sort(framePaths, FRAME_ORDER);
                MyApplication.getInstance().setOverlayImages(framePaths);
                // Returns without calling the listener when nothing was rendered, which leaves the
                // list empty.
                if (currentFrame <= maxFrame || framePaths == null || framePaths.size() == 0) {
                    return;
                }
                // Example: 30 video frames and 12 rendered paths give cycles 2, so 24 paths, then
                // 6 more from the start of oneCycle. A list already longer than the video gives
                // cycles 0 and a negative diff, so it is left as it is.
                int cycles = app.videoImages.size() / framePaths.size();
                ArrayList<String> oneCycle = new ArrayList<>();
                oneCycle.addAll(framePaths);
                for (int i = 0; i < cycles - 1; i++) {
                    framePaths.addAll(oneCycle);
                }
                if (framePaths.size() == app.videoImages.size()) {
                    imageView.setImageBitmap(null);
                } else {
                    int diff = app.videoImages.size() - framePaths.size();
                    for (int i = 0; i < diff; i++) {
                        framePaths.add(oneCycle.get(i));
                    }
                    imageView.setImageBitmap(null);
                }
                listener.onFinished();
            } catch (Exception e6) {
                e6.printStackTrace();
            }
        }
    }

    /**
     * Repeats the current paths up to videoImages.size() without calling a listener. It needs
     * imageView from play, because the final call is not inside a try.
     */
    public void padFrames() {
        if (framePaths == null || framePaths.size() == 0) {
            return;
        }

        // Example: 50 video frames and 15 paths give cycles 3, so 45 paths, and then 5 more
        // are taken from the start of temp.
        int cycles = (app.videoImages.size() / framePaths.size());
        ArrayList<String> temp = new ArrayList<>();
        temp.addAll(framePaths);

        for (int i = 0; i < cycles - 1; i++) {
            framePaths.addAll(temp);
        }

        // Negative when the list is already longer than the video, in which case nothing is added.
        int remaining = app.videoImages.size() - framePaths.size();
        if (remaining != 0) {
            for (int i = 0; i < remaining; i++) {
                framePaths.add(temp.get(i));
            }
        }

        imageView.setImageBitmap(null);
    }

    /**
     * Maps index 1 to 33 to an asset folder and JSON file, loads the file, rewrites it for the
     * output aspect ratio, and builds the composition and segments. An index outside 0 to 33
     * leaves folder and file empty, so opening the asset throws and is caught while hasParticles
     * stays true.
     */
    public void setParticle(int particleIndex, int fps, float frameDivisor) {
        String folder = "";
        String file = "";
        if (particleIndex == 0) {
            // Returns before loading, so the composition and segments from an earlier call remain.
            hasParticles = false;
            return;
        }
        hasParticles = true;
        if (particleIndex == 1) {
            particleName = "star1";
            folder = "particles/star1";
            file = "aep_star1_json.json";
        } else if (particleIndex == 2) {
            particleName = "bubble";
            folder = "particles/bubble";
            file = "aep_bubble_json.json";
        } else if (particleIndex == 3) {
            particleName = "love";
            folder = "particles/love";
            file = "aep_love_json.json";
        } else if (particleIndex == 4) {
            folder = "particles/star3";
            particleName = "star3";
            file = "aep_star3_json.json";
        } else if (particleIndex == 5) {
            particleName = "heart";
            folder = "particles/heart";
            file = "aep_heart_json.json";
        } else if (particleIndex == 6) {
            particleName = "petals";
            folder = "particles/petals";
            file = "aep_petals_json.json";
        } else if (particleIndex == 7) {
            particleName = "firefly";
            folder = "particles/firefly";
            file = "aep_firefly_json.json";
        }else if (particleIndex == 8) {
            particleName = "snow";
            folder = "particles/snow";
            file = "aep_snow_json.json";
        }else if (particleIndex == 9) {
            particleName = "rain";
            folder = "particles/rain";
            file = "aep_rain_json.json";
        }else if (particleIndex == 10) {
            particleName = "autumn";
            folder = "particles/autumn";
            file = "aep_autumn_json.json";
        }else if (particleIndex == 11) {
            particleName = "lightning";
            folder = "particles/lightning";
            file = "aep_lightning_json.json";
        }else if (particleIndex == 12) {
            particleName = "fb";
            folder = "particles/fb";
            file = "aep_fb_json.json";
        }else if (particleIndex == 13) {
            particleName = "birthday";
            folder = "particles/birthday";
            file = "aep_birthday_json.json";
        }else if (particleIndex == 14) {
            particleName = "star4";
            folder = "particles/star4";
            file = "aep_star4_json.json";
        }else if (particleIndex == 15) {
            particleName = "flowers";
            folder = "particles/flowers";
            file = "aep_flowers_json.json";
        }else if (particleIndex == 16) {
            particleName = "star2";
            folder = "particles/star2";
            file = "aep_star2_json.json";
        }else if (particleIndex == 17) {
            particleName = "heart_2";
            folder = "particles/heart_2";
            file = "aep_heart_2_json.json";
        }else if (particleIndex == 18) {
            particleName = "balloon_hearts";
            folder = "particles/balloon_hearts";
            file = "aep_balloon_hearts_json.json";
        }else if (particleIndex == 19) {
            particleName = "airy_love";
            folder = "particles/airy_love";
            file = "aep_airy_love_json.json";
        }else if (particleIndex == 20) {
            particleName = "pink_hearts";
            folder = "particles/pink_hearts";
            file = "aep_pink_hearts_json.json";
        }else if (particleIndex == 21) {
            particleName = "snowflake";
            folder = "particles/snowflake";
            file = "aep_snowflake_json.json";
        }else if (particleIndex == 22) {
            particleName = "strom";
            folder = "particles/strom";
            file = "aep_strom_json.json";
        }else if (particleIndex == 23) {
            particleName = "confetti";
            folder = "particles/confetti";
            file = "aep_confetti_json.json";
        }else if (particleIndex == 24) {
            particleName = "dim_bokeh";
            folder = "particles/dim_bokeh";
            file = "aep_dim_bokeh_json.json";
        }else if (particleIndex == 25) {
            particleName = "gold_bokeh";
            folder = "particles/gold_bokeh";
            file = "aep_gold_bokeh_json.json";
        }else if (particleIndex == 26) {
            particleName = "firefly_2";
            folder = "particles/firefly_2";
            file = "aep_firefly_2_json.json";
        }else if (particleIndex == 27) {
            particleName = "colorful_dot";
            folder = "particles/colorful_dot";
            file = "aep_colorful_dot_json.json";
        }else if (particleIndex == 28) {
            particleName = "theater";
            folder = "particles/theater";
            file = "aep_theater.json";
        }else if (particleIndex == 29) {
            particleName = "Glister";
            folder = "particles/Glister";
            file = "aep_glister.json";
        }else if (particleIndex == 30) {
            particleName = "Cosmic";
            folder = "particles/Cosmic";
            file = "aep_cosmic.json";
        }else if (particleIndex == 31) {
            particleName = "spark";
            folder = "particles/spark";
            file = "aep_spark.json";
        }else if (particleIndex == 32) {
            particleName = "blissful";
            folder = "particles/blissful";
            file = "aep_blissful.json";
        }else if (particleIndex == 33) {
            particleName = "Flare";
            folder = "particles/Flare";
            file = "aep_flare.json";
        }

        try {
            // The buffer is sized from available() and filled by a single read before the JSON is
            // parsed.
            InputStream is = holder.getContext().getAssets().open(folder + "/" + file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONObject compositionJson = new JSONObject(json);

            // Scale each layer's size to the output aspect ratio
            JSONArray layers = compositionJson.getJSONArray("layers");
            if (layers != null) {
                for (int i = 0; i < layers.length(); i++) {
                    Object layer = layers.get(i);

                    // Each layer must be an object holding ks.s.k as an array of numbers; a
                    // missing key or a non-numeric entry throws JSONException, which the catch
                    // below prints, leaving the earlier composition in place.
                    JSONObject transform = ((JSONObject) layer).getJSONObject("ks");

                    JSONObject scale = transform.getJSONObject("s");
                    JSONArray scaleValues = scale.getJSONArray("k");

                    Log.e(TAG, "setParticle: scaleValues+" + scaleValues);
                    if (scaleValues != null) {
                        for (int j = 0; j < scaleValues.length(); j++) {
                            if (j == 0 && MyApplication.videoWidth != 720) {
                                // Integer arithmetic, multiply then divide. Example: videoWidth
                                // 405, videoHeight 720 and an x scale of 100 give 100*405/720 =
                                // 56.
                                scaleValues.put(j, (scaleValues.getInt(j) * MyApplication.videoWidth / MyApplication.videoHeight));
                            }
                            if (j == 1 && MyApplication.videoHeight != 720) {
                                // Example: a 720x405 video with a y scale of 100 gives 100*405/720
                                // = 56.
                                scaleValues.put(j, (scaleValues.getInt(j) * MyApplication.videoHeight / MyApplication.videoWidth));
                            }
                        }
                    }

                    Log.e(TAG, "setParticle: scaleValues new++" + scaleValues);
                }
            }

            // Adjust image asset sizes to the output aspect ratio
            JSONArray assets = compositionJson.getJSONArray("assets");
            if (assets != null) {
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject object = (JSONObject) assets.get(i);
                    // Only assets whose id contains "image" are resized; the others keep their
                    // sizes.
                    if (object.getString("id").contains("image")) {

                        // When the width is not 720, a difference of 5 px or more always scales
                        // the height. Example: 200x100 at 405x720 becomes 200x56. A 3 or 4 px
                        // difference scales the larger side, and a difference of 2 or less is left
                        // unchanged.
                        if (MyApplication.videoWidth != 720) {
                            if (Math.abs(object.getInt("w") - object.getInt("h")) >= 5) {
                                object.put("h", (object.getInt("h") * MyApplication.videoWidth / MyApplication.videoHeight));
                            } else {
                                if (Math.abs(object.getInt("w") - object.getInt("h")) > 2) {
                                    if (object.getInt("w") > object.getInt("h")) {
                                        object.put("h", (object.getInt("h") * MyApplication.videoWidth / MyApplication.videoHeight));
                                    } else {
                                        object.put("w", (object.getInt("w") * MyApplication.videoWidth / MyApplication.videoHeight));
                                    }
                                }
                            }
                        } else if (MyApplication.videoHeight != 720) {
                            if (Math.abs(object.getInt("w") - object.getInt("h")) >= 5) {
                                if (object.getInt("w") > object.getInt("h")) {
                                    object.put("w", (object.getInt("w") * MyApplication.videoHeight / MyApplication.videoWidth));
                                } else {
                                    object.put("h", (object.getInt("h") * MyApplication.videoHeight / MyApplication.videoWidth));
                                }
                            } else {
                                if (Math.abs(object.getInt("w") - object.getInt("h")) > 2) {
                                    if (object.getInt("w") > object.getInt("h")) {
                                        object.put("h", (object.getInt("h") * MyApplication.videoHeight / MyApplication.videoWidth));
                                    } else {
                                        object.put("w", (object.getInt("w") * MyApplication.videoHeight / MyApplication.videoWidth));
                                    }
                                } else {
                                    // Near-square images, 2 px or less apart, only lose 3% of
                                    // width. Example: w 100 becomes 97.
                                    object.put("w", (int) (object.getInt("w") * 0.97));
                                }
                            }
                        }
                    }
                }
            }
            // getValue is null when Lottie cannot build the composition; the next line then throws
            // into the catch, leaving durationSeconds and imagesFolder unchanged.
            composition = LottieCompositionFactory.fromJsonSync(compositionJson, null).getValue();
            is.close();
            // Lottie reports milliseconds. Example: 3000 ms gives 3.0 seconds for
            // distributeFrames.
            this.durationSeconds = composition.getDuration() / 1000.0f;
            // play passes this folder to the drawable so image layers resolve from the particle's
            // assets.
            this.imagesFolder = folder + "/images";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // fps and frameDivisor go on to distributeFrames. This also runs after a failed load, using
        // the previous durationSeconds.
        if (renderEnabled) {
            distributeFrames(fps, frameDivisor);
        }
    }

}
