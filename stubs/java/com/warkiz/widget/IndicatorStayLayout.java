// Stand-in for IndicatorSeekBar (com.github.warkiz.widget:indicatorseekbar 2.x, not served): a vertical
// LinearLayout that holds seek bars attached to it.
package com.warkiz.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class IndicatorStayLayout extends LinearLayout {
    public IndicatorStayLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void attachTo(IndicatorSeekBar seekBar) {
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
