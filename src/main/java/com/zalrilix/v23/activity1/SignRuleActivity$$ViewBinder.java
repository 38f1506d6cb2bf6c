/*
 * Wires SignRuleActivity to its layout: bind looks up ten views by id, casts each into the
 * matching field, and hooks the top button's clicks to the activity's onClick(). Unbind nulls the
 * same ten fields so the views can be released after the activity is done.
 */
package com.zalrilix.v23.activity1;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalrilix.R;

public class SignRuleActivity$$ViewBinder<T extends SignRuleActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing from the source, using the description string
    // in the message. A layout lacking any of these ids therefore fails at bind time rather than
    // later with a null field.
    view = finder.findRequiredView(source, R.id.top_btn, "field 'topBtn' and method 'onClick'");
    target.topBtn = finder.castView(view, R.id.top_btn, "field 'topBtn'");
    // The view variable still holds top_btn here, so the listener goes on the button.
    // ButterKnife's debouncing listener drops further clicks until its posted re-enable runs, so a
    // quick double tap calls onClick() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClick();
      }
    });
    view = finder.findRequiredView(source, R.id.textTile, "field 'textTile'");
    target.textTile = finder.castView(view, R.id.textTile, "field 'textTile'");
    view = finder.findRequiredView(source, R.id.title_action_image, "field 'titleActionImage'");
    target.titleActionImage = finder.castView(view, R.id.title_action_image, "field 'titleActionImage'");
    view = finder.findRequiredView(source, R.id.title_action, "field 'titleAction'");
    target.titleAction = finder.castView(view, R.id.title_action, "field 'titleAction'");
    view = finder.findRequiredView(source, R.id.rule01, "field 'rule01'");
    target.rule01 = finder.castView(view, R.id.rule01, "field 'rule01'");
    view = finder.findRequiredView(source, R.id.rule02, "field 'rule02'");
    target.rule02 = finder.castView(view, R.id.rule02, "field 'rule02'");
    view = finder.findRequiredView(source, R.id.rule03, "field 'rule03'");
    target.rule03 = finder.castView(view, R.id.rule03, "field 'rule03'");
    view = finder.findRequiredView(source, R.id.rule04, "field 'rule04'");
    target.rule04 = finder.castView(view, R.id.rule04, "field 'rule04'");
    view = finder.findRequiredView(source, R.id.rule05, "field 'rule05'");
    target.rule05 = finder.castView(view, R.id.rule05, "field 'rule05'");
    view = finder.findRequiredView(source, R.id.activity_sign_rule, "field 'activitySignRule'");
    target.activitySignRule = finder.castView(view, R.id.activity_sign_rule, "field 'activitySignRule'");
  }

  @Override public void unbind(T target) {
    target.topBtn = null;
    target.textTile = null;
    target.titleActionImage = null;
    target.titleAction = null;
    target.rule01 = null;
    target.rule02 = null;
    target.rule03 = null;
    target.rule04 = null;
    target.rule05 = null;
    target.activitySignRule = null;
  }
}
