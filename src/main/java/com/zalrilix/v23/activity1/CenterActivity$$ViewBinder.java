/*
 * Fills CenterActivity's list and root layout fields and routes taps on top_btn to onClick; unbind
 * clears the two fields.
 */
package com.zalrilix.v23.activity1;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.zalrilix.R;

public class CenterActivity$$ViewBinder<T extends CenterActivity> implements ViewBinder<T> {
    @Override
    public void bind(Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.center_listview, "field 'centerListview'");
        target.centerListview = finder.castView(view, R.id.center_listview, "field 'centerListview'");
        view = finder.findRequiredView(source, R.id.activity_center, "field 'activityCenter'");
        target.activityCenter = finder.castView(view, R.id.activity_center, "field 'activityCenter'");
        // top_btn is required in the layout even though no field keeps it; only its click handler
        // is set.
        view = finder.findRequiredView(source, R.id.top_btn, "method 'onClick'");
        // Debounced, so a rapid second tap does not call onClick again.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.centerListview = null;
        target.activityCenter = null;
    }
}
