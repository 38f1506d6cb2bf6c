/*
 * Binds the three views of a center_item row (the title text, the image and the clickable layout)
 * into a CenterAdapter.ViewHolder, and nulls them on unbind. Each lookup uses findRequiredView,
 * which throws with the quoted field description when the id is absent, so the row layout must
 * contain all three ids.
 */
package com.zalrilix.v23.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zalrilix.R;

public class CenterAdapter$ViewHolder$$ViewBinder<T extends CenterAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.center_textview, "field 'centerTextview'");
    target.centerTextview = finder.castView(view, R.id.center_textview, "field 'centerTextview'");
    view = finder.findRequiredView(source, R.id.center_image, "field 'centerImage'");
    target.centerImage = finder.castView(view, R.id.center_image, "field 'centerImage'");
    view = finder.findRequiredView(source, R.id.center_layout, "field 'centerLayout'");
    target.centerLayout = finder.castView(view, R.id.center_layout, "field 'centerLayout'");
  }

  @Override public void unbind(T target) {
    target.centerTextview = null;
    target.centerImage = null;
    target.centerLayout = null;
  }
}
