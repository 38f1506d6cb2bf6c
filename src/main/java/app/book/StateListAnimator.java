package app.book;

import android.util.StateSet;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

/**
 * 按View的状态播放动画：状态变化时播放第一个匹配状态的动画，并取消上一个
 */
class StateListAnimator {

    private final ArrayList<Tuple> tuples = new ArrayList<>();
    private Tuple lastMatch;
    private Animation runningAnimation;
    private View target;

    private final Animation.AnimationListener listener = new AnimationConstants.AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (runningAnimation == animation) {
                runningAnimation = null;
            }
        }
    };

    void addState(int[] specs, Animation animation) {
        animation.setAnimationListener(listener);
        tuples.add(new Tuple(specs, animation));
    }

    void setTarget(View view) {
        target = view;
    }

    void setState(int[] state) {
        Tuple match = null;
        for (Tuple tuple : tuples) {
            if (StateSet.stateSetMatches(tuple.specs, state)) {
                match = tuple;
                break;
            }
        }
        if (match == lastMatch) {
            return;
        }
        if (lastMatch != null) {
            jumpToCurrentState();
        }
        lastMatch = match;
        if (match != null && target != null) {
            runningAnimation = match.animation;
            target.startAnimation(runningAnimation);
        }
    }

    /**
     * 立即结束正在播放的动画
     */
    void jumpToCurrentState() {
        if (runningAnimation != null && target != null && target.getAnimation() == runningAnimation) {
            target.clearAnimation();
        }
        runningAnimation = null;
    }

    private static class Tuple {
        final int[] specs;
        final Animation animation;

        Tuple(int[] specs, Animation animation) {
            this.specs = specs;
            this.animation = animation;
        }
    }
}
