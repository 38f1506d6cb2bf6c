/*
 * Accepts exactly eleven digits, the first 1 and the second 3–9; null gives false.
 */
package app.book;

import java.util.regex.Pattern;

public class PhoneUtils {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isValidPhone(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }
}
