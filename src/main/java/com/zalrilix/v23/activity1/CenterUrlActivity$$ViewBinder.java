/*
 * Fills CenterUrlActivity's root layout field and routes debounced taps on top_btn to
 * onViewClicked; unbind clears only that field, since the button is required but not kept.
 */
package com.zalrilix.v23.activity1;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.zalrilix.R;

public class CenterUrlActivity$$ViewBinder<T extends CenterUrlActivity> implements ViewBinder<T> {
  @Override
  public void bind(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.center_url, "field 'centerUrlLayout'");
    target.centerUrlLayout = finder.castView(view, R.id.center_url, "field 'centerUrlLayout'");
    view = finder.findRequiredView(source, R.id.top_btn, "method 'onViewClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.centerUrlLayout = null;
  }
}
