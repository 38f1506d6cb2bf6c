/*
 * Shows a short screen that closes itself. onCreate sets the layout, binds the image, makes the
 * status and navigation bars translucent and starts the animation. The image moves upward over
 * three seconds and fades in during its first second. When the move ends, a one-second fade-out
 * starts, and its end calls finish, so the screen closes about four seconds after opening.
 */
package com.zalrilix.v23.activity1;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalrilix.R;

public class SignFiveImageActivity extends Activity {

    @Bind(R.id.iamgeview)
    ImageView iamgeview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_image_five);
        ButterKnife.bind(this);
        setTransparentWindowFlags();
        playSignAnimation();
    }


    private void playSignAnimation() {
        // translationY keyframes are in pixels and split the run into thirds: the image holds at 0
        // for the first third, then rises to -300 and finally to -1000.
        ObjectAnimator tanslateAnim = ObjectAnimator.ofFloat(iamgeview, "translationY", new float[]{0f, 0, -300, -1000});
        tanslateAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Alpha keyframes 0, 0, 1 keep the image hidden for the first half second and fade
                // it in during the second half.
                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(iamgeview, "alpha", new float[]{0f, 0, 1});
                alphaAnim.setDuration(1000);
                alphaAnim.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha goes from 1 to 0 in the first half second and then holds at 0 until the
                // end fires finish.
                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(iamgeview, "alpha", new float[]{1f, 0, 0});
                alphaAnim.setDuration(1000);
                alphaAnim.start();
                alphaAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        tanslateAnim.setDuration(3000);
        tanslateAnim.start();
    }

    //根据API版本设置状态栏和导航栏透明
    private void setTransparentWindowFlags() {
        // The translucent window flags exist from KITKAT on, so older versions keep the default
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
