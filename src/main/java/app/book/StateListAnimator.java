/*
 * Holds an ordered list of state-spec and animation pairs; setState scans it in the order the
 * pairs were added and starts the first match's animation on the target view. An unchanged match
 * does nothing, so repeated state updates don't restart a running animation.
 */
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
    private View target;

    void addState(int[] specs, Animation animation) {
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
        // Compared by reference: the same tuple, or no match twice, means nothing changed.
        if (match == lastMatch) {
            return;
        }
        // The old animation is cleared first, also when the new state matches nothing.
        jumpToCurrentState();
        lastMatch = match;
        // Without a target the match is still recorded, but nothing plays.
        if (match != null && target != null) {
            target.startAnimation(match.animation);
        }
    }

    /**
     * 立即结束正在播放的动画：View上仍是上次匹配的动画时将其清除
     */
    void jumpToCurrentState() {
        if (lastMatch != null && target != null && target.getAnimation() == lastMatch.animation) {
            target.clearAnimation();
        }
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
