/*
 * Contract for attaching a window-insets listener to a view, leaving the mechanism to
 * implementers.
 */
package app.book;

import android.support.v4.view.OnApplyWindowInsetsListener;
import android.view.View;

/**
 * 为View设置OnApplyWindowInsetsListener
 */

public interface InsetsListenerSetter {

    void setInsetsListener(View view, OnApplyWindowInsetsListener insetsListener);
}
