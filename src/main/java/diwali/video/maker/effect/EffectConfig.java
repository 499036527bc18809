package diwali.video.maker.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/* Zoom/pan motions for the frames of one photo, and the transitions between two photos. */
public final class EffectConfig {

    /* Frames of every transition between two photos. */
    public static final float TRANSITION_FRAMES = 12f;

    public static final Effect[] ZOOM_EFFECTS = Effect.values();

    private EffectConfig() {
    }

    /*
     * A zoom or pan across the span of frames it is given: frame i of n shows the window of scale s
     * (1 = whole photo) at anchor (ax, ay), each moved linearly from its start to its end value.
     */
    public enum Effect {
        ZOOM_IN(1f, 1.2f, 0.5f, 0.5f, 0.5f, 0.5f),
        ZOOM_OUT(1.2f, 1f, 0.5f, 0.5f, 0.5f, 0.5f),
        PAN_LEFT_TO_RIGHT(1.2f, 1.2f, 0f, 1f, 0.5f, 0.5f),
        PAN_RIGHT_TO_LEFT(1.2f, 1.2f, 1f, 0f, 0.5f, 0.5f),
        PAN_TOP_TO_BOTTOM(1.2f, 1.2f, 0.5f, 0.5f, 0f, 1f),
        PAN_BOTTOM_TO_TOP(1.2f, 1.2f, 0.5f, 0.5f, 1f, 0f);

        private final float scaleStart, scaleEnd, anchorXStart, anchorXEnd, anchorYStart, anchorYEnd;

        Effect(float scaleStart, float scaleEnd, float anchorXStart, float anchorXEnd, float anchorYStart, float anchorYEnd) {
            this.scaleStart = scaleStart;
            this.scaleEnd = scaleEnd;
            this.anchorXStart = anchorXStart;
            this.anchorXEnd = anchorXEnd;
            this.anchorYStart = anchorYStart;
            this.anchorYEnd = anchorYEnd;
        }

        /* Nothing to prepare: a frame depends only on its arguments, so one constant may serve two photos at once. */
        public void prepare(Bitmap src, Bitmap src2, int totalFrames) {
        }

        /* Returns a new bitmap of src's size showing frame frameIndex of totalFrames; src is left as is. */
        public Bitmap getFrame(Bitmap src, Bitmap src2, int frameIndex, int totalFrames) {
            if (src == null || src.isRecycled()) {
                return null;
            }
            float p = totalFrames <= 1 ? 0f : Math.max(0f, Math.min(1f, frameIndex / (float) (totalFrames - 1)));
            int width = src.getWidth();
            int height = src.getHeight();
            float scale = scaleStart + (scaleEnd - scaleStart) * p;
            float left = (anchorXStart + (anchorXEnd - anchorXStart) * p) * (width - width / scale);
            float top = (anchorYStart + (anchorYEnd - anchorYStart) * p) * (height - height / scale);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-left, -top);
            matrix.postScale(scale, scale);
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return frame;
        }
    }

    /*
     * A change from the outgoing photo (offset 0 shows it) to the incoming one (the last offset,
     * TRANSITION_FRAMES - 1, shows it).
     */
    public enum Transition {
        FADE,
        SLIDE_LEFT,
        SLIDE_UP,
        CUBE_RL,
        CUBE_TB,
        WINDMILL;

        /* Nothing to prepare: the bitmaps given here are not the ones getFrame receives. */
        public void prepare(Bitmap from, Bitmap to) {
        }

        /* Returns a new opaque bitmap of from's size; from and to are left as they are. */
        public Bitmap getFrame(Bitmap from, Bitmap to, int offset) {
            if (from == null || from.isRecycled() || to == null || to.isRecycled()) {
                return null;
            }
            float p = Math.max(0f, Math.min(1f, offset / (TRANSITION_FRAMES - 1)));
            int w = from.getWidth();
            int h = from.getHeight();
            int[] a = new int[w * h];
            int[] b = new int[w * h];
            from.getPixels(a, 0, w, 0, 0, w, h);
            if (to.getWidth() == w && to.getHeight() == h) {
                to.getPixels(b, 0, w, 0, 0, w, h);
            } else {
                Bitmap scaled = Bitmap.createScaledBitmap(to, w, h, true);
                scaled.getPixels(b, 0, w, 0, 0, w, h);
                scaled.recycle();
            }
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    out[y * w + x] = 0xFF000000 | pixel(a, b, w, h, x, y, p);
                }
            }
            Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frame.setPixels(out, 0, w, 0, 0, w, h);
            return frame;
        }

        private int pixel(int[] a, int[] b, int w, int h, int x, int y, float p) {
            switch (this) {
                case FADE:
                    return blend(a[y * w + x], b[y * w + x], p);
                case SLIDE_LEFT: {
                    int s = Math.round(p * w);
                    return x + s < w ? a[y * w + x + s] : b[y * w + x + s - w];
                }
                case SLIDE_UP: {
                    int s = Math.round(p * h);
                    return y + s < h ? a[(y + s) * w + x] : b[(y + s - h) * w + x];
                }
                case CUBE_RL: {
                    int e = Math.round((1 - p) * w);
                    return x < e ? shade(a[y * w + x * w / e], 1 - 0.4f * p)
                            : shade(b[y * w + (x - e) * w / (w - e)], 0.6f + 0.4f * p);
                }
                case CUBE_TB: {
                    int e = Math.round((1 - p) * h);
                    return y < e ? shade(a[(y * h / e) * w + x], 1 - 0.4f * p)
                            : shade(b[((y - e) * h / (h - e)) * w + x], 0.6f + 0.4f * p);
                }
                default: {
                    double sector = 2 * Math.PI / 4;
                    double theta = Math.atan2(y + 0.5 - h / 2.0, x + 0.5 - w / 2.0);
                    if (theta < 0) {
                        theta += 2 * Math.PI;
                    }
                    return theta % sector < p * sector ? b[y * w + x] : a[y * w + x];
                }
            }
        }

        private static int blend(int a, int b, float p) {
            return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * p),
                    Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * p),
                    Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * p));
        }

        private static int shade(int c, float f) {
            return Color.rgb(Math.round(Color.red(c) * f), Math.round(Color.green(c) * f), Math.round(Color.blue(c) * f));
        }
    }
}
