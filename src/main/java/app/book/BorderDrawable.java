/*
 * Draws one anti-aliased stroked oval inside its bounds, with the stroke width fixed at
 * construction and the colour taken from a ColorStateList for the drawable's current state.
 * setColor resolves the colour at once; onStateChange resolves it again whenever the view's state
 * changes.
 */
package app.book;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 圆形按钮的边框，颜色随按钮状态变化
 */
class BorderDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float borderWidth;
    private ColorStateList color;

    BorderDrawable(float borderWidth) {
        this.borderWidth = borderWidth;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
    }

    void setColor(ColorStateList color) {
        this.color = color;
        // Resolves the colour for the current state now rather than waiting for the next state
        // change.
        onStateChange(getState());
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        return color != null && color.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // With no colour list the ring is transparent; a state the list does not match falls back
        // to its default colour.
        int newColor = color == null ? Color.TRANSPARENT : color.getColorForState(state, color.getDefaultColor());
        // Returning true only on a real change lets the framework skip needless redraws.
        boolean changed = newColor != paint.getColor();
        paint.setColor(newColor);
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF ring = new RectF(getBounds());
        // A stroke is centred on its path, so insetting by half the width keeps it inside the
        // bounds: width 4 on bounds 0–100 puts the oval at 2–98 and the stroke covers 0–100.
        ring.inset(borderWidth / 2f, borderWidth / 2f);
        canvas.drawOval(ring, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
