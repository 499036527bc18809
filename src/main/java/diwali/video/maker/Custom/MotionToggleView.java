/*
 * Puts an on/off switch inside the given RelativeLayout by inflating the motion feature layout
 * into it, and a tap on its controller flips the stored state. Each flip recolours the two labels,
 * slides the moving view to the matching side, and then reports the new state to the optional
 * listener. The label colours and the slide target both come from the single isOn flag.
 */
package diwali.video.maker.Custom;

import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import diwali.video.maker.R;

public class MotionToggleView extends ToggleFeature {
    /**
     * Current switch state. It is set from the constructor argument and changed only by toggle.
     */
    private boolean isOn;
    private View rootView;
    private ToggleListener listener;

    public interface ToggleListener {
        void onToggled(boolean isOn);
    }

    public MotionToggleView(RelativeLayout container, boolean initialState, ToggleListener listener) {
        this.isOn = initialState;
        this.listener = listener;
        
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.motion_feature_view, container, false);
        container.addView(rootView);

        rootView.findViewById(R.id.motion_on_off_controller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        // Colours are applied before any tap, so the labels already match the initial state.
        updateTextColors();
        
        // Set initial position without animation
        View movingView = rootView.findViewById(R.id.motion_moving_view);
        // On sits at x 0 and off sits at the moving view's layout width, the same targets
        // animateSlide uses. For example, a width of 120 px puts an initially-off knob at 120.
        movingView.setX(initialState ? 0 : movingView.getLayoutParams().width);
    }

    private ObjectAnimator slideAnimator;

    private void animateSlide() {
        // Stopping the previous animator first keeps rapid taps from running competing animations
        // on the same view.
        cancelSlideAnimation();
        if (rootView != null) {
            View movingView = rootView.findViewById(R.id.motion_moving_view);
            // Animates translationX from the view's current x to 0 when on, or to its layout width
            // when off, over 200 ms with deceleration.
            slideAnimator = ObjectAnimator.ofFloat(movingView, "translationX", 
                                                 movingView.getX(), 
                                                 isOn ? 0 : movingView.getLayoutParams().width);
            slideAnimator.setInterpolator(new DecelerateInterpolator());
            slideAnimator.setDuration(200);
            slideAnimator.start();
        }
    }

    private void updateTextColors() {
        if (rootView != null) {
            TextView onText = rootView.findViewById(R.id.motion_on_text);
            TextView offText = rootView.findViewById(R.id.motion_off_text);
            int whiteColor = offText.getContext().getResources().getColor(R.color.white_in_both_mode);
            int softColor = offText.getContext().getResources().getColor(R.color.text_color_soft);
            
            // The label for the active side is white and the other label uses the soft text
            // colour.
            if (isOn) {
                onText.setTextColor(whiteColor);
                offText.setTextColor(softColor);
            } else {
                onText.setTextColor(softColor);
                offText.setTextColor(whiteColor);
            }
        }
    }

    private void cancelSlideAnimation() {
        if (slideAnimator != null) {
            slideAnimator.cancel();
            slideAnimator = null;
        }
    }

    public void toggle() {
        // State flips first so the colour and slide helpers read the new value, and the listener
        // is told last, after the visuals are updated.
        isOn = !isOn;
        updateTextColors();
        animateSlide();
        if (listener != null) {
            listener.onToggled(isOn);
        }
    }
}
