// Stand-in for IndicatorSeekBar (com.github.warkiz.widget:indicatorseekbar 2.x, not served): listens to a
// seek bar's changes.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
