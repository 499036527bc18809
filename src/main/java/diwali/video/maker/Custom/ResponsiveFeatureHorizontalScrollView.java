package diwali.video.maker.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports its scrolls and scroll states: 0 idle, 1 scrolled by the
 * user (dragging or flinging), 2 once when a user scroll has come to rest (then idle again).
 * Programmatic scrolls report no state.
 */
public class ResponsiveFeatureHorizontalScrollView extends HorizontalScrollView {

    public interface ScrollListener {
        void onScrollStateChanged(ResponsiveFeatureHorizontalScrollView view, int state);

        void onScrolled(ResponsiveFeatureHorizontalScrollView view, int dx, int dy);
    }

    /** How long scrollX must stay unchanged after the touch is released to count as at rest. */
    private static final long SETTLE_DELAY_MS = 100;

    private ScrollListener scrollListener;
    private int scrollState = 0;
    private boolean touching;

    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            if (!touching && scrollState == 1) {
                setScrollState(2);
                setScrollState(0);
            }
        }
    };

    public ResponsiveFeatureHorizontalScrollView(Context context) {
        super(context);
    }

    public ResponsiveFeatureHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResponsiveFeatureHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                postSettleCheck();
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (touching) {
            setScrollState(1);
        } else if (scrollState == 1) {
            // still flinging: wait until scrollX stops changing
            postSettleCheck();
        }
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    private void postSettleCheck() {
        removeCallbacks(settleCheck);
        postDelayed(settleCheck, SETTLE_DELAY_MS);
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(this, state);
            }
        }
    }
}
