// Stand-in for IndicatorSeekBar (com.github.warkiz.widget:indicatorseekbar 2.x, not served): builds an
// IndicatorSeekBar in code, with the defaults.
package com.warkiz.widget;

import android.content.Context;

public class Builder {
    private final Context context;

    Builder(Context context) {
        this.context = context;
    }

    public IndicatorSeekBar build() {
        return new IndicatorSeekBar(context);
    }
}
