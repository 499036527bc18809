package diwali.video.maker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import diwali.video.maker.MyApplication;
import diwali.video.maker.util2.MediaUtils;

/**
 * Fits photos into the video size: load (down-sampled, EXIF-rotated), crop to fill, and draw the
 * whole photo over a blurred copy of that crop.
 */
public final class BitmapUtils {
    /** Side of the blur's down-scaled copy, as a divisor of the output size. */
    private static final int BLUR_FACTOR = 16;

    private BitmapUtils() {
    }

    /**
     * Decodes the image file at path, down-sampled to about the video size, and turns it upright
     * by its EXIF rotation. Null when the file cannot be decoded.
     */
    public static Bitmap loadRotatedBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int size = Math.max(MyApplication.videoWidth, MyApplication.videoHeight);
        options.inSampleSize = calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int rotation = MediaUtils.getExifRotation(path);
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /** A new width x height bitmap: src scaled to cover it and centred. Null for a null src. */
    public static Bitmap centerCrop(Bitmap src, int width, int height) {
        if (src == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCentred(new Canvas(result), src, width, height,
                Math.max((float) width / src.getWidth(), (float) height / src.getHeight()));
        return result;
    }

    /**
     * A new width x height bitmap: background blurred over the whole of it, and src scaled to fit
     * inside it (aspect kept) and centred on top. Neither input is returned or recycled. Null for
     * a null src.
     */
    public static Bitmap drawOverBlurred(Bitmap src, Bitmap background, int width, int height) {
        if (src == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (background != null) {
            // Scaling down and back up with filtering smears the detail away.
            Bitmap small = Bitmap.createScaledBitmap(background,
                    Math.max(1, width / BLUR_FACTOR), Math.max(1, height / BLUR_FACTOR), true);
            canvas.drawBitmap(small, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
            small.recycle();
        }
        drawCentred(canvas, src, width, height,
                Math.min((float) width / src.getWidth(), (float) height / src.getHeight()));
        return result;
    }

    /** The sample size that keeps the decoded image's longer side at least the larger of reqWidth and reqHeight. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return MediaUtils.computeSampleSize(options.outWidth, options.outHeight, Math.max(reqWidth, reqHeight));
    }

    /** Draws src scaled by scale with its centre on the centre of the width x height canvas. */
    private static void drawCentred(Canvas canvas, Bitmap src, int width, int height, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - src.getWidth() * scale) / 2.0f, (height - src.getHeight() * scale) / 2.0f);
        canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
