/*
 * Loads images from content URIs into bitmaps no larger than a target size, rotated to match their
 * EXIF orientation, and fits bitmaps into a box while keeping their aspect ratio. It also formats
 * play times and manages a working folder tree under external storage: numbered image folders
 * inside tempDir, plus a second folder for extra files. loadBitmap ties the image helpers
 * together: computeSampleSize picks the decode step, createScaledOptions sizes any further shrink,
 * and getRealPath and getExifRotation supply the rotation. The delete helpers share
 * deleteRecursively, and every delete thread adds to the shared deletedBytes counter.
 */
package diwali.video.maker.util2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;


import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MediaUtils {
    public static File externalDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

    /**
     * appDir, tempDir, tempExtraDir and frameFile are all derived from externalDir when the class
     * loads, so reassigning externalDir or appDir afterwards does not move the final folders.
     */
    public static File appDir = new File(externalDir, "Diwali Video Maker");
    public static final File tempDir = new File(appDir, ".temp");
    public static final File tempExtraDir = new File(appDir, ".temp_extra");
    public static final File frameFile = new File(tempExtraDir, ".frame.png");

    public static long deletedBytes = 0;

    static {
        // Runs once on class load. mkdirs also creates appDir when it is missing; tempExtraDir is
        // not created here.
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
    }


    // Largest sample size that keeps the longer side at least targetSize, never below 1
    public static int computeSampleSize(int width, int height, int targetSize) {
        // The result is floor(longer side / targetSize), raised to 1. Example: 4000x3000 with
        // target 1080 tries 1080, 2160 and 3240, which are all at most 4000, then 4320, which
        // exceeds it, so the loop steps back to 3.
        int maxDimension = Math.max(width, height);
        int candidate;
        for (candidate = 1; candidate < Integer.MAX_VALUE; candidate++) {
            if (candidate * targetSize > maxDimension) {
                candidate--;
                break;
            }
        }
        return candidate > 0 ? candidate : 1;
    }


    public static int getExifRotation(String imgPath) {
        try {
            // A missing or unreadable file, or a tag that is not a number, throws and falls
            // through to the catch, which returns 0. Mirrored or transposed orientations also give
            // 0.
            ExifInterface exif = new ExifInterface(imgPath);
            // We only recognize a subset of orientation tag values
            String tag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (TextUtils.isEmpty(tag))
                return 0;
            switch (Integer.parseInt(tag)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap loadBitmap(Context activity, Uri uri, float maxWidth, float maxHeight) throws IOException {
        // The descriptor is closed however the decode ends.
        try (ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r")) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            // inJustDecodeBounds makes this call return no pixels and only fill outWidth and
            // outHeight, which feed the sample size.
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, boundsOptions);


            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

            int inSampleSize;
            // The larger of the two limits, truncated to int, bounds both sides, so the result
            // fits a square of that size.
            int maxSize = (int) (maxWidth <= maxHeight ? maxHeight : maxWidth);

            inSampleSize = computeSampleSize(
                    boundsOptions.outWidth,
                    boundsOptions.outHeight,
                    maxSize);

            bitmapOptions.inSampleSize = inSampleSize;
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bitmapOptions);
            // Content that is no decodable image gives null, as an OutOfMemoryError does.
            if (bitmap == null) {
                return null;
            }


            // Rescale if needed
            Matrix matrix = new Matrix();
            // Sampling only shrinks in whole steps, so the decoded image can still exceed maxSize.
            // Example: a 2000x1500 decode with maxSize 1080 gives a scale of 0.54 on both axes,
            // producing 1080x810.
            if (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize) {
                BitmapFactory.Options options =
                        createScaledOptions(bitmap.getWidth(), bitmap.getHeight(), maxSize);
                matrix.postScale(
                        (float) options.outWidth / bitmap.getWidth(),
                        (float) options.outHeight / bitmap.getHeight());
            }
            // Rotate if needed
            String imgPath = getRealPath(uri, activity);
            // Build.VERSION.SDK is a string, so it is parsed here. When getRealPath falls back to
            // a URI string, getExifRotation cannot open it and the rotation stays 0.
            if (Integer.valueOf(Build.VERSION.SDK) > 4) {
                int rotation = getExifRotation(imgPath);
                if (rotation != 0)
                    matrix.postRotate(rotation);
            }

            try {
                // Applies the scale and then the rotation in a single filtered copy.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }catch (OutOfMemoryError error){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // The same sample size as the first decode, so the matrix still fits; RGB_565 halves
                // the memory of the decoded photo that the copy is made from.
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                bitmap.recycle();
                // The fallback decode and copy are not guarded, so a second OutOfMemoryError
                // reaches the outer catch and the method returns null. IOException is not caught
                // and goes to the caller.
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            return bitmap;

        }catch (OutOfMemoryError error){

            error.printStackTrace();
        }

        return null;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        if (bitmap == null) {
            return null;
        }
        // Fits the bitmap inside wantedWidth x wantedHeight without changing its shape, so the
        // result touches one side of the box. Images smaller than the box are scaled up.
        float wantedWidthF = wantedWidth;
        float wantedHeightF = wantedHeight;
        float widthF = bitmap.getWidth();
        float heightF = bitmap.getHeight();
        float widthByHeight = widthF / heightF;
        float heightByWidth = heightF / widthF;

        // Example: 1000x500 into 720x1280. The width is over, and fitting the width gives a height
        // of 360, which fits, so the result is 720x360.
        if (widthF > wantedWidthF) {
            float scaledHeight = wantedWidthF * heightByWidth;
            if (scaledHeight > wantedHeightF) {
                wantedWidthF = wantedHeightF * widthByHeight;
            } else {
                wantedHeightF = scaledHeight;
            }
        } else if (heightF > wantedHeightF) {
            float scaledWidth = wantedHeightF * widthByHeight;
            if (scaledWidth > wantedWidthF) {
                wantedHeightF = wantedWidthF * heightByWidth;
            } else {
                wantedWidthF = scaledWidth;
            }
        } else {
            // The first and third branches both fit the width first. Only tall images (height more
            // than 1.5 times the width) fit the height first. Example: 300x600 into 720x1280 gives
            // a width of 640 at full height, so the result is 640x1280.
            if (widthByHeight > 0.75f) {
                float scaledHeight = wantedWidthF * heightByWidth;
                if (scaledHeight > wantedHeightF) {
                    wantedWidthF = wantedHeightF * widthByHeight;
                } else {
                    wantedHeightF = scaledHeight;
                }
            } else if (heightByWidth > 1.5f) {
                float scaledWidth = wantedHeightF * widthByHeight;
                if (scaledWidth > wantedWidthF) {
                    wantedHeightF = wantedWidthF * heightByWidth;
                } else {
                    wantedWidthF = scaledWidth;
                }
            } else {
                float scaledHeight = wantedWidthF * heightByWidth;
                if (scaledHeight > wantedHeightF) {
                    wantedWidthF = wantedHeightF * widthByHeight;
                } else {
                    wantedHeightF = scaledHeight;
                }
            }
        }

        // Float sizes are truncated, and filtering is off.
        return Bitmap.createScaledBitmap(bitmap, (int) wantedWidthF, (int) wantedHeightF, false);
    }

    public static File getImageDir(String prefix, int index) {
        // The folder name comes only from index, padded to three digits, so 7 gives IMG_007 inside
        // tempDir. The folder is created if it is missing.
        File dir = new File(tempDir, String.format("IMG_%03d", index));
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    @SuppressLint("DefaultLocale")
    public static String formatDuration(long millis) {
        if (millis < 1000)
            return String.format("%02d:%02d", 0, 0);

        // hr counts hours modulo 24. Example: 3,725,000 ms gives hr 1, so the result is
        // "01:02:05". 125,000 ms gives hr 0, so the result is "02:05".
        int sec = (int) (millis / 1000) % 60;
        int min = (int) (millis / (60 * 1000)) % 60;
        int hr = (int) (millis / (60 * 60 * 1000)) % 24;

        if (hr == 0)
            return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    sec);
        else
            return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    public static String getRealPath(Uri contentUri, Context activity) {
        String result;
        // The cursor is closed automatically. A null cursor falls back to the URI's path part.
        // Otherwise the DATA column of the first row is read.
        try (Cursor cursor = activity.getContentResolver().query(contentUri, null, null, null, null)) {
            if (cursor == null) {
                result = contentUri.getPath();
            } else {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.getString(idx);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the query or the read gives the whole URI string instead of a
            // file path.
            result = contentUri.toString();
        }
        return result;
    }

    static class DeleteThread extends Thread {
        private final File file;

        DeleteThread(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            deleteRecursively(file);
        }
    }

    /**
     * Starts one thread for each child of tempDir and does not wait, so the files may still exist
     * when this returns.
     */
    public static void deleteTempFilesAsync() {
        if (tempDir.exists()) {
            for (File child : tempDir.listFiles()) {
                DeleteThread thread = new DeleteThread(child);
                thread.start();
            }
        }
    }

    /**
     * Deletes every child of tempDir before this returns, keeping tempDir itself, so frames
     * written by a generation started right after are not deleted.
     */
    public static void clearTempFiles() {
        File[] children = tempDir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    public static void deleteExtraFilesAsync() {
        if (tempExtraDir.exists()) {
            for (File child : tempExtraDir.listFiles()) {
                // Only plain files in tempExtraDir are deleted, which includes frameFile.
                // Subfolders are left in place.
                if (!child.isDirectory()) {
                    DeleteThread thread = new DeleteThread(child);
                    thread.start();
                }
            }
        }
    }

    public static boolean deleteRecursively(File file) {
        // Returns true only when the file existed and its own delete succeeded. A child that fails
        // to delete leaves its folder non-empty, so the folder's delete then fails.
        if (file == null) {
            return false;
        }
        boolean result = false;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] list = file.listFiles();
                if (list != null && list.length > 0) {
                    for (File child : list) {
                        // Each child counts its own length in deletedBytes.
                        deleteRecursively(child);
                    }
                }
            }

            // deletedBytes is a running total across every call and every delete thread. Nothing
            // in this class resets it.
            synchronized (MediaUtils.class) {
                // The length is read before the delete, because a file that no longer exists
                // reports a length of 0. The lock keeps concurrent DeleteThreads from losing
                // updates.
                deletedBytes += file.length();
            }
            result = file.delete();
        }
        return result;
    }

    public static BitmapFactory.Options createScaledOptions(int currentWidth, int currentHeight, int maxDimension) {
        // The Options object here only carries the target width and height. It is never passed to
        // a decoder.
        BitmapFactory.Options scaled = new BitmapFactory.Options();

        float overallScale;
        // The scale maps the longer side onto maxDimension, and the +0.5 rounds each side to the
        // nearest pixel. Example: 2000x1500 with 1080 gives a scale of 0.54, producing 1080x810.
        overallScale = maxDimension
                / (float) (currentWidth > currentHeight ? currentWidth : currentHeight);

        scaled.outWidth = (int) ((currentWidth * overallScale) + 0.5f);
        scaled.outHeight = (int) ((currentHeight * overallScale) + 0.5f);

        return scaled;
    }
}
