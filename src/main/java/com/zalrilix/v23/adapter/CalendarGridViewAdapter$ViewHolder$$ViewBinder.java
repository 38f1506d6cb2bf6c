/*
 * Binds the calendat_item_fragment FrameLayout from the source view into a
 * CalendarGridViewAdapter.ViewHolder and clears it on unbind. findRequiredView throws if the id is
 * absent.
 */
package com.zalrilix.v23.adapter;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.zalrilix.R;

public class CalendarGridViewAdapter$ViewHolder$$ViewBinder<T extends CalendarGridViewAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.calendat_item_fragment, "field 'calendatItemFragment'");
    target.calendatItemFragment = finder.castView(view, R.id.calendat_item_fragment, "field 'calendatItemFragment'");
  }

  @Override public void unbind(T target) {
    target.calendatItemFragment = null;
  }
}
