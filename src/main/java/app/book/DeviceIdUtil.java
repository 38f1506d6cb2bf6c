/*
 * Returns identifiers for the device and its subscriber, falling back to a random 16-byte value
 * when telephony gives none. Both getters follow the same pattern: query TelephonyManager, swallow
 * any exception, and call generateRandomId when the result is null or empty.
 */
package app.book;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.Random;

public class DeviceIdUtil {
    
    /**
     * Packs the current seconds, the low 32 bits of nanoTime and two random ints, each big-endian,
     * into 16 bytes. Base64 without line breaks turns 16 bytes into 24 characters, the last two
     * being padding.
     */
    public final static String generateRandomId() {
        int time1 = (int) (System.currentTimeMillis() / 1000);// 4 bytes
        int time2 = (int) System.nanoTime();// 4 bytes
        int random1 = new Random().nextInt();// 4 bytes
        int random2 = new Random().nextInt();// 4 bytes

        byte[] byte_time1_Int = IntBytes.getBytes(time1);
        byte[] byte_time2_Int = IntBytes.getBytes(time2);
        byte[] byte_random1_Int = IntBytes.getBytes(random1);
        byte[] byte_random2_Int = IntBytes.getBytes(random2);

        byte[] bytes_uid = new byte[16];
        System.arraycopy(byte_time1_Int, 0, bytes_uid, 0, 4);
        System.arraycopy(byte_time2_Int, 0, bytes_uid, 4, 4);
        System.arraycopy(byte_random1_Int, 0, bytes_uid, 8, 4);
        System.arraycopy(byte_random2_Int, 0, bytes_uid, 12, 4);

        return Base64.encodeToString(bytes_uid, Base64.NO_WRAP);
    }
    
    public static String getDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    deviceId = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
            }
        }
        // The fallback is not stored, so each call without a telephony id returns a different
        // value.
        if (StringUtil.isEmpty(deviceId)) {
            deviceId = DeviceIdUtil.generateRandomId();
        }
        return deviceId;
    }

    public static String getImsi(Context context) {
        String imsi = null;
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    imsi = telephonyManager.getSubscriberId();
                }
            } catch (Exception e) {
            }
        }
        // Same fallback as getDeviceId, so the result may be a random value rather than a
        // subscriber id.
        if (StringUtil.isEmpty(imsi)) {
            imsi = DeviceIdUtil.generateRandomId();
        }
        return imsi;
    }
    
}
