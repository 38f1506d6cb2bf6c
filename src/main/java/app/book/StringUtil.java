/*
 * String helpers: a hash and an emptiness check.
 */
package app.book;

public class StringUtil {
	
    /**
     * Uses the same 31-based formula as String.hashCode, wrapping on overflow: "ab" gives 31*97+98
     * = 3105. Empty input gives 0, and null throws.
     */
    public static int javaStringHash(String pKey) {
        if (pKey.length() > 0) {
            int h = 0;
            char[] keyChars = pKey.toCharArray();
            for (int i = 0; i < keyChars.length; i++) {
                h = 31 * h + keyChars[i];
            }
            return h;
        }
        return 0;
    }
    
	public static boolean isEmpty(String value) {
        return value == null || value.length() <= 0;
    }
    
}
