/*
 * Binds SignFiveImageActivity's one required ImageView. bind finds the view with id iamgeview,
 * casts it to the field's type and stores it, and unbind sets that field back to null.
 */
package com.zalrilix.v23.activity1;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.zalrilix.R;

public class SignFiveImageActivity$$ViewBinder<T extends SignFiveImageActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iamgeview, "field 'iamgeview'");
    target.iamgeview = finder.castView(view, R.id.iamgeview, "field 'iamgeview'");
  }

  @Override public void unbind(T target) {
    target.iamgeview = null;
  }
}
