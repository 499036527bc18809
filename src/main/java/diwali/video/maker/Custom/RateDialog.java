/*
 * Drives a two-stage rating prompt. showRateDialog opens a star dialog, then a Handler chain plays
 * the five star animations one after another and ends with a wiggle of the last star; any star tap
 * cuts that chain short. Star taps set rating, and updateRatingUi swaps the texts, emoji and rate
 * button state to match. Pressing rate with five stars asks the Play review API for an in-app
 * review flow, while lower ratings open a separate feedback dialog, and either path can store
 * isRated in the Prefrences shared preferences. showRateDialog must run first, because it sets the
 * activity, editor and views that every other method reads.
 */
package diwali.video.maker.Custom;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import diwali.video.maker.R;

public final class RateDialog {
    /**
     * Opened in showRateDialog. Both preference writes, on review flow completion and on feedback
     * submit, go through this editor.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Star count chosen by the user, from 0 to 5. A value of 0 means nothing is chosen and keeps
     * the rate button disabled.
     */
    public int rating = 0;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructs this object. Message what values 0 to 5 select the steps of the intro
     * sequence.
     */
    public Handler handler = new RateHandler(this);

    private Activity activity;
    private TextView tipView;
    private TextView resultTip1View;
    private TextView resultTip2View;
    private Button rateButton;
    LottieAnimationView star1;
    LottieAnimationView star2;
    LottieAnimationView star3;
    LottieAnimationView star4;
    LottieAnimationView star5;
    private ImageView emojiView;
    /**
     * The scale, alpha and rotate animations are built on first use and reused on later calls.
     */
    private ScaleAnimation scaleAnimation;
    private AlphaAnimation alphaAnimation;
    private ObjectAnimator rotateAnimator;
    /**
     * Set once by playIntroAnimation, so the empty-star reset and the wiggle happen at most once
     * per RateDialog instance.
     */
    boolean animationStarted;

    /**
     * Shown for ratings below five. Submit closes it and marks the app rated only when the text
     * field holds something; otherwise it shows a toast and leaves the dialog open.
     */
    private void showFeedbackDialog() {

        final Dialog dialog = new Dialog(activity, R.style.ThemeWithCorners);
        dialog.setContentView(R.layout.user_feedback);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationTransition;
        TextView btnCancel = (TextView) dialog.findViewById(R.id.btncancel);
        final TextView btnSubmit = (TextView) dialog.findViewById(R.id.btnsubmit);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every dismiss and show in this class uses the same guard, skipping window work
                // once the activity is finishing.
                if (!activity.isFinishing())
                    dialog.dismiss();
            }
        });

        final AppCompatEditText edSuggestFb = (AppCompatEditText) dialog.findViewById(R.id.suggest_feedback_et);

        edSuggestFb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Swaps the underline drawable to reflect whether the field has focus.
                edSuggestFb.setBackgroundResource(b ? R.drawable.et_underline_selected : R.drawable.et_underline_unselected);
            }
        });

        edSuggestFb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The submit text colour serves as the ready hint: rate_color2 while the field is
                // empty, and rate_color once any character is typed.
                if (charSequence.toString().equalsIgnoreCase(""))
                    btnSubmit.setTextColor(activity.getResources().getColor(R.color.rate_color2));
                else
                    btnSubmit.setTextColor(activity.getResources().getColor(R.color.rate_color));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any character counts as content here, so a lone space passes this check.
                if (!edSuggestFb.getText().toString().equalsIgnoreCase("")) {
                    if (!activity.isFinishing())
                        dialog.dismiss();
                    // Stores isRated as true under the same file and key that the review flow path
                    // uses.
                    preferencesEditor.putBoolean("isRated", true);
                    preferencesEditor.apply();
                    preferencesEditor.commit();
                } else {
                    try {
                        Toast.makeText(v.getContext(), R.string.rate_feed_back_msg, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (!activity.isFinishing())
            dialog.show();
    }

    /**
     * Entry point. Builds the star dialog, wires the rate button and the stars, starts the timed
     * star sequence, and shows the dialog unless the activity is finishing.
     */
    public final void showRateDialog(final Activity activity) {
        this.activity = activity;
        //call this method when you want to show that custom dialog
        preferences = activity.getSharedPreferences("Prefrences", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        final Dialog d = new Dialog(activity, R.style.ThemeWithCorners);
        //set the layout with our custom xml
        d.setContentView(R.layout.pm_rateapp_dialog);

        //initiallization
        tipView = (TextView) d.findViewById(R.id.rate_tip);
        resultTip1View = (TextView) d.findViewById(R.id.rate_result_tip1);
        resultTip2View = (TextView) d.findViewById(R.id.rate_result_tip2);
        rateButton = (Button) d.findViewById(R.id.btn_rate);
        // Stays disabled until a star is picked. updateRatingUi enables it for any rating from 1
        // to 5.
        rateButton.setEnabled(false);
        rateButton.setText(activity.getString(R.string.rate).toUpperCase());
        rateButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                Log.e("CustomRateDialog", "onClick: m value++" + rating);
                // Only a rating of 5 goes to the store review, and ratings 1 to 4 go to feedback.
                // For example, rating 4 fails rating > 4 and takes the else branch.
                if (rating > 4) {

                    Log.e("CustomRateDialog", "onClick: m value++" + rating);
                    ReviewManager manager = ReviewManagerFactory.create(activity);

                    // requestReviewFlow completes asynchronously, and the dialog stays open until
                    // then. If the request fails, nothing is dismissed or stored.
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(@NonNull Task<ReviewInfo> task) {
                            Log.e("CustomRateDialog", "onComplete: request+++");
                            if (task.isSuccessful()) {
                                if (!activity.isFinishing())
                                    d.dismiss();

                                // We got the ReviewInfo object
                                ReviewInfo reviewInfo = task.getResult();

                                // launchReviewFlow needs the ReviewInfo from the successful
                                // request. isRated is stored when this flow's task completes,
                                // whatever its result.
                                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Log.e("CustomRateDialog", "onComplete: flow+++");

                                        preferencesEditor.putBoolean("isRated", true);
                                        preferencesEditor.apply();
                                        preferencesEditor.commit();

                                    }
                                });
                            }
                        }
                    });


                } else {
                    if (!activity.isFinishing())
                        d.dismiss();
                    // The star dialog is dismissed before the feedback dialog opens. That
                    // dismissal also fires the dismiss listener, which cancels the intro sequence.
                    showFeedbackDialog();
                }
            }
        });

        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface dialog) {
                // Clearing every pending message stops the chain from touching the star views of a
                // closed dialog. Cancelling the Lottie animations ends any star that is still
                // playing.
                handler.removeCallbacksAndMessages(null);
                stopAnimationIfPlaying(star1);
                stopAnimationIfPlaying(star2);
                stopAnimationIfPlaying(star3);
                stopAnimationIfPlaying(star4);
                stopAnimationIfPlaying(star5);
            }
        });

        emojiView = (ImageView) d.findViewById(R.id.iv_rate_emoje);
        star1 = (LottieAnimationView) d.findViewById(R.id.lav_star1);
        star2 = (LottieAnimationView) d.findViewById(R.id.lav_star2);
        star3 = (LottieAnimationView) d.findViewById(R.id.lav_star3);
        star4 = (LottieAnimationView) d.findViewById(R.id.lav_star4);
        star5 = (LottieAnimationView) d.findViewById(R.id.lav_star5);

        // Stars 1 to 4 share one Lottie file, star 5 has its own, and each plays once. The first
        // message is posted 400 ms out. If this setup throws, the exception is ignored and the
        // sequence is not started, but the click listeners below are still attached.
        try {
            configureStarAnimation(star1);
            configureStarAnimation(star2);
            configureStarAnimation(star3);
            configureStarAnimation(star4);

            star5.setImageAssetsFolder("anim_res/");
            star5.setAnimation("anim_rate_star.json");
            star5.setRepeatCount(0);

            handler.sendEmptyMessageDelayed(0, 400L);
        } catch (Exception e) {

        }


        // One listener instance serves all five stars and tells them apart by view id.
        StarClickListener starClickListener = new StarClickListener();
        star1.setOnClickListener(starClickListener);
        star2.setOnClickListener(starClickListener);
        star3.setOnClickListener(starClickListener);
        star4.setOnClickListener(starClickListener);
        star5.setOnClickListener(starClickListener);

        if (!activity.isFinishing())
            d.show();
    }

    /**
     * A null view, or one that is not animating, is left alone.
     */
    public static void stopAnimationIfPlaying(LottieAnimationView view) {
        if (view != null && view.isAnimating()) {
            view.cancelAnimation();
        }
    }

    /**
     * Each message what value selects one step: 0 to 4 play stars 1 to 5 and post the next value,
     * and 5 runs the closing animation. Counting from setup, star1 plays at 400 ms, star2 at 800,
     * star3 at 1200, star4 at 1600, star5 at 2000, and the wiggle at 3000.
     */
    final class RateHandler extends Handler {
        /**
         * Reference back to the dialog whose star fields and handler each step uses.
         */
        final RateDialog owner;

        RateHandler(RateDialog owner) {
            this.owner = owner;
        }

        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    RateDialog.playStarAndScheduleNext(owner, owner.star1, 1);
                    return;
                }
                case 1: {
                    RateDialog.playStarAndScheduleNext(owner, owner.star2, 2);
                    return;
                }
                case 2: {
                    RateDialog.playStarAndScheduleNext(owner, owner.star3, 3);
                    return;
                }
                case 3: {
                    RateDialog.playStarAndScheduleNext(owner, owner.star4, 4);
                    return;
                }
                case 4: {
                    RateDialog.playStarAndScheduleNext(owner, owner.star5, 5);
                    return;
                }
                case 5: {
                    RateDialog.playIntroAnimation(owner);
                    return;
                }
                default:
                    return;
            }
        }
    }

    private class StarClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            // A tap ends the timed sequence at once and runs the closing reset, which does nothing
            // if it already ran. Because the reset paints every star empty, it must run before the
            // switch below paints the chosen ones.
            handler.removeCallbacksAndMessages(null);
            RateDialog.playIntroAnimation(RateDialog.this);
            switch (v.getId()) {
                // Tapping the star that matches the current rating lowers the rating by one and
                // empties only that star; tapping any other star sets the rating to its position
                // and repaints all five. For example, at rating 3, tapping star 3 gives 2, and
                // tapping star 5 gives 5 with every star filled.
                case R.id.lav_star1: {
                    if (rating == 1) {
                        rating = 0;
                        star1.setImageResource(R.drawable.rate_star_empty);
                    } else {
                        rating = 1;
                        star1.setImageResource(R.drawable.star_rate_fill);
                        star2.setImageResource(R.drawable.rate_star_empty);
                        star3.setImageResource(R.drawable.rate_star_empty);
                        star4.setImageResource(R.drawable.rate_star_empty);
                        // Star 5 uses its own empty drawable, rate_star_empty_5, whenever it is
                        // unfilled.
                        star5.setImageResource(R.drawable.rate_star_empty_5);
                    }
                    break;
                }
                case R.id.lav_star2: {
                    if (rating == 2) {
                        rating = 1;
                        star2.setImageResource(R.drawable.rate_star_empty);
                    } else {
                        rating = 2;
                        star1.setImageResource(R.drawable.star_rate_fill);
                        star2.setImageResource(R.drawable.star_rate_fill);
                        star3.setImageResource(R.drawable.rate_star_empty);
                        star4.setImageResource(R.drawable.rate_star_empty);
                        star5.setImageResource(R.drawable.rate_star_empty_5);
                    }
                    break;
                }
                case R.id.lav_star3: {
                    if (rating == 3) {
                        rating = 2;
                        star3.setImageResource(R.drawable.rate_star_empty);
                    } else {
                        rating = 3;
                        star1.setImageResource(R.drawable.star_rate_fill);
                        star2.setImageResource(R.drawable.star_rate_fill);
                        star3.setImageResource(R.drawable.star_rate_fill);
                        star4.setImageResource(R.drawable.rate_star_empty);
                        star5.setImageResource(R.drawable.rate_star_empty_5);
                    }
                    break;
                }
                case R.id.lav_star4: {
                    if (rating == 4) {
                        rating = 3;
                        star4.setImageResource(R.drawable.rate_star_empty);
                    } else {
                        rating = 4;
                        star1.setImageResource(R.drawable.star_rate_fill);
                        star2.setImageResource(R.drawable.star_rate_fill);
                        star3.setImageResource(R.drawable.star_rate_fill);
                        star4.setImageResource(R.drawable.star_rate_fill);
                        star5.setImageResource(R.drawable.rate_star_empty_5);
                    }
                    break;
                }
                case R.id.lav_star5: {
                    if (rating == 5) {
                        rating = 4;
                        star5.setImageResource(R.drawable.rate_star_empty_5);
                    } else {
                        rating = 5;
                        star1.setImageResource(R.drawable.star_rate_fill);
                        star2.setImageResource(R.drawable.star_rate_fill);
                        star3.setImageResource(R.drawable.star_rate_fill);
                        star4.setImageResource(R.drawable.star_rate_fill);
                        star5.setImageResource(R.drawable.star_rate_fill);
                    }
                    break;
                }
                default:
                    // A click from a view with an unknown id returns without refreshing the UI.
                    return;
            }
            RateDialog.updateRatingUi(RateDialog.this, v.getContext());
        }
    }

    /**
     * Maps the rating to texts, emoji and button state. Ratings 1 to 3 share one pair of messages
     * and 4 and 5 share another, and only 5 changes the button label to the market text. When the
     * rating drops to 0, the emoji and button label keep their previous values.
     */
    static void updateRatingUi(RateDialog rateDialog, Context context) {
        String firstResultText;
        String secondResultText;
        int rating = rateDialog.rating;
        if (rating == 0) {
            rateDialog.tipView.setVisibility(View.VISIBLE);
            rateDialog.resultTip1View.setVisibility(View.INVISIBLE);
            rateDialog.resultTip2View.setVisibility(View.INVISIBLE);
            rateDialog.rateButton.setEnabled(false);
            // 0x88ffffff is white with alpha 0x88, about half transparent, which marks the
            // disabled button.
            rateDialog.rateButton.setTextColor(0x88ffffff);
            return;
        }
        if (rating == 1) {
            firstResultText = context.getString(R.string.rate_msg_no);
            secondResultText = context.getString(R.string.rate_give_feedback);
            rateDialog.rateButton.setText(context.getString(R.string.rate));
            rateDialog.emojiView.setImageResource(R.drawable.emoji_1star);
        } else if (rating == 2) {
            firstResultText = context.getString(R.string.rate_msg_no);
            secondResultText = context.getString(R.string.rate_give_feedback);
            rateDialog.rateButton.setText(context.getString(R.string.rate));
            rateDialog.emojiView.setImageResource(R.drawable.emoji_2star);
        } else if (rating == 3) {
            firstResultText = context.getString(R.string.rate_msg_no);
            secondResultText = context.getString(R.string.rate_give_feedback);
            rateDialog.rateButton.setText(context.getString(R.string.rate));
            rateDialog.emojiView.setImageResource(R.drawable.emoji_3star);
        } else if (rating == 4) {
            firstResultText = context.getString(R.string.rate_like_you_too);
            secondResultText = context.getString(R.string.rate_feedback_msg);
            rateDialog.rateButton.setText(context.getString(R.string.rate));
            rateDialog.emojiView.setImageResource(R.drawable.emoji_4star);
        } else if (rating == 5) {
            firstResultText = context.getString(R.string.rate_like_you_too);
            secondResultText = context.getString(R.string.rate_feedback_msg);
            rateDialog.rateButton.setText((context.getString(R.string.give_rate_go_market)));
            rateDialog.emojiView.setImageResource(R.drawable.emoji_5star);
        } else {

            // Reached only for values outside 0 to 5, which the star listener never produces. The
            // emoji is left unchanged.
            firstResultText = "";
            secondResultText = "";
            rateDialog.rateButton.setText("");
        }

        rateDialog.resultTip1View.setText(firstResultText);
        rateDialog.resultTip2View.setText(secondResultText);

        // The emoji scales from half size to full about its centre while fading from 0.1 to full
        // opacity. AnimationSet(false) lets each child keep its own interpolator, the 200 ms
        // duration applies to both, and the set replays on every rating change.
        if (rateDialog.scaleAnimation == null) {
            rateDialog.scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        if (rateDialog.alphaAnimation == null) {
            rateDialog.alphaAnimation = new AlphaAnimation(0.1f, 1f);
        }
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(rateDialog.scaleAnimation);
        animationSet.addAnimation(rateDialog.alphaAnimation);
        animationSet.setDuration(200L);
        rateDialog.emojiView.startAnimation(animationSet);
        rateDialog.tipView.setVisibility(View.INVISIBLE);
        rateDialog.resultTip1View.setVisibility(View.VISIBLE);
        rateDialog.resultTip2View.setVisibility(View.VISIBLE);
        rateDialog.rateButton.setEnabled(true);
        // Fully opaque white.
        rateDialog.rateButton.setTextColor(Color.WHITE);
    }

    /**
     * Plays the given star, then posts message i as the next step. The gap is 400 ms between stars
     * and 1000 ms after star 5 (i equals 5) before the closing step. RateHandler passes only 1 to
     * 5, so the guard always holds for its calls.
     */
    static void playStarAndScheduleNext(RateDialog rateDialog, LottieAnimationView star, int i) {

        if (i <= 5) {
            star.playAnimation();
            rateDialog.handler.sendEmptyMessageDelayed(i, i < 5 ? 400L : 1000L);
        }
    }


    /**
     * Sets the asset folder and the single-play animation shared by stars 1 to 4.
     */
    private static void configureStarAnimation(LottieAnimationView anim) {
        anim.setImageAssetsFolder("anim_res/");
        anim.setAnimation("anim_star_1to4.json");
        anim.setRepeatCount(0);
    }

    /**
     * Runs once: cancels the star animations, shows all five stars as empty images, and wiggles
     * star 5 by rotating it to 0, -50, 50 and back to 0 degrees over 800 ms with a bounce. It is
     * reached from message 5 or from the first star tap, whichever comes first.
     */
    static void playIntroAnimation(RateDialog rateDialog) {

        if (!rateDialog.animationStarted) {
            rateDialog.animationStarted = true;
            stopAnimationIfPlaying(rateDialog.star1);
            stopAnimationIfPlaying(rateDialog.star2);
            stopAnimationIfPlaying(rateDialog.star3);
            stopAnimationIfPlaying(rateDialog.star4);
            stopAnimationIfPlaying(rateDialog.star5);

            rateDialog.star1.setImageResource(R.drawable.rate_star_empty);
            rateDialog.star2.setImageResource(R.drawable.rate_star_empty);
            rateDialog.star3.setImageResource(R.drawable.rate_star_empty);
            rateDialog.star4.setImageResource(R.drawable.rate_star_empty);
            rateDialog.star5.setImageResource(R.drawable.rate_star_empty_5);
            rateDialog.star5.setImageResource(R.drawable.rate_star_empty_5);

            if (rateDialog.rotateAnimator == null) {
                rateDialog.rotateAnimator = ObjectAnimator.ofFloat(rateDialog.star5, "rotation", 0f, -50f, 50f, 0f);
            }
            rateDialog.rotateAnimator.setInterpolator(new BounceInterpolator());
            rateDialog.rotateAnimator.setDuration(800L);
            rateDialog.rotateAnimator.start();
        }
    }
}
