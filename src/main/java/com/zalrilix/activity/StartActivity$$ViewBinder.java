/*
 * ButterKnife binder for StartActivity: bind looks up the required start_textview view in source
 * and assigns it to startTextview, and unbind clears that field.
 */
package com.zalrilix.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.zalrilix.R;

public class StartActivity$$ViewBinder<T extends StartActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.start_textview, "field 'startTextview'");
    target.startTextview = finder.castView(view, R.id.start_textview, "field 'startTextview'");
  }

  @Override public void unbind(T target) {
    target.startTextview = null;
  }
}
