/*
 * Drives the background, shadow and show/hide animations of a floating-button view.
 * updateBackground builds a layered drawable (optional border, tinted content, ripple-coloured
 * highlight), wraps it in a ShadowDrawable and pushes that drawable's padding to the
 * ShadowViewDelegate. A StateListAnimator runs ElevationAnimations that move the shadow between
 * elevation and elevation plus pressedTranslationZ as the pressed or focused state changes.
 * updateBackground must run before the setters and animations, since they read the drawables it
 * creates.
 */
package app.book;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.zalrilix.R;

public class FabImpl extends FabImplBase {

    /**
     * Created by updateBackground. It is null until then and is replaced on every rebuild.
     */
    ShadowDrawable shadowDrawable;

    Drawable contentDrawable;

    /**
     * Shows the ripple colour only while pressed or focused; see createColorStateList.
     */
    Drawable highlightDrawable;

    private int animationDuration;

    private StateListAnimator stateListAnimator;

    /**
     * Null when the last updateBackground call had no positive border width.
     */
    BorderDrawable borderDrawable;

    private float elevation;

    private float pressedTranslationZ;

    /**
     * Set only while the hide animation runs; show never sets it.
     */
    private boolean animating;

    public FabImpl(View view, ShadowViewDelegate shadowViewDelegate) {
        super(view, shadowViewDelegate);

        // The platform's short animation time, applied to each elevation animation by
        // configureAnimation.
        animationDuration = view.getResources().getInteger(android.R.integer.config_shortAnimTime);

        stateListAnimator = new StateListAnimator();
        stateListAnimator.setTarget(view);

        stateListAnimator.addState(PRESSED_ENABLED_STATE_SET, configureAnimation(new PressedAnimation()));
        stateListAnimator.addState(FOCUSED_ENABLED_STATE_SET, configureAnimation(new PressedAnimation()));
        // The empty state set is added last, after the pressed and focused entries, as in
        // createColorStateList.
        stateListAnimator.addState(EMPTY_STATE_SET, configureAnimation(new EnabledAnimation()));
    }

    /**
     * ColorStateList takes the first spec that matches, and the empty set matches anything, so
     * that entry must stay last. The resting colour 0 is fully transparent, and with MULTIPLY
     * tinting the highlight then draws nothing.
     */
    private static ColorStateList createColorStateList(int selectedColor) {
        final int[][] states = new int[3][];
        final int[] colors = new int[3];
        int i = 0;

        states[i] = FOCUSED_ENABLED_STATE_SET;
        colors[i] = selectedColor;
        i++;

        states[i] = PRESSED_ENABLED_STATE_SET;
        colors[i] = selectedColor;
        i++;

        states[i] = EMPTY_STATE_SET;
        colors[i] = 0;
        i++;

        return new ColorStateList(states, colors);
    }

    private Animation configureAnimation(Animation animation) {
        animation.setInterpolator(AnimationConstants.INTERPOLATOR);
        animation.setDuration(animationDuration);
        return animation;
    }

    /**
     * Shadow padding depends on shadow size, so this reruns after each size change to keep the
     * delegate's padding in step.
     */
    private void updatePadding() {
        Rect rect = new Rect();
        shadowDrawable.getPadding(rect);
        shadowViewDelegate.setShadowPadding(rect.left, rect.top, rect.right,
                rect.bottom);
    }

    @Override
    void hide(final VisibilityListener listener) {
        if (animating || mView.getVisibility() != View.VISIBLE) {
            // Handle the cases where we're already animating, or the view is
            // not visible
            // either of which we treat as just having set the visibility to GONE
            // immediately
            if (listener != null) {
                listener.onHidden();
            }
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(mView.getContext(),
                R.anim.design_fab_out);
        anim.setInterpolator(AnimationConstants.INTERPOLATOR);
        // Fixes the duration at 200 ms, replacing whatever the animation resource sets.
        anim.setDuration(200); // 200ms
        anim.setAnimationListener(new AnimationConstants.AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // While this is true, a second hide call skips the animation and reports hidden at
                // once.
                FabImpl.this.animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                FabImpl.this.animating = false;
                // GONE is set only at the end, so the view stays visible while it fades out.
                mView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onHidden();
                }
            }
        });
        mView.startAnimation(anim);
    }

    @Override
    void updateBackground(ColorStateList backgroundTint,
            PorterDuff.Mode backgroundTintMode, int rippleColor, int borderWidth) {
        // Each call builds fresh drawables, so tints set earlier through the setters are replaced
        // by these arguments.
        contentDrawable = DrawableCompat.wrap(newShapeDrawable());
        DrawableCompat.setTintList(contentDrawable, backgroundTint);
        if (backgroundTintMode != null) {
            DrawableCompat.setTintMode(contentDrawable, backgroundTintMode);
        }

        highlightDrawable = DrawableCompat.wrap(newShapeDrawable());
        DrawableCompat.setTintList(highlightDrawable,
                createColorStateList(rippleColor));
        DrawableCompat.setTintMode(highlightDrawable, PorterDuff.Mode.MULTIPLY);

        final Drawable[] layers;
        if (borderWidth > 0) {
            borderDrawable = createBorderDrawable(borderWidth, backgroundTint);
            // LayerDrawable draws from first to last, so the border sits beneath the content and
            // the highlight sits on top.
            layers = new Drawable[] { borderDrawable, contentDrawable,
                    highlightDrawable };
        } else {
            borderDrawable = null;
            layers = new Drawable[] { contentDrawable, highlightDrawable };
        }
        // The shadow starts at elevation and can grow to elevation plus pressedTranslationZ, the
        // pressed target. For example, 6 and 6 give a maximum of 12.
        shadowDrawable = new ShadowDrawable(mView.getResources(), new LayerDrawable(
                layers), shadowViewDelegate.getRadius(), elevation, elevation
                + pressedTranslationZ);
        shadowDrawable.setAddPaddingForCorners(false);
        shadowViewDelegate.setBackgroundDrawable(shadowDrawable);

        updatePadding();
    }

    @Override
    void setState(int[] state) {
        stateListAnimator.setState(state);
    }

    @Override
    void jumpToCurrentState() {
        stateListAnimator.jumpToCurrentState();
    }

    @Override
    void show(final VisibilityListener listener) {
        if (mView.getVisibility() == View.VISIBLE && !animating) {
            // Already shown and not animating
            if (listener != null) {
                listener.onShown();
            }
            return;
        }

        // Cancels any running hide animation. setVisibility comes after it, so the view ends up
        // visible even if that animation's end handler runs and sets GONE.
        mView.clearAnimation();
        mView.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(mView.getContext(),
                R.anim.design_fab_in);
        anim.setDuration(200);
        anim.setInterpolator(AnimationConstants.INTERPOLATOR);

        anim.setAnimationListener(new AnimationConstants.AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onShown();
                }
            }
        });
        mView.startAnimation(anim);
    }

    @Override
    void setPressedTranslationZ(float translationZ) {
        // Before updateBackground the new value is dropped, not kept, because the field is
        // assigned only inside this check.
        if (pressedTranslationZ != translationZ && shadowDrawable != null) {
            pressedTranslationZ = translationZ;
            shadowDrawable.setMaxShadowSize(elevation + pressedTranslationZ);
            updatePadding();
        }
    }

    @Override
    void setBackgroundTintList(ColorStateList tint) {
        DrawableCompat.setTintList(contentDrawable, tint);
        if (borderDrawable != null) {
            // Keeps the border the same colour as the tinted background.
            borderDrawable.setColor(tint);
        }
    }

    @Override
    void setBackgroundTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(contentDrawable, tintMode);
    }

    @Override
    void setElevation(float elevation) {
        // As in setPressedTranslationZ, the value is dropped until shadowDrawable exists. The size
        // update uses the parameter, so it is correct even though the field is assigned
        // afterwards.
        if (this.elevation != elevation && shadowDrawable != null) {
            shadowDrawable.setShadowSize(elevation, elevation
                    + this.pressedTranslationZ);
            this.elevation = elevation;
            updatePadding();
        }
    }

    @Override
    void setRippleColor(int rippleColor) {
        DrawableCompat.setTintList(highlightDrawable,
                createColorStateList(rippleColor));
    }

    /**
     * Animates only the shadow size, never the view's transformation; each subclass supplies its
     * target size.
     */
    abstract class ElevationAnimation extends Animation {

        private float startTranslation;
        private float deltaTranslation;

        private ElevationAnimation() {}

        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation transformation) {
            // Moves linearly in interpolatedTime from the captured start. Going from 8 toward 6,
            // the delta is -2, so halfway gives 7.
            shadowDrawable.setCurrentShadowSize(startTranslation + deltaTranslation
                    * interpolatedTime);
        }

        protected abstract float getTargetTranslation();

        @Override
        public void reset() {
            super.reset();
            // The start is captured on reset, so an animation that interrupts another continues
            // from the shadow's current size instead of jumping.
            startTranslation = shadowDrawable.getCurrentShadowSize();
            deltaTranslation = getTargetTranslation() - startTranslation;
        }
    }

    class PressedAnimation extends ElevationAnimation {
        private PressedAnimation() {
            super();
        }

        @Override
        protected float getTargetTranslation() {
            // Read at each reset, so changes made through the setters apply from the next
            // animation.
            return elevation + pressedTranslationZ;
        }
    }

    class EnabledAnimation extends ElevationAnimation {
        private EnabledAnimation() {
            super();
        }

        @Override
        protected float getTargetTranslation() {
            return elevation;
        }
    }
}
