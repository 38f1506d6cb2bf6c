/*
 * Turns a string into a short, fixed-length hex tag taken from its MD5 digest.
 */
package app.book;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    // Returns the last 8 hex digits of the MD5 digest, or the input if MD5 is unavailable
    public static String hash(String data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data.getBytes());
            byte[] bytes = md5.digest();
            StringBuffer hash = new StringBuffer("");
            for (int i = 0; i < bytes.length; i++) {
                // Java bytes are signed, so -128..-1 are shifted to 128..255. For example, -1
                // becomes 255 and prints "ff".
                int j = bytes[i];
                if(j < 0) {
                    j += 256;
                }
                // Pads each byte to two digits: 10 alone would print "a", so it becomes "0a".
                if(j < 16) {
                    hash.append("0");
                }
                hash.append(Integer.toHexString(j));
            }
            String str = hash.toString();
            // The 16-byte digest gives 32 hex characters, and index 24 keeps characters 24 to 31.
            data = str.substring(24);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return data;
        }
        return data;
    }
}
