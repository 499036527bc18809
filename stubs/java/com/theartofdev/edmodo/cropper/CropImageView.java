// Stand-in for Android Image Cropper (com.theartofdev.edmodo:android-image-cropper 2.x, not
// served): a view that shows a bitmap, rotated by a whole angle, with a crop window over it. The
// window starts as the whole image; with a fixed aspect ratio it is the largest window of that
// ratio centred in the image. Dragging inside the window moves it, dragging a corner resizes it.
// getCroppedImage() returns a new bitmap of the window's part of the rotated image, in image
// pixels.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CropImageView extends FrameLayout {
    private static final int NONE = -1;
    private static final int MOVE = 4;

    private Bitmap bitmap;
    private int degrees;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    // The crop window, in pixels of the rotated image.
    private final RectF cropRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float touchRadius;
    // Corner 0..3 (top left, top right, bottom right, bottom left), MOVE or NONE.
    private int dragMode = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchRadius = 24f * context.getResources().getDisplayMetrics().density;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        degrees = 0;
        resetCropRect();
    }

    public void setRotatedDegrees(int degrees) {
        this.degrees = ((degrees % 360) + 360) % 360;
        // Unlike the library, which turns the current crop window with the image, this resets the
        // window.
        resetCropRect();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCropRect();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixedAspectRatio = true;
        resetCropRect();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Bitmap cropped = Bitmap.createBitmap(Math.max(1, Math.round(cropRect.width())),
                Math.max(1, Math.round(cropRect.height())), Bitmap.Config.ARGB_8888);
        Matrix matrix = rotation();
        matrix.postTranslate(-cropRect.left, -cropRect.top);
        new Canvas(cropped).drawBitmap(bitmap, matrix, paint);
        return cropped;
    }

    // Rotates the image about its origin and moves the result back to (0, 0).
    private Matrix rotation() {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
        return matrix;
    }

    private float imageWidth() {
        return degrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private float imageHeight() {
        return degrees % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    private void resetCropRect() {
        if (bitmap != null) {
            float width = imageWidth();
            float height = imageHeight();
            if (fixedAspectRatio) {
                float ratio = (float) aspectRatioX / aspectRatioY;
                if (width / height > ratio) {
                    width = height * ratio;
                } else {
                    height = width / ratio;
                }
            }
            float left = (imageWidth() - width) / 2;
            float top = (imageHeight() - height) / 2;
            cropRect.set(left, top, left + width, top + height);
        }
        invalidate();
    }

    // Image pixels to view pixels: the rotated image is fitted into the view and centred.
    private float scale() {
        return Math.min((getWidth() - getPaddingLeft() - getPaddingRight()) / imageWidth(),
                (getHeight() - getPaddingTop() - getPaddingBottom()) / imageHeight());
    }

    private float offsetX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - imageWidth() * scale()) / 2;
    }

    private float offsetY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - imageHeight() * scale()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = scale();
        Matrix matrix = rotation();
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX(), offsetY());
        canvas.drawBitmap(bitmap, matrix, paint);

        float left = offsetX() + cropRect.left * scale;
        float top = offsetY() + cropRect.top * scale;
        float right = offsetX() + cropRect.right * scale;
        float bottom = offsetY() + cropRect.bottom * scale;
        float imageRight = offsetX() + imageWidth() * scale;
        float imageBottom = offsetY() + imageHeight() * scale;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(0x88, 0, 0, 0));
        canvas.drawRect(offsetX(), offsetY(), imageRight, top, paint);
        canvas.drawRect(offsetX(), bottom, imageRight, imageBottom, paint);
        canvas.drawRect(offsetX(), top, left, bottom, paint);
        canvas.drawRect(right, top, imageRight, bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(touchRadius / 8);
        paint.setColor(Color.WHITE);
        // Only a plain border is drawn, without the library's corner handles and guidelines.
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        float scale = scale();
        float x = (event.getX() - offsetX()) / scale;
        float y = (event.getY() - offsetY()) / scale;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = NONE;
                float reach = touchRadius / scale;
                float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                        {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
                for (int i = 0; i < corners.length && dragMode == NONE; i++) {
                    if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) {
                        dragMode = i;
                    }
                }
                if (dragMode == NONE && cropRect.contains(x, y)) {
                    dragMode = MOVE;
                }
                if (dragMode != NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) {
                    float dx = Math.max(-cropRect.left, Math.min(imageWidth() - cropRect.right, x - lastX));
                    float dy = Math.max(-cropRect.top, Math.min(imageHeight() - cropRect.bottom, y - lastY));
                    cropRect.offset(dx, dy);
                } else if (dragMode != NONE) {
                    // The smallest window here is one touch radius on screen, not the library's
                    // own minimum crop window size.
                    dragCorner(Math.max(0, Math.min(imageWidth(), x)), Math.max(0, Math.min(imageHeight(), y)), touchRadius / scale);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = NONE;
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return dragMode != NONE || event.getAction() == MotionEvent.ACTION_UP;
    }

    // The opposite corner stays put; a fixed ratio shrinks the longer side to fit.
    private void dragCorner(float x, float y, float minSize) {
        boolean left = dragMode == 0 || dragMode == 3;
        boolean top = dragMode == 0 || dragMode == 1;
        float anchorX = left ? cropRect.right : cropRect.left;
        float anchorY = top ? cropRect.bottom : cropRect.top;
        float width = Math.max(minSize, left ? anchorX - x : x - anchorX);
        float height = Math.max(minSize, top ? anchorY - y : y - anchorY);
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        cropRect.set(left ? anchorX - width : anchorX, top ? anchorY - height : anchorY,
                left ? anchorX : anchorX + width, top ? anchorY : anchorY + height);
        cropRect.intersect(0, 0, imageWidth(), imageHeight());
    }
}
