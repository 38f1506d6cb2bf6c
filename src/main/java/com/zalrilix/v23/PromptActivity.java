/*
 * Shows a prompt screen that fades in over two seconds and, on a tap of the yes image, opens
 * MainActivity and closes itself. Creating the screen also saves true under "prompt" in
 * ConfigPrefs, so the flag is set whether or not the user taps.
 */
package com.zalrilix.v23;

import app.book.ConfigPrefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrilix.R;

public class PromptActivity extends Activity {
    @Bind(R.id.prompt_zxing)
    ImageView promptZxing;
    @Bind(R.id.prompt_written)
    ImageView promptWritten;
    @Bind(R.id.prompt_yes)
    ImageView promptYes;

    @Bind(R.id.activity_prompt)
    FrameLayout activityPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt);

        // Binding must follow setContentView so the views exist; fadeInLogo then animates the
        // bound root layout.
        ButterKnife.bind(this);

        fadeInLogo();
        saveFirstRunFlag();
    }

    private void saveFirstRunFlag() {
        ConfigPrefs.saveBoolean(PromptActivity.this, "prompt", true);
    }

    private void fadeInLogo() {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        activityPrompt.startAnimation(animation);
        // Fill-after keeps the layout fully opaque once the fade from alpha 0 to 1 ends.
        animation.setFillAfter(true);
        animation.setDuration(2000);
    }

    @OnClick(R.id.prompt_yes)
    public void onClick() {
        startActivity(new Intent(PromptActivity.this, com.zalrilix.activity.MainActivity.class));
        overridePendingTransition(1,0);
        // Finishing removes the prompt from the back stack, so back from MainActivity does not
        // show it again.
        finish();
    }
}
