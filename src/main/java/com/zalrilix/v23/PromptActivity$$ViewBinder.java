/*
 * Fills PromptActivity's four view fields from the given source and routes taps on prompt_yes to
 * its onClick; unbind clears the fields again. findRequiredView fails when an id is absent from
 * the layout, and the string passed with each call names the field or method in that error.
 * castView converts the found view to the field's declared type.
 */
package com.zalrilix.v23;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.zalrilix.R;

public class PromptActivity$$ViewBinder<T extends PromptActivity> implements ViewBinder<T> {
    @Override
    public void bind(Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.prompt_zxing, "field 'promptZxing'");
        target.promptZxing = finder.castView(view, R.id.prompt_zxing, "field 'promptZxing'");
        view = finder.findRequiredView(source, R.id.prompt_written, "field 'promptWritten'");
        target.promptWritten = finder.castView(view, R.id.prompt_written, "field 'promptWritten'");
        // This view is both stored and given a click handler, so its description names the field
        // and the method.
        view = finder.findRequiredView(source, R.id.prompt_yes, "field 'promptYes' and method 'onClick'");
        target.promptYes = finder.castView(view, R.id.prompt_yes, "field 'promptYes'");
        // The debouncing listener drops a tap that comes in right after another one, so onClick
        // runs once per burst.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
        view = finder.findRequiredView(source, R.id.activity_prompt, "field 'activityPrompt'");
        target.activityPrompt = finder.castView(view, R.id.activity_prompt, "field 'activityPrompt'");
    }

    @Override
    public void unbind(T target) {
        // Only the field references are cleared; the click listener set on the yes view stays
        // attached.
        target.promptZxing = null;
        target.promptWritten = null;
        target.promptYes = null;
        target.activityPrompt = null;
    }
}
