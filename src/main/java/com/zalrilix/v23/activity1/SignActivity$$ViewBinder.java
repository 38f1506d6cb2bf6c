/*
 * Connects SignActivity to its layout. bind looks up each required view by id in source, casts it
 * to the type of the matching field on the target and stores it. It also attaches debounced click
 * listeners to the three clickable views. unbind later sets all sixteen of those fields back to
 * null, so bind must run before any field is used. The sign_sign listener calls onViewClicked
 * before onClick, and the other two call only onClick, which dispatches on the view id.
 */
package com.zalrilix.v23.activity1;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalrilix.R;
import com.zalrilix.v23.view.CalendarGridView;

public class SignActivity$$ViewBinder<T extends SignActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The last argument names the field and methods tied to this id and is the text used in the
    // failure message when the view is missing or has the wrong type.
    view = finder.findRequiredView(source, R.id.top_btn, "field 'topBtn' and method 'onClick'");
    target.topBtn = finder.castView(view, R.id.top_btn, "field 'topBtn'");
    // Debouncing collapses rapid repeat taps into one doClick, so the close handler runs once per
    // burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.textTile, "field 'textTile'");
    target.textTile = finder.castView(view, R.id.textTile, "field 'textTile'");
    view = finder.findRequiredView(source, R.id.title_action_image, "field 'titleActionImage'");
    target.titleActionImage = finder.castView(view, R.id.title_action_image, "field 'titleActionImage'");
    view = finder.findRequiredView(source, R.id.title_action, "field 'titleAction'");
    target.titleAction = finder.castView(view, R.id.title_action, "field 'titleAction'");
    view = finder.findRequiredView(source, R.id.sign_text, "field 'signText'");
    target.signText = finder.castView(view, R.id.sign_text, "field 'signText'");
    // One id feeds both a field and two handler methods, so this view gets a single listener that
    // calls both.
    view = finder.findRequiredView(source, R.id.sign_sign, "field 'signSign', method 'onViewClicked', and method 'onClick'");
    target.signSign = finder.castView(view, R.id.sign_sign, "field 'signSign'");
    // Order matters: onViewClicked runs the network check and the sign request first, then onClick
    // receives the same view, and its switch has no case for this id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sign_sign_in_text, "field 'signSignInText'");
    target.signSignInText = finder.castView(view, R.id.sign_sign_in_text, "field 'signSignInText'");
    view = finder.findRequiredView(source, R.id.sign_sign_in, "field 'signSignIn'");
    target.signSignIn = finder.castView(view, R.id.sign_sign_in, "field 'signSignIn'");
    view = finder.findRequiredView(source, R.id.sign_continuous, "field 'signContinuous'");
    target.signContinuous = finder.castView(view, R.id.sign_continuous, "field 'signContinuous'");
    view = finder.findRequiredView(source, R.id.sign_rule, "field 'signRule'");
    target.signRule = finder.castView(view, R.id.sign_rule, "field 'signRule'");
    // The field name is used as it stands; this clickable layout routes to the rule screen through
    // onClick.
    view = finder.findRequiredView(source, R.id.sign_rule_onclike, "field 'signRuleOnclike' and method 'onClick'");
    target.signRuleOnclike = finder.castView(view, R.id.sign_rule_onclike, "field 'signRuleOnclike'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sign_upper, "field 'signUpper'");
    target.signUpper = finder.castView(view, R.id.sign_upper, "field 'signUpper'");
    view = finder.findRequiredView(source, R.id.calendar_bar_tv_date, "field 'calendarBarTvDate'");
    target.calendarBarTvDate = finder.castView(view, R.id.calendar_bar_tv_date, "field 'calendarBarTvDate'");
    view = finder.findRequiredView(source, R.id.sign_lower, "field 'signLower'");
    target.signLower = finder.castView(view, R.id.sign_lower, "field 'signLower'");
    // castView returns the view typed as the CalendarGridView field, so the layout must hold that
    // class under this id.
    view = finder.findRequiredView(source, R.id.calendar_gridview, "field 'calendarGridview'");
    target.calendarGridview = finder.castView(view, R.id.calendar_gridview, "field 'calendarGridview'");
    view = finder.findRequiredView(source, R.id.activity_sign, "field 'activitySign'");
    target.activitySign = finder.castView(view, R.id.activity_sign, "field 'activitySign'");
  }

  /**
   * Clears every field set in bind, so the target holds no views after unbinding. The click
   * listeners stay set on the views themselves.
   */
  @Override public void unbind(T target) {
    target.topBtn = null;
    target.textTile = null;
    target.titleActionImage = null;
    target.titleAction = null;
    target.signText = null;
    target.signSign = null;
    target.signSignInText = null;
    target.signSignIn = null;
    target.signContinuous = null;
    target.signRule = null;
    target.signRuleOnclike = null;
    target.signUpper = null;
    target.calendarBarTvDate = null;
    target.signLower = null;
    target.calendarGridview = null;
    target.activitySign = null;
  }
}
