/*
 * Pairs each theme with a thumbnail drawable, a raw music resource and a list of transitions built
 * from the constructor's varargs. getTransitions hands out that live list, and setThumbUri changes
 * state held on the constant. Both are therefore shared by every caller of that constant in the
 * process.
 */
package diwali.video.maker.theme;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import diwali.video.maker.R;
import diwali.video.maker.effect.EffectConfig.Transition;

/* The transition themes, in the order the theme list shows them; Shine mixes several transitions. */
public enum Theme {
    /**
     * Shine has six different transitions; each of the other constants gives one transition twice.
     */
    Shine(R.drawable.theme_thumb, R.raw._1, Transition.FADE, Transition.SLIDE_LEFT, Transition.SLIDE_UP,
            Transition.WINDMILL, Transition.CUBE_RL, Transition.CUBE_TB),
    whole3d_tb(R.drawable.theme_thumb, R.raw._2, Transition.CUBE_TB, Transition.CUBE_TB),
    whole3d_rl(R.drawable.theme_thumb, R.raw._3, Transition.CUBE_RL, Transition.CUBE_RL),
    wind_mill(R.drawable.theme_thumb, R.raw._1, Transition.WINDMILL, Transition.WINDMILL);

    private final int thumbId;
    private final int musicResId;
    private final ArrayList<Transition> transitions;
    /**
     * Null until setThumbUri is called; getPreview returns whatever was set last.
     */
    private Uri thumbUri;

    Theme(int thumbId, int musicResId, Transition... transitions) {
        this.thumbId = thumbId;
        this.musicResId = musicResId;
        // A new ArrayList is wrapped around the varargs, so each constant has a list it can
        // change.
        this.transitions = new ArrayList<>(Arrays.asList(transitions));
    }

    public ArrayList<Transition> getTransitions() {
        return transitions;
    }

    public int getMusicResId() {
        return musicResId;
    }

    public int getThumbId() {
        return thumbId;
    }

    public void setThumbUri(Uri thumbUri) {
        this.thumbUri = thumbUri;
    }

    public Uri getPreview() {
        return thumbUri;
    }
}
