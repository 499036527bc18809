/*
 * Builds a horizontally scrolling strip with one thumbnail per selected image and a tappable
 * transition slot between each neighbouring pair, and snaps one item to the centre of the scroll
 * view. The constructor inflates the layout, adds the items and posts an unanimated scroll to the
 * starting index. When the scroll view reports state 2, or a drag settles, updateCurrentIndex
 * finds the item under the centre and commitSelection animates to it and reports it. During a
 * rearrange drag, onDragBegin, onDragBoundsChanged and onDragSettled move a bitmap copy of the
 * dragged card inside parentContainer. highlightTransition records the highlighted transition slot
 * in selectedIndex.
 */
package diwali.video.maker.Custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import diwali.video.maker.MyApplication;
import diwali.video.maker.R;
import diwali.video.maker.theme.Theme;
import diwali.video.maker.util.ViewUtils;
import diwali.video.maker.webp.WebpImageLoader;

public class TimelineController extends ToggleFeature implements
        RearrangeLinearLayout.DragStateListener,
        RearrangeLinearLayout.OnItemMoveListener {

    /**
     * Callbacks to the screen hosting the strip; onDragStarted is invoked by commitSelection with
     * the index that was just snapped to the centre, not when a drag begins.
     */
    public interface TimelineListener {
        void onItemClicked(int index);

        void onItemMoved(int from, int to);

        void onDragStarted(int position);

        void onTouched();

        void onTransitionSelected(int position);
    }

    private String tag = TimelineController.class.getName();

    private View rootView;
    public RearrangeLinearLayout itemHolder;
    private ViewGroup itemHolderParent;
    public ResponsiveFeatureHorizontalScrollView scrollView;
    private ImageView dragImage;
    public ViewGroup parentContainer;
    /**
     * Horizontal distance from one item's start to the next: item width plus both side margins.
     * Scroll offsets and transition slot positions are multiples of it.
     */
    private int itemSpacing;
    private @Nullable TimelineListener listener;
    /**
     * Index of the item centred in the scroll view; only updateCurrentIndex, setCurrentIndex and
     * the constructor change it.
     */
    private int currentIndex;
    private View currentImageIndicator;
    /**
     * Kept so a new scroll animation can cancel one still running.
     */
    private ValueAnimator scrollAnimator;

    /**
     * Source of the selected images that drive the item count and thumbnails, and of the
     * transition themes used in highlightTransition.
     */
    MyApplication app = MyApplication.getInstance();
    private FrameLayout clipHolder;

    public TimelineController(
            final RelativeLayout rootViewParent,
            ViewGroup parentContainer,
            int initialIndex,
            @Nullable final TimelineListener listener)
    {
        this.parentContainer = parentContainer;
        this.listener = listener;
        this.currentIndex = initialIndex;
        final Context context = rootViewParent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching so the layout params come from rootViewParent, then added
        // explicitly on the next line.
        rootView = inflater.inflate(R.layout.photo_feature_view, rootViewParent, false);

        rootViewParent.addView(rootView);

        // bind views
        itemHolder = rootView.findViewById(R.id.item_holder);
        clipHolder = rootView.findViewById(R.id.item_clip_holder);
        itemHolderParent = rootView.findViewById(R.id.item_holder_parent);
        scrollView = rootView.findViewById(R.id.item_scroll_view);
        currentImageIndicator = rootView.findViewById(R.id.current_image_indicator);

        // config the scroll view and drags
        itemHolder.setDragStateListener(this);
        itemHolder.setMoveListener(this);
        // The dragged child is not drawn by the holder; dragImage in parentContainer stands in for
        // it during the drag.
        itemHolder.setDragItemDrawingEnabled(false);
        itemHolder.setParentScrollableView(scrollView);

        // create a dummy image view that will track the dragged view
        dragImage = new ImageView(context);

        // inflate items in the scroller
        int itemSize = (int) context.getResources().getDimension(R.dimen.photo_feature_item_size);
        int leftRightMargin = (int) context.getResources().getDimension(R.dimen.photo_feature_item_left_right_margin);

        leftRightMargin = (int) context.getResources().getDimension(R.dimen.photo_feature_item_left_right_margin1);

        // Only the second margin value is used from here on, both for spacing and for each item's
        // layout params.
        itemSpacing = leftRightMargin + leftRightMargin + itemSize;

        int w = (int) context.getResources().getDimension(R.dimen.clip_width);

        // Half the screen width minus half an item, applied on both sides, so that scrolling to
        // index * itemSpacing puts that item's centre in the middle of the screen and the first
        // and last items can also be centred.
        int padding = (int) (ViewUtils.getScreenSize(context).x / 2.0 - itemSpacing / 2.0f);
        itemHolderParent.setPadding(padding, 0, padding, 0);

        for (int i = 0; i < app.getSelectedImages().size(); i++) {
            View itemView = inflater.inflate(R.layout.photo_feature_item, itemHolder, false);

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(itemSize, itemSize);
            layoutParams.leftMargin = leftRightMargin;
            layoutParams.rightMargin = leftRightMargin;

            itemHolder.addView(itemView, layoutParams);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // indexOfChild reflects the current order after rearranging, so the
                        // reported index follows the item's new position.
                        if (itemHolder.indexOfChild(view) < app.getSelectedImages().size()) {

                            listener.onItemClicked(itemHolder.indexOfChild(view));
                        } else {
                            Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (listener != null) {
                        listener.onTouched();
                    }
                    // Returning false lets the click listener and the scroll view still handle the
                    // same events.
                    return false;
                }
            };
            itemView.setOnTouchListener(touchListener);
            // The same listener is set on the scroll view on every pass; the result is one
            // listener on it.
            scrollView.setOnTouchListener(touchListener);

            // draw transition image if not last index
            if (i < app.getSelectedImages().size() - 1) {
                View childView = inflater.inflate(R.layout.scroller_transition_item, clipHolder, false);

                final int transitionIndex = i;
                ImageView ivthemes = (ImageView) childView.findViewById(R.id.ivtheme);
                ivthemes.setImageResource(R.drawable.theme_selecter);
                ivthemes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        highlightTransition(context, transitionIndex);
                        if (listener != null) {
                            listener.onTransitionSelected(transitionIndex);
                        }
                        Log.e(tag, "onClick: +link");

                    }
                });

                int side = (int) context.getResources().getDimension(R.dimen._80dp);
                FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(side, side);
                // Centres the slot on the boundary between item i and i + 1, measured by
                // clip_width. Example: itemSpacing 100 and clip_width 40 give leftMargin 80 for i
                // = 0 and 180 for i = 1.
                int leftMargin = (int) ((i + 1) * itemSpacing - w / 2.0f);
                layoutParams1.leftMargin = leftMargin;
                clipHolder.addView(childView, layoutParams1);
            }

            // load thumbnail
            loadThumbnail(context, i);

        }

        scrollView.setScrollListener(new ResponsiveFeatureHorizontalScrollView.ScrollListener() {
            @Override
            public void onScrollStateChanged(ResponsiveFeatureHorizontalScrollView view, int state) {
                // Only state 2 triggers snapping; states 0 and 1 and scroll deltas are ignored.
                switch (state) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        updateCurrentIndex();
                        commitSelection();
                        break;
                }
            }

            @Override
            public void onScrolled(ResponsiveFeatureHorizontalScrollView view, int dx, int dy) {
            }
        });

        // hide the scrollview before layout
        scrollView.setVisibility(View.INVISIBLE);
        // scroll to the current index
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                animateToCurrentIndex(false);
                scrollView.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onDragReleased() {
        // Restores the indicator and transition slots faded out in onDragBegin.
        currentImageIndicator.animate().alpha(1.0f).setDuration(200).start();
        clipHolder.animate().alpha(1.0f).setDuration(200).start();
    }

    @Override
    public void onDragBoundsChanged(float left, float top, float right, float bottom) {
        try {
            // get parent container location on the screen since the drag coordinates are screen relative
            int[] location = new int[2];
            // Drag bounds arrive in screen coordinates while dragImage is positioned inside
            // parentContainer, so the container's screen origin is subtracted.
            parentContainer.getLocationOnScreen(location);

            // calc relative left, top, width and height
            final float l = left - location[0];
            final float t = top - location[1];
            final int w = (int) (right - left);
            final int h = (int) (bottom - top);

            dragImage.setX(l);
            dragImage.setY(t);
            // Requests layout only when the size changes; moving through setX/setY alone needs no
            // layout pass.
            if (dragImage.getLayoutParams().width != w ||
                    dragImage.getLayoutParams().height != h) {
                dragImage.getLayoutParams().width = w;
                dragImage.getLayoutParams().height = h;
                dragImage.requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDragSettled(int index) {
        parentContainer.removeView(dragImage);
        parentContainer.setMotionEventSplittingEnabled(true);

        if (listener != null) {
            // Posted so the moved item has been laid out at its new position before the centred
            // index is measured.
            itemHolder.post(new Runnable() {
                @Override
                public void run() {
                    updateCurrentIndex();
                    commitSelection();

                    parentContainer.setMotionEventSplittingEnabled(true);
                }
            });
        } else {
            parentContainer.setMotionEventSplittingEnabled(true);
        }
    }

    @Override
    public void onItemMoved(int from, int to) {
        if (listener != null) {
            listener.onItemMoved(from, to);
        }
    }

   /**
    * Position of the highlighted transition slot, or -1 when none is highlighted.
    */
   int selectedIndex = -1;

    public void highlightTransition(Context context, int position) {
        // On a new position, the previous slot is reset to its theme preview and unselected, then
        // the new slot is selected. If the new position is out of range, the old slot is still
        // cleared but selectedIndex keeps its old value.
        if (position != selectedIndex && clipHolder.getChildCount() > 0) {

            Theme previousTheme = null;
            if (selectedIndex != -1) {
                // transitionThemes is indexed by the slot position, so slot k shows the theme for
                // the transition after image k.
                previousTheme = app.transitionThemes.get(selectedIndex);
            }
            if (selectedIndex >= 0 && selectedIndex < clipHolder.getChildCount()) {
                if (selectedIndex != -1) {

                    View view = clipHolder.getChildAt(selectedIndex);
                    ImageView ivTheme = view.findViewById(R.id.ivtheme);
                    WebpImageLoader.with(context.getApplicationContext())
                            .load(previousTheme.getPreview())
                            .signature(new ObjectKey(1))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(ivTheme);


                    ((RelativeLayout)clipHolder.getChildAt(selectedIndex).findViewById(R.id.ry_transition_container)).setSelected(false);
                }
            }

            // selectedIndex changes only when the position is a valid slot.
            if (position >= 0 && position < clipHolder.getChildCount()) {
                ((RelativeLayout)clipHolder.getChildAt(position).findViewById(R.id.ry_transition_container)).setSelected(true);
                selectedIndex = position;
            }

        }else{

            // Tapping the already highlighted slot, or any call with no slots, just re-applies the
            // selected state to the current slot.
            if(clipHolder.getChildCount() > 0){
                if(selectedIndex < clipHolder.getChildCount()) {
                    if (selectedIndex != -1) {
                        ((RelativeLayout) clipHolder.getChildAt(selectedIndex).findViewById(R.id.ry_transition_container)).setSelected(true);
                    }
                }
            }

        }


    }

    /**
     * Called after the frames are regenerated: reloads the highlighted transition's preview and
     * highlights transitionIndex instead; -1 leaves no transition highlighted.
     */
    public void refresh(Context context, int transitionIndex) {
        highlightTransition(context, transitionIndex);
        // highlightTransition never stores -1, so it is reset here; after clearing the old
        // highlight the strip has no selection.
        if (transitionIndex == -1) {
            selectedIndex = -1;
        }
    }

    public void animateToCurrentIndex(boolean animate) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        final int startX = scrollView.getScrollX();

        // Because of the side padding, this offset centres item currentIndex. Example: index 3
        // with itemSpacing 100 gives scrollX 300.
        int scrollX = currentIndex * itemSpacing;

        scrollAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // With duration 0 the scroll jumps straight to the target, as used for the first
        // positioning in the constructor.
        scrollAnimator.setDuration(animate ? 150 : 0);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Interpolates from the offset at the start of the animation to the target, so a
                // cancelled animation resumes from wherever the previous one stopped.
                scrollView.setScrollX((int) ViewUtils.lerp(startX, scrollX, (float) animation.getAnimatedValue()));
            }
        });
        scrollAnimator.start();
    }

    /**
     * Snaps the strip to currentIndex and tells the listener which item is now centred; call
     * updateCurrentIndex first when the index must follow the scroll position.
     */
    public void commitSelection() {
        animateToCurrentIndex(true);

        if (listener != null) {
            listener.onDragStarted(currentIndex);
        }
    }

    @Override
    public void onDragBegin(int index) {
        try {
            // Stops touches from being split to other children of the container while one finger
            // drags the item.
            parentContainer.setMotionEventSplittingEnabled(false);
            parentContainer.addView(dragImage);

            // Assumes each item root is a CardView; the snapshot keeps its corner radius so the
            // floating copy looks the same.
            CardView cardView = (CardView) itemHolder.getChildAt(index);
            RoundedBitmapDrawable roundedBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(
                            cardView.getContext().getResources(),
                            ViewUtils.viewToBitmap(cardView));
            roundedBitmapDrawable.setCornerRadius(cardView.getRadius());

            dragImage.setImageDrawable(roundedBitmapDrawable);
            // Starts at zero size; the first onDragBoundsChanged call gives it the dragged item's
            // size and position.
            dragImage.getLayoutParams().width = 0;
            dragImage.getLayoutParams().height = 0;
            dragImage.requestLayout();

            currentImageIndicator.animate().alpha(0.0f).setDuration(200).start();
            clipHolder.animate().alpha(0.0f).setDuration(200).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadThumbnail(Context context, int index) {

        try {
            // Needs the item at index to be already added to itemHolder, as the constructor does
            // before calling this.
            View view = itemHolder.getChildAt(index);
            ImageView image = view.findViewById(R.id.image);
            Glide.with(context)
                    .load(app.getSelectedImages().get(index).path)
                    .into(image);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

    }

    public void updateCurrentIndex() {
        int[] p = new int[2];
        scrollView.getLocationOnScreen(p);

        // Horizontal centre of the scroll view on screen, the point the selection is measured
        // against.
        int x = p[0] + scrollView.getWidth() / 2;
        int y = p[1] + scrollView.getHeight() / 2;

        // iterate through the child views to find the one the user has released at
        int newSelectedTemplateIndex = 0;

        // Picks the last item whose slot start (left edge minus its margin) is left of the centre.
        // Example: centre 540 and slot starts 490 and 590 give index 0, because the loop stops at
        // the second item. The result is 0 if none qualifies.
        for (int i = 0; i < itemHolder.getChildCount(); i++) {
            View child = itemHolder.getChildAt(i);
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) child.getLayoutParams();

            p = new int[2];
            child.getLocationOnScreen(p);
            if (x > p[0] - layoutParams.leftMargin) {
                newSelectedTemplateIndex = i;
            } else {
                break;
            }
        }

        // keep the change
        currentIndex = newSelectedTemplateIndex;
    }

    /**
     * Scrolls to the given index without calling the listener, unlike commitSelection.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        animateToCurrentIndex(true);
    }

}
