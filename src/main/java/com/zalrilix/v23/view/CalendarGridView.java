package com.zalrilix.v23.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The sign-in calendar: a grid that is as tall as all its rows, so the page scrolls as one.
 */
public class CalendarGridView extends GridView {

    public CalendarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
