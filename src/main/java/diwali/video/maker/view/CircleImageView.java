/*
 * Draws the image clipped to the largest circle that fits the view, centred on it, and then draws
 * a ring when the view is checked. setChecked redraws only when the state actually changes, and
 * toggle goes through setChecked, so every change of state leads to a redraw.
 */
package diwali.video.maker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * A round thumbnail: any drawable is drawn clipped to a circle, with a ring while checked.
 */
public class CircleImageView extends AppCompatImageView implements Checkable {
    private boolean checked;
    private final Path circlePath = new Path();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.rgb(255, 193, 7));
        // The stroke is 3 dp, for example 6 px at density 2.
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side sets the circle, so a 100×60 view gets radius 30.
        float radius = Math.min(getWidth(), getHeight()) / 2.0f;
        circlePath.reset();
        circlePath.addCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, Path.Direction.CW);
        // save and restore keep the clip on the image only, so the ring drawn afterwards is not
        // clipped.
        canvas.save();
        canvas.clipPath(circlePath);
        super.onDraw(canvas);
        canvas.restore();
        if (checked) {
            // Pulling the radius in by half the stroke keeps the whole ring inside the circle:
            // radius 30 with a 6 px stroke is drawn at 27 and spans 24 to 30.
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius - ringPaint.getStrokeWidth() / 2, ringPaint);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Going through setChecked means the redraw happens here too.
        setChecked(!checked);
    }
}
