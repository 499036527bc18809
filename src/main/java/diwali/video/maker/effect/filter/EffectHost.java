package diwali.video.maker.effect.filter;

import android.content.Context;

/* The screen that hosts the filters; the crop screen sets it. */
public class EffectHost {
    public static Context host;
}
