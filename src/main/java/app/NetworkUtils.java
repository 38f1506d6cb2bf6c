/*
 * Forwards the connectivity check unchanged to NetworkUtil.isConnected with the same context.
 */
package app;

import android.content.Context;

import app.book.NetworkUtil;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        return NetworkUtil.isConnected(context);
    }
}
