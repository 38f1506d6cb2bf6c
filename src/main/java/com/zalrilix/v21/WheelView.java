/*
 * A ScrollView over a vertical column of fixed-height text rows, with offset blank rows at each
 * end of the items and its own height set to 2 * offset + 1 rows. Item i sits in the middle row
 * when scrollY equals i * itemHeight, so onScrollChanged derives the selection by rounding scrollY
 * / itemHeight. When the finger lifts, setSeletion scrolls to that rounded index.
 */
package com.zalrilix.v21;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * A scrolling picker: `offset` empty rows above and below the items, the item in the middle row is
 * the selected one. Scrolling settles on whole rows.
 */
public class WheelView extends ScrollView {

    private final LinearLayout views;
    private final int itemHeight;
    private List<String> items;
    private int offset = 1;
    private int selectedIndex;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        // 40dp rows; a density of 2.0 gives 80 pixels.
        itemHeight = Math.round(40 * getResources().getDisplayMetrics().density);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
    }

    /**
     * Has effect only before setItems, which is where the offset shapes the rows and the height.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<String> items) {
        this.items = items;
        views.removeAllViews();
        // With 3 items and offset 1, i runs from -1 to 3, giving the rows blank, a, b, c, blank.
        for (int i = -offset; i < items.size() + offset; i++) {
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            row.setTextSize(18);
            row.setText(i >= 0 && i < items.size() ? items.get(i) : "");
            views.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        }
        // Needs layout params already, e.g. from inflation; three visible rows for offset 1.
        getLayoutParams().height = itemHeight * (offset * 2 + 1);
        // Scrolls back to the kept selection after the rows are rebuilt.
        setSeletion(selectedIndex);
    }

    public void setSeletion(final int index) {
        selectedIndex = index;
        // Posted so that the scroll runs after layout, when the rows have their height.
        post(new Runnable() {
            @Override
            public void run() {
                // Index 2 with 80-pixel rows scrolls to y 160; that item's row starts at (2 +
                // offset) * 80, which is the middle row.
                smoothScrollTo(0, index * itemHeight);
            }
        });
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Scrolls to the index onScrollChanged last worked out, so the wheel settles on a
            // whole row.
            setSeletion(selectedIndex);
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int index = Math.round((float) t / itemHeight);
        // Clamped to 0..size - 1, and an empty or unset list gives 0; scrollY 130 with 80-pixel
        // rows rounds 1.625 up to 2.
        selectedIndex = Math.max(0, Math.min(index, items == null ? 0 : items.size() - 1));
    }
}
