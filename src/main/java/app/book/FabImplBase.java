/*
 * Holds the view and its shadow delegate for subclasses, which supply show and hide, state,
 * elevation and tint behaviour through the abstract methods. The base class itself only builds
 * drawables: a plain white oval meant to be tinted, and a border ring coloured from the same tint
 * list as the background. The static sets describe pressed and focused states, each combined with
 * enabled, plus an empty set.
 */
package app.book;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * 悬浮按钮的显示、隐藏和背景，由FabImpl实现
 */
abstract class FabImplBase {

    static final int[] PRESSED_ENABLED_STATE_SET = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    static final int[] FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_focused, android.R.attr.state_enabled};
    /**
     * An empty set matches any state, so it serves as the fallback entry of a state list.
     */
    static final int[] EMPTY_STATE_SET = new int[0];

    final View mView;
    final ShadowViewDelegate shadowViewDelegate;

    FabImplBase(View view, ShadowViewDelegate shadowViewDelegate) {
        mView = view;
        this.shadowViewDelegate = shadowViewDelegate;
    }

    abstract void hide(VisibilityListener listener);

    abstract void show(VisibilityListener listener);

    abstract void updateBackground(ColorStateList backgroundTint, PorterDuff.Mode backgroundTintMode,
            int rippleColor, int borderWidth);

    abstract void setState(int[] state);

    abstract void jumpToCurrentState();

    abstract void setPressedTranslationZ(float translationZ);

    abstract void setBackgroundTintList(ColorStateList tint);

    abstract void setBackgroundTintMode(PorterDuff.Mode tintMode);

    abstract void setElevation(float elevation);

    abstract void setRippleColor(int rippleColor);

    /**
     * 白色圆形，着色后作为按钮的背景和按下时的高亮
     */
    Drawable newShapeDrawable() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        return circle;
    }

    /**
     * The border takes its colour from the background tint and follows state changes when that
     * list is stateful.
     */
    BorderDrawable createBorderDrawable(int borderWidth, ColorStateList backgroundTint) {
        BorderDrawable border = new BorderDrawable(borderWidth);
        border.setColor(backgroundTint);
        return border;
    }

    interface VisibilityListener {
        void onHidden();

        void onShown();
    }
}
