package diwali.video.maker.Custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RearrangeLinearLayout extends LinearLayout {

    public Interpolator interpolator;

    public interface OnItemMoveListener {
        void onItemMoved(int startIndex, int endIndex);
    }

    public interface AutoScrollListener {
        /**
         * @param edge 0 for start edge, 1 for end edge
         */
        void onScrollStart(int edge);
        void onScrolled(int scrollX, int scrollY);
        void onScrollEnd(int edge);
    }

    public interface DragStateListener {
        void onDragBegin(int index);
        void onDragBoundsChanged(float left, float top, float right, float bottom);
        void onDragReleased();
        void onDragSettled(int index);
    }

    private class ChildItem {
        View view;
        RectF bounds, marginBounds;
        float leftMargin, topMargin, rightMargin, bottomMargin;
        float alpha, originX, originY;

        ChildItem(View view) {
            this.view = view;
            alpha = view.getAlpha();


            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            leftMargin = layoutParams.leftMargin;
            topMargin = layoutParams.topMargin;
            rightMargin = layoutParams.rightMargin;
            bottomMargin = layoutParams.bottomMargin;

            originX = view.getX();
            originY = view.getY();

            setPosition(originX, originY);
        }

        public void hideView() {
            view.setAlpha(0f);
        }

        public void setPosition(float x, float y) {
            bounds = new RectF(x, y, x + view.getWidth(), y + view.getHeight());
            // The margin box extends the view box by its layout margins.
            marginBounds = new RectF(bounds.left - leftMargin, bounds.top-topMargin, bounds.right + rightMargin, bounds.bottom + bottomMargin);
        }

        public void showView() {
            view.setAlpha(alpha);
        }
    }

    public DragStateListener dragStateListener;

    public PointF touchPoint;

    public List<ChildItem> items;

    public DragItem dragItem;

    public AutoScroller autoScroller;

    /**
     * -1 means no child is being dragged.
     */
    public int dragIndex = -1;

    public boolean drawDragItem = true;

    private boolean autoScrollingEnabled = true;

    public boolean touchLocked = false;

    /**
     * -1 means the item has not left the view; otherwise it holds the index from before it left.
     */
    public int pendingIndex = -1;

    public boolean dragging = false;

    private Runnable startDragRunnable;

    private OnItemMoveListener moveListener;

    private ViewGroup parentScrollable;

    public AutoScrollListener autoScrollListener;

    public float dragScale = 1.3f;

    public float pxToDp(int px) {
        // Divides by densityDpi / 160, e.g. 480 dpi gives 3, so 300 px is 100 dp.
        return (float) px / ((float) getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public boolean isHorizontalAutoScroll() {
        // Auto scroll needs the orientation and the scroll view type to match.
        return isHorizontal() && getParentScrollableView() != null && getParentScrollableView() instanceof HorizontalScrollView;
    }

    public boolean isHorizontal() {
        return getOrientation() == HORIZONTAL;
    }

    public boolean isVerticalAutoScroll() {
        return !isHorizontal() && getParentScrollableView() != null && getParentScrollableView() instanceof ScrollView;
    }

    private class DragItem {
        RectF bounds;
        float currentWidth, currentHeight, originalWidth, originalHeight, scaledWidth, scaledHeight, lastX, lastY, offsetX, offsetY;
        boolean movedForward = false, movedBackward = false, returning = false;
        BitmapDrawable drawable;
        ValueAnimator animator;

        DragItem(RectF r, float x, float y, BitmapDrawable d) {
            originalWidth = r.width();
            originalHeight = r.height();
            scaledWidth = originalWidth * dragScale;
            scaledHeight = originalHeight * dragScale;
            currentWidth = originalWidth;
            currentHeight = originalHeight;

            // Centre the scaled box on the child, e.g. a 100 px wide child at 0 with scale 1.3
            // gives width 130 and left 50 - 65 = -15.
            float left = r.centerX() - (scaledWidth / 2f);
            float top = r.centerY() - (scaledHeight / 2f);
            // Keeps the finger at the same spot inside the lifted image, so the first moveTo does
            // not jump.
            offsetX = x - left;
            offsetY = y - top;
            setPosition(left, top);

            lastX = x;
            lastY = y;
            drawable = d;
        }

        // compute target position for the item we're hovering over
        private PointF computeTargetPoint() {
            PointF point = new PointF(bounds.left, bounds.top);
            if (dragIndex != -1) {
                RectF targetBounds = items.get(dragIndex).bounds;
                float targetLeft = targetBounds.centerX() - (scaledWidth / 2f);
                float targetTop = targetBounds.centerY() - (scaledHeight / 2f);
                point.set(targetLeft, targetTop);
            }
            return point;
        }

        // animate drag drawable to hovered item bounds
        private void animateToTarget() {
            // Cancelling makes the old animator run its end listener. Because returning has not
            // been toggled yet, that listener reads the old state.
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            // figure out start and target sizes
            float width = this.scaledWidth;
            float height = this.scaledHeight;

            // returning is false for the lift (grow to the scaled size) and true for the drop
            // (shrink back to the original size).
            if (returning) {
                width = originalWidth;
                height = originalHeight;
            }

            float startWidth = this.currentWidth;
            float startHeight = this.currentHeight;

            float currentLeft = bounds.left;
            float currentTop = bounds.top;
            // get target pos
            PointF targetPos = computeTargetPoint();

            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(interpolator);
            animator.setDuration(300);
            final float targetWidth = width;
            final float targetHeight = height;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float fraction = (float) animator.getAnimatedValue();

                    // interpolate between start & target and set the current size
                    DragItem.this.currentWidth = lerp(startWidth, targetWidth, fraction);
                    DragItem.this.currentHeight = lerp(startHeight, targetHeight, fraction);
                    // only animate drag item position once touch has been locked by a drop
                    if (outer().touchLocked) {
                        setPosition(DragItem.this.lerp(currentLeft, targetPos.x, fraction), DragItem.this.lerp(currentTop, targetPos.y, fraction));
                    }
                    updateDrawBounds();

                    if (drawDragItem) {
                        invalidate();
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // once the drop animation has ended, re-add all child views in their new order
                    if (!returning) {
                        // show the dragged child view again
                        RearrangeLinearLayout rll = outer();
                        // Must run before dragIndex is reset below.
                        rll.items.get(rll.dragIndex).showView();

                        removeAllViews();
                        for (int i = 0; i < items.size(); i++) {
                            ChildItem item = items.get(i);
                            View view = items.get(i).view;
                            // Put each view back at the X/Y captured at drag start, clearing the
                            // offsets from the reorder animations before it is re-added in its new
                            // order.
                            view.setX(item.originX);
                            view.setY(item.originY);
                            addView(view);
                        }

                        if (items != null) {
                            // Items describe only the drag in progress; the runnable rebuilds them
                            // on the next long press.
                            items.clear();
                        }

                        dragItem = null;
                        autoScroller = null;

                        int endIndex = dragIndex;
                        // reset drag & settle variables
                        dragIndex = -1;
                        pendingIndex = -1;
                        dragging = false;

                        invalidate();

                        // the touch has been unlocked so normal interaction can resume
                        touchLocked = false;

                        // alert listener if any
                        if (dragStateListener != null) {
                            dragStateListener.onDragSettled(endIndex);
                        }
                    }
                }
            });

            // toggle returning
            returning = !returning;

            // The toggle sits after cancel() and before start(). A cancelled lift animation's end
            // callback still sees returning as true and does not settle. The drop animation's end
            // callback sees false and settles.
            animator.start();
        }

        public float lerp(float start, float end, float fraction) {
            return start + (fraction * (end - start));
        }

        /**
         * Uses bounds, the scaled box, not the size currently drawn.
         */
        public RectF getScreenRect() {
            int[] loc = new int[2];
            RearrangeLinearLayout.this.getLocationOnScreen(loc);
            float x = bounds.left + loc[0];
            float y = bounds.top + loc[1];
            return new RectF(x, y, x+this.bounds.width(), y+this.bounds.height());
        }

        public void moveTo(float x, float y) {
            // Direction is measured only along the layout axis. With no movement on that axis both
            // flags are false and updateDragPosition keeps the index.
            movedBackward = (isHorizontal() && x < lastX) || (!isHorizontal() && y < lastY);
            movedForward = (isHorizontal() && x > lastX) || (!isHorizontal() && y > lastY);

            setPosition(x - offsetX, y - offsetY);
            lastX = x;
            lastY = y;

            updateDrawBounds();
            if (drawDragItem) invalidate();
        }

        public void drop() {
            // Only acts after startReturn has set returning. A second drop after the first has
            // toggled it back does nothing.
            if (returning) {
                // drop the item into the target bounds and lock touch
                touchLocked = true;

                animateToTarget();

                if (dragStateListener != null) dragStateListener.onDragReleased();
            }
        }

        public void setPosition(float x, float y) {
            if (bounds == null) bounds = new RectF();
            // Bounds always use the scaled size; only the drawable uses
            // currentWidth/currentHeight.
            bounds.set(x, y, x + scaledWidth, y + scaledHeight);
        }

        public boolean isCenterInView() {
            // Tests the axis across the layout, e.g. centre Y for a horizontal layout. Leaving
            // along the layout axis still counts as in view.
            return (isHorizontal() && dragItem.bounds.centerY() >= 0 && dragItem.bounds.centerY() <= getHeight()) || (!isHorizontal() && dragItem.bounds.centerX() >= 0 && dragItem.bounds.centerX() <= getWidth());
        }

        public void updateDrawBounds() {
            // The image is drawn at the animated current size, centred on bounds, which always
            // hold the scaled size. So during the lift it grows around a fixed centre.
            float currentLeft = bounds.centerX() - currentWidth / 2f;
            float currentTop = bounds.centerY() - currentHeight / 2f;
            float currentRight = currentLeft + currentWidth;
            float currentBottom = currentTop + currentHeight;
            if (drawable != null && drawDragItem) {
                drawable.setBounds((int) currentLeft, (int) currentTop, (int) currentRight, (int) currentBottom);
            }

            // notify drag state listener
            if (dragStateListener != null) {
                int[] loc = new int[2];
                RearrangeLinearLayout.this.getLocationOnScreen(loc);
                currentLeft += loc[0];
                currentTop += loc[1];
                // Same width and height moved to screen space, e.g. left 10, right 60, loc[0] 100
                // gives left 110, right 160.
                currentRight = currentLeft + (currentRight - (currentLeft - loc[0]));
                currentBottom = currentTop + (currentBottom - (currentTop - loc[1]));

                dragStateListener.onDragBoundsChanged(currentLeft, currentTop, currentRight, currentBottom);
            }
        }

        public void startReturn() {
            // check if drag is already returning
            if (returning) return;

            if (dragStateListener != null) {
                RearrangeLinearLayout rll = outer();
                dragStateListener.onDragBegin(rll.dragIndex);
            }

            animateToTarget();
        }

        final RearrangeLinearLayout outer() {
            return RearrangeLinearLayout.this;
        }
    }

    private class AutoScroller {
        boolean scrollingToEnd = false, scrollingToStart = false;
        ValueAnimator animator;
        ViewGroup scrollView;
        int maxX, maxY, minX, minY, startScrollX, startScrollY, viewportWidth, viewportHeight;
        boolean horizontal;

        AutoScroller(ViewGroup view, boolean horizontal) {
            scrollView = view;
            this.horizontal = horizontal;
            // The viewport excludes the scroll view's padding.
            viewportWidth = scrollView.getWidth() - scrollView.getPaddingLeft() - scrollView.getPaddingRight();
            viewportHeight = scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom();

            // figure out minimum and maximum scroll range from the scroll view's child
            View child = scrollView.getChildAt(0);
            // scroll x
            minX = 0;
            // Needs a child at index 0. Range is child size minus viewport, clamped at 0, e.g. a
            // 1000 px child in a 400 px viewport gives 600.
            maxX = child.getWidth() - viewportWidth;
            if (maxX < 0) maxX = 0;
            // scroll y
            minY = 0;
            maxY = child.getHeight() - viewportHeight;
            if (maxY < 0) {
                maxY = 0;
            }
            recordScroll();
        }

        public void recordScroll() {
            startScrollX = scrollView.getScrollX();
            startScrollY = scrollView.getScrollY();
        }

        // 0 for start, 1 for end
        public void scrollToEdge(int edge) {
            // Cancelling first lets the old animation clear both flags and report onScrollEnd
            // before the new flags are set.
            cancelAnimation();

            // set scrolling flags depending on edge we're scrolling to
            if (edge == 0) {
                scrollingToStart = true;
                scrollingToEnd = false;
            } else {
                scrollingToStart = false;
                scrollingToEnd = true;
            }

            int startX = horizontal ? scrollView.getScrollX() : scrollView.getScrollY();
            int endX = 0;
            if (horizontal) endX = scrollingToStart ? minX : maxX;
            else endX = scrollingToStart ? minY : maxY;
            // calculate the pixels that need to be scrolled
            int scrollDelta = Math.abs(endX - startX);

            // calculate duration
            long duration = (long) (pxToDp(scrollDelta) * 1.8f);

            // The duration is about 1.8 ms per dp, e.g. 300 px at 480 dpi is 100 dp, so 180 ms.
            // Scroll speed stays the same for any distance, and zero distance gives zero duration.
            animator = ValueAnimator.ofInt(startX, endX);
            // A null interpolator makes the animation linear, keeping that speed constant.
            animator.setInterpolator(null);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int value = (int) animator.getAnimatedValue();

                    if (horizontal) scrollView.setScrollX(value);
                    else scrollView.setScrollY(value);

                    DragItem drag = outer().dragItem;
                    float lastX = outer().touchPoint.x;
                    float lastY = outer().touchPoint.y;
                    // touchPoint is in this layout's coordinates. While content scrolls under a
                    // still finger, the finger's position shifts by the scroll done since the last
                    // recordScroll.
                    float xDelta = scrollView.getScrollX() - startScrollX;
                    float yDelta = scrollView.getScrollY() - startScrollY;
                    drag.moveTo(lastX+xDelta, lastY+yDelta);
                    // Items scrolling under the finger can change the target index without any
                    // touch event.
                    updateDragPosition();

                    AutoScrollListener listener = outer().autoScrollListener;
                    if (listener != null) {
                        listener.onScrolled(scrollView.getScrollX(), scrollView.getScrollY());
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Also reached when the animation is cancelled, so stopping early clears the
                    // flags and reports onScrollEnd.
                    scrollingToStart = false;
                    scrollingToEnd = false;

                    AutoScrollListener listener = outer().autoScrollListener;
                    if (listener != null) {
                        listener.onScrollEnd(edge);
                    }
                }
            });

            animator.start();

            // Reported after start, so onScrollStart comes after the first scroll value is set.
            if (autoScrollListener != null) {
                autoScrollListener.onScrollStart(edge);
            }
        }

        public void cancelAnimation() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
        }

        final RearrangeLinearLayout outer() {
            return RearrangeLinearLayout.this;
        }
    }

    public RearrangeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        items = new ArrayList<>();
        touchPoint = new PointF();
        interpolator = new AccelerateDecelerateInterpolator();


        startDragRunnable = new Runnable() {
            @Override
            public void run() {
                if (items != null) {
                    items.clear();
                }

                // Snapshot every child's position and margins at drag start. The loop does not
                // stop, so the last child containing the touch point wins.
                for (int i=0; i<getChildCount(); i++) {
                    ChildItem cItem = new ChildItem(getChildAt(i));
                    items.add(cItem);

                    // determine if child is at touch point
                    if (cItem.bounds.contains(touchPoint.x, touchPoint.y)) dragIndex = i;
                }

                // initiate the drag operation if user was touching one of this layout's children
                if (dragIndex != -1) {
                    // disable parent scrolling
                    if (getParentScrollableView() != null) getParentScrollableView().requestDisallowInterceptTouchEvent(true);
                    // Both the scroll view and the direct parent are told not to intercept, so
                    // they do not take the move events.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);

                    // hide view that was touched from this layout
                    final ChildItem dragItem = items.get(dragIndex);
                    // ChildItem saved the alpha before this; showView restores it on settle.
                    dragItem.hideView();
                    // The child must have nonzero width and height, or createBitmap throws.
                    Bitmap dragBitmap = Bitmap.createBitmap(dragItem.view.getWidth(), dragItem.view.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(dragBitmap);
                    dragItem.view.draw(canvas);
                    RearrangeLinearLayout.this.dragItem = new DragItem(dragItem.bounds, touchPoint.x, touchPoint.y, new BitmapDrawable(getResources(), dragBitmap));

                    if (RearrangeLinearLayout.this.dragItem.drawable != null) {
                        // The floating image takes the alpha saved before the view was hidden.
                        RearrangeLinearLayout.this.dragItem.drawable.setAlpha((int) (dragItem.alpha * 255));
                    }

                    // animate the drag item up to its lifted size
                    RearrangeLinearLayout.this.dragItem.startReturn();

                    // if this layout is inside a parent scrollable view, set up the parent to auto scroll
                    // when a dragged item is moved to an edge
                    if (isHorizontalAutoScroll()) {
                        // An auto scroller only exists when the orientation matches the scroll
                        // view type.
                        autoScroller = new AutoScroller(getParentScrollableView(), true);
                    } else if (isVerticalAutoScroll()) {
                        autoScroller = new AutoScroller((getParentScrollableView()), false);
                    }

                    // From here onInterceptTouchEvent returns true, so moves reach onTouchEvent.
                    dragging = true;
                }
            }
        };
    }

    public void updateDragPosition() {
        int newIndex = dragIndex;

        // when dragged item's center is off-view, return them to the end
        // instead of moving the item through all the items in-view, the new index is set while
        // the position is retained. Once the dragged item's center is in-view again, the item is
        // then moved to it's target index with an animation
        if (!dragItem.isCenterInView()) {
            // set new index as last item
            newIndex = items.size() - 1;

            // Remember only the index from before the item first left the view. Later off-view
            // moves would otherwise store the last index.
            if (pendingIndex == -1) {
                pendingIndex = dragIndex;
            }
        } else if (pendingIndex != -1) {
            // item is being reordered
            // find the index of item for drag item center position
            newIndex = 0;
            // Scans all but the last item. If the centre is past every trailing edge, newIndex
            // ends at size - 1. With one item the loop is skipped and the index is 0.
            int size = items.size() - 1;
            for (int i=0; i<size; i++) {
                // center of drag item bounds
                float left = dragItem.bounds.centerX();
                float right = items.get(i).bounds.right;

                if (!isHorizontal()) {
                    left = dragItem.bounds.centerY();
                    right = items.get(i).bounds.bottom;
                }

                // The first item whose trailing edge reaches the centre is the slot.
                if (left <= right) {
                    newIndex = i;
                    break;
                }

                newIndex = i+1;
            }

            // clear pending condition
            pendingIndex = -1;
        } else if (dragItem.movedForward) { // moving forward
            // search through a range from the drag index to the last index
            for (int i=dragIndex+1; i<items.size(); i++) {
                ChildItem item = items.get(i);

                // center of drag item bounds
                float left = dragItem.bounds.centerX();
                float right = item.bounds.left;

                // if vertical compare bounds centerY and top
                if (!isHorizontal()) {
                    left = dragItem.bounds.centerY();
                    right = item.bounds.top;
                }

                // Stop at the first item whose leading edge is at or past the centre. Each item
                // passed moves the index on by one, e.g. from 1, passing item 2 but not 3 gives 2.
                if (left <= right) {
                    break;
                }

                newIndex = i;
            }

            // clear pending condition
            pendingIndex = -1;
        } else if (dragItem.movedBackward) {
            for (int i=dragIndex - 1; i>=0; i--) {
                ChildItem item = items.get(i);

                float left = dragItem.bounds.centerX();
                float right = item.bounds.right;

                // if vertical compare bounds centerY and bottom
                if (!isHorizontal()) {
                    left = dragItem.bounds.centerY();
                    right = item.bounds.bottom;
                }

                // Mirror of the forward scan, using trailing edges.
                if (left >= right) {
                    break;
                }

                newIndex = i;
            }

            // clear pending condition
            pendingIndex = -1;
        }

        // move item to its new location
        moveItem(newIndex);
    }

    private void moveItem(int newIndex) {
        // Nothing changes when the index is unchanged.
        if (newIndex != dragIndex) {
            int oldIndex = dragIndex;
            dragIndex = newIndex; // set the new drag index

            // get the view we're swapping around
            ChildItem swappedItem = items.get(oldIndex);

            // get swapped item new location
            float targetX = swappedItem.bounds.left;
            float targetY = swappedItem.bounds.top;

            // Margin boxes let each item step by its full width or height including margins.
            float swapItemMarginLeft = swappedItem.marginBounds.left;
            float swapItemMarginRight = swappedItem.marginBounds.right;
            float swapItemMarginTop = swappedItem.marginBounds.top;
            float swapItemMarginBottom = swappedItem.marginBounds.bottom;

            // check if item was moved forward (to the right)
            if (oldIndex < newIndex) {
                // move items ahead of old position down to the start of the layout
                float x = swapItemMarginLeft;
                float y = swapItemMarginTop;
                // Items shift one slot toward the start. Example with no margins: dragging A
                // (0..100) past B (100..180) puts B at 0 and A's target at 80.
                for (int i=oldIndex+1; i<=newIndex; i++) {
                    ChildItem item = items.get(i);
                    float childX = item.bounds.left;
                    float childY = item.bounds.top;
                    // advance target for swapped item by child width or height
                    if (isHorizontal()) {
                        // since margins are included when moving items, we first get the current margin of the item
                        // we use the fact that x & y represent the start of either the left or top margin and make adjustments
                        // to according orientation
                        float marginLeft = item.leftMargin;
                        childX = x + marginLeft;
                        x += item.marginBounds.width();
                        targetX = x + swappedItem.leftMargin;
                    } else {
                        float marginTop = item.topMargin;
                        childY = y + marginTop;
                        y += item.marginBounds.height();
                        targetY = y + swappedItem.topMargin;
                    }
                    // update child bounds
                    item.setPosition(childX, childY);

                    // animate child to its new position
                    item.view.animate().x(childX).y(childY).setInterpolator(interpolator).setDuration(200).start();
                }
            } else {
                // move items behind new position ahead to the end of the layout
                float x = swapItemMarginRight;
                float y = swapItemMarginBottom;
                // Items shift one slot toward the end. Example with no margins: dragging B
                // (80..180) before A (0..80) puts A at 100 and B's target at 0.
                for (int i=oldIndex-1; i>=newIndex; i--) {
                    ChildItem item = items.get(i);

                    float childX = item.bounds.left;
                    float childY = item.bounds.top;
                    // move target for swapped item back by child width or height
                    if (isHorizontal()) {
                        childX = x - item.marginBounds.width() + item.leftMargin;
                        x -= item.marginBounds.width();
                        targetX = x - swappedItem.marginBounds.width() + swappedItem.leftMargin;
                    } else {
                        childY = y - item.marginBounds.height() + item.topMargin;
                        y -= item.marginBounds.height();
                        targetY = y - swappedItem.marginBounds.height() + swappedItem.topMargin;
                    }
                    // update child bounds
                    item.setPosition(childX, childY);

                    // animate child to its new position
                    item.view.animate().x(childX).y(childY).setInterpolator(interpolator).setDuration(200).start();
                }
            }

            // The swapped view is hidden. Its bounds still matter because computeTargetPoint uses
            // them for the drop.
            swappedItem.setPosition(targetX, targetY);
            swappedItem.view.animate().x(targetX).y(targetY).setInterpolator(interpolator).setDuration(200).start();


            try {
                // The list is reordered only after positions are computed from the old order. The
                // listener fires once per step, so possibly many times per drag.
                items.remove(oldIndex);
                items.add(newIndex, swappedItem);

                if (moveListener != null) moveListener.onItemMoved(oldIndex, newIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after the children so the dragged image sits on top.
        if (dragItem != null && dragItem.drawable != null && drawDragItem) {
            dragItem.drawable.draw(canvas);
        }
    }

    // set the parent view that will be scrolled when an item of this layout is dragged
    public void setParentScrollableView(ViewGroup v) {
        parentScrollable = v;
    }

    // returns parent scrollable view
    public ViewGroup getParentScrollableView() {
        if (parentScrollable != null) return parentScrollable;

        // Only a direct ScrollView or HorizontalScrollView parent is found automatically; deeper
        // ancestors need the setter.
        return getParent() != null && (getParent() instanceof ScrollView || getParent() instanceof HorizontalScrollView) ? ((ViewGroup) getParent()) : null;
    }

    // automatically scroll the parent scrollable view when we move the dragged item over the child edge
    public void setAutoScrollingEnabled(boolean enabled) {
        this.autoScrollingEnabled = enabled;
    }

    public void setMoveListener(OnItemMoveListener listener) {
        moveListener = listener;
    }

    public void setAutoScrollListener(AutoScrollListener listener) {
        this.autoScrollListener = listener;
    }

    // choose whether or not to draw the drag item, when false, the dragged item remains invisible
    public void setDragItemDrawingEnabled(boolean enabled) {
        drawDragItem = enabled;
        invalidate();
    }

    // sets the drag listener which will allow for external view operations
    public void setDragStateListener(DragStateListener listener) {
        this.dragStateListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Consume every touch while the drop animation is settling.
        if (touchLocked) return true;

        int action = event.getAction();
        if (action != MotionEvent.ACTION_CANCEL) {
            // schedule the drag start on touch down
            if (action == MotionEvent.ACTION_DOWN) {
                postDelayed(startDragRunnable, 500);
            } else if (action == MotionEvent.ACTION_UP) {
                // remove pending drag start and drop the item if dragging
                endDrag();
            }

            // save last touched point
            touchPoint.set(event.getX(), event.getY());
        } else {
            endDrag();

            touchPoint.set(event.getX(), event.getY());
        }

        // intercept the drag item during this move operation
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchLocked) return true;

        int action = e.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                // move dragged item
                dragItem.moveTo(e.getX(), e.getY());

                // update dragging position
                updateDragPosition();

                // check if item needs to auto-scroll
                if (autoScroller != null) {
                    // convert to parent's coordinate system
                    int[] loc = new int[2];
                    // The viewport is computed in screen coordinates to match getScreenRect.
                    autoScroller.scrollView.getLocationOnScreen(loc);
                    // calculate the parent's real viewport values
                    float viewportLeft = loc[0] + autoScroller.scrollView.getPaddingLeft();
                    float viewportTop = loc[1] + autoScroller.scrollView.getPaddingTop();
                    float viewportRight = viewportLeft + autoScroller.viewportWidth;
                    float viewportBottom = viewportTop + autoScroller.viewportHeight;

                    // get the bounds of the drag item relative to the screen
                    RectF dragRect = dragItem.getScreenRect();

                    // take scroll direction into account
                    boolean leftDrag =  (autoScroller.horizontal && dragRect.left < viewportLeft) || (!autoScroller.horizontal && dragRect.top < viewportTop);
                    // The start test uses the item's leading edge, the end test its trailing edge.
                    boolean rightDrag = (autoScroller.horizontal && dragRect.right > viewportRight) || (!autoScroller.horizontal && dragRect.bottom > viewportBottom);

                    // check if
                    // 1. auto-scrolling is enabled
                    // 2. dragged item's center is in-view
                    // 3. the drag items bounds has exceeded either viewport edge
                    if (autoScrollingEnabled && dragItem.isCenterInView() && leftDrag) {
                        // check if we should scroll backwards
                        if (dragItem.movedBackward) {
                            // auto-scroll the parent view to the start
                            if (!autoScroller.scrollingToStart) {
                                // The flag check keeps each move event from restarting the same
                                // scroll.
                                autoScroller.scrollToEdge(0);
                            }
                        }
                    } else if (autoScrollingEnabled && dragItem.isCenterInView() && rightDrag) {
                        // check if we should scroll forward
                        if (dragItem.movedForward) {
                            // auto-scroll the parent view to the end
                            if (!autoScroller.scrollingToEnd) {
                                autoScroller.scrollToEdge(1);
                            }
                        }
                    } else {
                        // stop auto-scrolling
                        autoScroller.cancelAnimation();
                    }

                    // Re-baseline so animator deltas are relative to the touchPoint set for this
                    // event.
                    autoScroller.recordScroll();
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            endDrag();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            endDrag();
        }

        // !!! important !!!
        // always update this point to current so child view updates don't make it inaccurate
        touchPoint.set(e.getX(), e.getY());

        // Always consume so the layout keeps receiving the rest of the gesture.
        return true;
    }

    private void endDrag() {
        // remove runnable
        removeCallbacks(startDragRunnable);

        // drop the view
        if (dragging) {
            // check if the item being dragged was pending reorder when dragged outside the visible area
            if (pendingIndex != -1) {
                // Releasing while off view returns the item to the index it had before leaving.
                // This must come before drop so the drop animates into that slot.
                moveItem(pendingIndex);
                pendingIndex = -1;
            }

            // Sets touchLocked until the drop animation settles.
            dragItem.drop();

            // cancel auto animation if any
            if (autoScroller != null) autoScroller.cancelAnimation();
        }
    }
}
