/*
 * Checks the device id helper and the text cipher under Robolectric. Without phone permission, the
 * id is a random one built from the current time. Once the shadow TelephonyManager grants
 * permission and holds ids, those ids are returned instead. The cipher is checked for a hex round
 * trip and for null on bad input.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

/** The random device id and the phone's own ids, and the AES text cipher. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdAndCipherTest {

    @Test
    public void deviceIdIsThePhonesOrOneMadeFromTheTimeAndRandomNumbers() {
        Context context = RuntimeEnvironment.getApplication();
        // Seconds, since the id's first four bytes are compared against a count of seconds.
        long now = System.currentTimeMillis() / 1000;
        String random = DeviceIdUtil.getDeviceId(context);
        byte[] bytes = Base64.decode(random, Base64.NO_WRAP);
        // Sixteen bytes Base64-encode without wrapping to 24 characters: five full three-byte
        // groups plus one padded group.
        assertEquals(24, random.length());
        assertEquals(16, bytes.length);
        // The first four bytes, read as a big-endian int, must be within two seconds of now, which
        // leaves room for a slow test.
        assertTrue(Math.abs(ByteBuffer.wrap(bytes).getInt() - now) <= 2);
        // Two ids made one after another differ, so the remaining bytes are not just the time.
        assertNotEquals(random, DeviceIdUtil.generateRandomId());

        TelephonyManager phone = context.getSystemService(TelephonyManager.class);
        // With read-phone-state permission granted, the ids come from the phone and not from the
        // random path.
        shadowOf(phone).setReadPhoneStatePermission(true);
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setSubscriberId("460000000000001");
        assertEquals("860000000000001", DeviceIdUtil.getDeviceId(context));
        assertEquals("460000000000001", DeviceIdUtil.getImsi(context));
    }

    @Test
    public void textComesBackFromItsCipherAndBadInputGivesNull() {
        String hex = AesCipher.encryptString("any", "书伴 1.0.1");
        // 32 uppercase hex digits are 16 bytes of cipher text.
        assertTrue(hex.matches("[0-9A-F]{32}"));
        // The built-in key is used whatever key is passed.
        assertEquals(hex, AesCipher.encryptString("other", "书伴 1.0.1"));
        assertEquals("书伴 1.0.1", AesCipher.decryptString("any", hex));
        // Dropping two hex digits leaves 15 bytes, which do not decrypt, so null comes back.
        assertNull(AesCipher.decryptString("any", hex.substring(2)));
        // Input that is not hex also gives null.
        assertNull(AesCipher.decryptString("any", "ZZ"));
        // A null key still yields null, even though any other key makes no difference.
        assertNull(AesCipher.encryptString(null, "书伴"));
    }
}
