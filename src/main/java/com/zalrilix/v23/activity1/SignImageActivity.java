/*
 * Full-screen sign-in animation screen: onCreate inflates the layout, binds iamgeview through
 * ButterKnife, makes the status and navigation bars translucent, then starts a chained animation
 * that ends by closing the activity. The bind must run before playExitAnimation, since every
 * animator targets iamgeview. Control passes from a 3-second slide to a 1-second fade-out through
 * listener callbacks, and finish() is reached only from the fade-out's end callback.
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

public class SignImageActivity extends Activity {

    @Bind(R.id.iamgeview)
    ImageView iamgeview;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_image);
        ButterKnife.bind(this);
        //设置状态栏透明
        setTranslucentWindow();
        playExitAnimation();
    }

    /**
     * 退出动画：移出自己并消失
     */
    private void playExitAnimation() {
        // The four keyframes are evenly spaced over 3000 ms: the image holds at 0 for the first
        // second, rises 300 px by 2 s, then reaches -1000 px at 3 s.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iamgeview, "translationY", 0,0,-300,-1000);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // This runs alongside the slide: alpha stays 0 for the first 500 ms, then ramps to
                // 1 by 1000 ms, while the image is still holding at 0.
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(iamgeview, "alpha", 0f,0f,1f);
                fadeIn.setDuration(1000);
                fadeIn.start();

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha drops to 0 within the first 500 ms and holds there, so the whole sequence
                // lasts about 4 s.
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(iamgeview, "alpha", 1f,0f,0f);
                fadeOut.setDuration(1000);
                fadeOut.start();
                fadeOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Closing only when the fade-out ends keeps the screen up until the image
                        // is invisible.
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
        objectAnimator.setDuration(3000);
        objectAnimator.start();

    }

    /**
     * 设置全透明状态栏
     */
    private void setTranslucentWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
