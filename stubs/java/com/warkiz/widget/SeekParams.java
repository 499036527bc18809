// Stand-in for IndicatorSeekBar (com.github.warkiz.widget:indicatorseekbar 2.x, not served): the state of a
// seek bar while it is being moved.
package com.warkiz.widget;

public class SeekParams {
    public final IndicatorSeekBar seekBar;
    public final int progress;
    public final float progressFloat;
    public final boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.progressFloat = progressFloat;
        this.fromUser = fromUser;
    }
}
