/*
 * Converts between dp and pixels by the display density; dpToPx rounds, so 10dp at density 1.5
 * gives 15.
 */
package app;

import android.content.Context;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
