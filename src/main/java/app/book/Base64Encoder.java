package app.book;

import android.util.Base64;

public class Base64Encoder {

    /**
     * flags同android.util.Base64，如2为NO_WRAP
     */
    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
