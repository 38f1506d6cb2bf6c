/*
 * Reports connectivity through ConnectivityManager: whether any network is connected, or the
 * mobile network in particular.
 */
package app.book;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isConnected(Context context) {

        // A null context is not caught here and throws.
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
            if (netInfo != null) {
                // Returns true at the first CONNECTED network. A missing manager or network list
                // gives false.
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isMobileConnected(Context context) {
        boolean mobileConn = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo gives null on devices without a mobile network type. The resulting
            // exception is caught, printed and reported as false.
            NetworkInfo mobNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobile = mobNetInfo.getState();

            if (NetworkInfo.State.CONNECTED == mobile) {
                mobileConn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobileConn;
    }
}
