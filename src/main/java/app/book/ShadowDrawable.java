/*
 * Wraps another drawable and paints a translucent black oval under it as its shadow. The content
 * is inset on all four sides by the padding from getPadding, and onBoundsChange recomputes that
 * inset whenever the bounds, the corner flag or the shadow sizes change. setShadowSize fixes the
 * padding through maxShadowSize, while setCurrentShadowSize only changes how large the drawn oval
 * is, so the content does not move. State, alpha and color filter are passed through to the
 * content.
 */
package app.book;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 为内容画出阴影：四周留出最大阴影的宽度，阴影按当前大小向下偏移
 */
class ShadowDrawable extends Drawable {

    /**
     * 阴影颜色：半透明黑色
     */
    private static final int SHADOW_COLOR = 0x44000000;

    private final Drawable content;
    private final float radius;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float shadowSize;
    /**
     * Kept at least shadowSize by setShadowSize, and it alone decides the padding.
     */
    private float maxShadowSize;
    /**
     * The size draw uses; each setShadowSize resets it to shadowSize.
     */
    private float currentShadowSize;
    private boolean addPaddingForCorners = true;

    ShadowDrawable(Resources resources, Drawable content, float radius, float shadowSize, float maxShadowSize) {
        this.content = content;
        this.radius = radius;
        shadowPaint.setColor(SHADOW_COLOR);
        // Goes through setShadowSize so that the max rule and the content inset apply from the
        // start.
        setShadowSize(shadowSize, maxShadowSize);
    }

    void setAddPaddingForCorners(boolean addPaddingForCorners) {
        this.addPaddingForCorners = addPaddingForCorners;
        // The padding depends on this flag, so the content is inset again at once.
        onBoundsChange(getBounds());
    }

    void setShadowSize(float shadowSize, float maxShadowSize) {
        this.shadowSize = shadowSize;
        // Example: setShadowSize(4, 2) keeps maxShadowSize at 4, so the padding never leaves less
        // room than the resting shadow needs.
        this.maxShadowSize = Math.max(shadowSize, maxShadowSize);
        currentShadowSize = shadowSize;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    void setMaxShadowSize(float maxShadowSize) {
        setShadowSize(shadowSize, maxShadowSize);
    }

    void setCurrentShadowSize(float currentShadowSize) {
        this.currentShadowSize = currentShadowSize;
        invalidateSelf();
    }

    float getCurrentShadowSize() {
        return currentShadowSize;
    }

    /**
     * 四周都留出最大阴影的宽度；需要时再为圆角多留出一部分
     */
    @Override
    public boolean getPadding(Rect padding) {
        // (1 - cos 45°) ≈ 0.293 of the radius is how far a rounded corner's arc sits inside the
        // square corner; with radius 10 and a max shadow of 4, pad = ceil(4 + 2.93) = 7 on each
        // side.
        float corner = addPaddingForCorners ? (float) (1 - Math.cos(Math.toRadians(45))) * radius : 0;
        int pad = (int) Math.ceil(maxShadowSize + corner);
        padding.set(pad, pad, pad, pad);
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        Rect padding = new Rect();
        getPadding(padding);
        content.setBounds(bounds.left + padding.left, bounds.top + padding.top,
                bounds.right - padding.right, bounds.bottom - padding.bottom);
    }

    @Override
    public boolean isStateful() {
        // The state is passed through so that state-dependent content still changes inside the
        // wrapper.
        return content.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return content.setState(state);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF shadow = new RectF(content.getBounds());
        // The oval grows by half the current size on each side and moves down by half; with size 8
        // over content 0..100, x runs -4..104 and y runs 0..108, so the shadow shows mostly below.
        shadow.inset(-currentShadowSize / 2f, -currentShadowSize / 2f);
        shadow.offset(0, currentShadowSize / 2f);
        canvas.drawOval(shadow, shadowPaint);
        content.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        // The shadow color's own alpha 0x44 = 68 is scaled by the requested alpha, e.g. alpha 128
        // gives 68 * 128 / 255 = 34.
        shadowPaint.setAlpha((SHADOW_COLOR >>> 24) * alpha / 255);
        content.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        content.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent because the shadow is partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
