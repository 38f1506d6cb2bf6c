/*
 * A callback contract on the view side: a radius to read, and padding and a background to apply.
 */
package app.book;

import android.graphics.drawable.Drawable;

/**
 * 带阴影的按钮：FabImpl通过它设置背景和为阴影留出的内边距
 */
public interface ShadowViewDelegate {

    float getRadius();

    void setShadowPadding(int left, int top, int right, int bottom);

    void setBackgroundDrawable(Drawable background);
}
