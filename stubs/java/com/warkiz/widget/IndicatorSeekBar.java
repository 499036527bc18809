// Stand-in for IndicatorSeekBar (com.github.warkiz.widget:indicatorseekbar 2.x, not served): a
// horizontal seek bar with a float progress between min and max (0 to 100 unless the layout sets
// isb_min, isb_max, isb_progress). A drag reports onStartTrackingTouch, onSeeking while the value
// changes, then onStopTrackingTouch. No indicator bubble and no ticks.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {
    private float min = 0f;
    private float max = 100f;
    private float progress = 0f;
    private OnSeekChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = 10f * context.getResources().getDisplayMetrics().density;
        // Only isb_min, isb_max and isb_progress are read here; other isb_ attributes of the
        // library, such as isb_ticks_count or isb_show_indicator, have no effect.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("isb_min".equals(name)) {
                min = Float.parseFloat(attrs.getAttributeValue(i));
            } else if ("isb_max".equals(name)) {
                max = Float.parseFloat(attrs.getAttributeValue(i));
            } else if ("isb_progress".equals(name)) {
                progress = Float.parseFloat(attrs.getAttributeValue(i));
            }
        }
        progress = Math.max(min, Math.min(max, progress));
    }

    /**
     * The Builder returned here only builds a default 0 to 100 bar, while the library's Builder
     * also has setters such as max, min and progress to call before build().
     */
    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public float getProgressFloat() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float thumbX = left + (right - left) * fraction();
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbX, centerY, right, centerY, paint);
        paint.setColor(Color.rgb(0xFF, 0x8F, 0x00));
        canvas.drawLine(left, centerY, thumbX, centerY, paint);
        canvas.drawCircle(thumbX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                seekTo(event.getX());
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float fraction() {
        return max > min ? (progress - min) / (max - min) : 0f;
    }

    private void seekTo(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        float fraction = width > 0 ? Math.max(0f, Math.min(1f, (x - left) / width)) : 0f;
        float value = min + fraction * (max - min);
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                // These SeekParams lack the library's thumbPosition and tickText fields.
                listener.onSeeking(new SeekParams(this, Math.round(value), value, true));
            }
        }
    }
}
