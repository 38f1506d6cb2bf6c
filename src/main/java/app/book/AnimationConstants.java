/*
 * Holds animation pieces shared inside the package: a single fast-out-slow-in interpolator,
 * created once when the class loads, and a listener base whose three callbacks are empty.
 */
package app.book;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

class AnimationConstants {

    static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    /**
     * 空实现的AnimationListener，只重写需要的方法
     */
    static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
