package com.tendcloud.tenddata;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's test-device registry: no device is ever a test device here, so
 * a registered listener is never called.
 */
public class br {

    public interface a_2 {
        void a();
    }

    public static br a(Context context) {
        return new br();
    }

    public void registerTestDeviceListener(a_2 listener) {
    }
}
