/*
 * Drives the scanner, genuine-copy and profile screens end to end under Robolectric. A scan is
 * simulated by writing a QR code into a blank preview frame, handing it to the shadow camera, and
 * reading the activity the scanner starts. The genuine-copy screen is built from an intent like
 * the scanner's and polled through StandIn until its lookup answers; binding clicks its button and
 * polls for the next screen. StandIn also signs users in and sends requests such as a second login
 * or taking a path down. It is reset before every test, so each test sets up the signed-in user it
 * needs.
 */
package com.tallalix.zxing.activity;

import static com.zalrilix.StandIn.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.book.BookManager;
import app.book.StudentInfo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrilix.R;
import com.zalrilix.StandIn;
import com.zalrilix.activity.CompleteInforActivity;
import com.zalrilix.activity.MainActivity;
import com.zalrilix.activity.PageResActivity;
import com.zalrilix.activity.ScanLegalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The scanner tab, the genuine-copy check and binding, the profile it may ask for, and the scan result. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so CaptureActivity opens its camera during setup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scannerOpensTheScreenOfEachCode() throws Exception {
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class).setup();
        // A frame with no code starts nothing.
        assertNull(scan(scanner, null));

        // The query's book_id and lcode are passed on as extras of the same names.
        Intent legal = scan(scanner, "https://code.readerapp.example/legal?book_id=2&lcode=L2001");
        assertEquals(ScanLegalActivity.class.getName(), legal.getComponent().getClassName());
        assertEquals("2", legal.getStringExtra("book_id"));
        assertEquals("L2001", legal.getStringExtra("lcode"));

        // A pause and resume between scans; the second scan still goes through.
        scanner.pause().resume();
        Intent page = scan(scanner, "https://code.readerapp.example/page?pcode=P1001");
        // The page code travels under the extra name page_code.
        assertEquals("P1001", page.getStringExtra("page_code"));
        // The page intent is checked by what it resolves to, not by a component set on it.
        assertEquals(PageResActivity.class.getName(),
                app.getPackageManager().resolveActivity(page, 0).activityInfo.name);
    }

    @Test
    public void withoutCameraPermissionTheScannerAsksAndOpensTheCameraOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // Without permission, setup leaves the camera unopened and asks for the permission.
        assertNull(scanner.camera);
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Feeding the grant back through the result callback opens the camera.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(scanner.camera);
    }

    @Test
    public void aTextThatIsNeitherCodeIsShownWithItsFrame() throws Exception {
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class).setup();
        Intent shown = scan(scanner, "https://shop.example/item?id=7");
        // A text that is neither a legal link nor a page link goes to the result screen.
        assertEquals(ResultActivity.class.getName(), shown.getComponent().getClassName());

        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, shown).setup().get();
        assertEquals("https://shop.example/item?id=7", text(result, R.id.result_text));
        Bitmap frame = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.result_image)).getDrawable()).getBitmap();
        // The frame shown is the scanned one: as wide as the width extra, and not empty.
        assertEquals(shown.getIntExtra("width", 0), frame.getWidth());
        assertTrue(frame.getWidth() > 0);
    }

    @Test
    public void genuineCopyIsShownAndBound() throws Exception {
        StandIn.signIn(app, 1, "token-1");
        // Book 2 with an unused code: the screen shows the book's details and the thanks text.
        ScanLegalActivity check = check("2", "L2001");
        assertEquals("《大学英语》", text(check, R.id.legal_book_name_id));
        assertEquals("赵文", text(check, R.id.legal_book_author_id));
        assertEquals("9787040000028", text(check, R.id.legal_book_ISBN_id));
        assertEquals("2022版", text(check, R.id.legal_book_date_id));
        assertEquals("感谢购买正版图书！", text(check, R.id.thanks_text_id));

        // The cover, once loaded, opens full size in a dialog that a tap closes.
        ImageView cover = check.findViewById(R.id.legal_book_img_id);
        // The refresh control disappears once the cover has loaded, and only then is the cover
        // checked as clickable.
        StandIn.until(() -> check.findViewById(R.id.refresh_book_id).getVisibility() == View.GONE);
        assertTrue(cover.isClickable());
        cover.performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        // The dialog shows the cover's very drawable, not a new copy.
        assertSame(cover.getDrawable(), ((ImageView) big.findViewById(R.id.book_img)).getDrawable());
        // Tapping the dialog's root closes it.
        big.findViewById(R.id.book_dialog).performClick();
        assertFalse(big.isShowing());

        // Binding opens the main screen and shows a success toast.
        assertEquals(MainActivity.class.getName(), bind(check).getComponent().getClassName());
        assertEquals("绑定成功,请扫页码。", ShadowToast.getTextOfLatestToast());
        // Checking the same code again shows that the user already owns the book, and offers no
        // bind button.
        ScanLegalActivity again = check("2", "L2001");
        assertEquals("恭喜您\n您已经是本书正版用户\n无需再次验证", text(again, R.id.thanks_text_id));
        assertEquals(View.GONE, again.findViewById(R.id.bind_btn_id).getVisibility());
    }

    @Test
    public void usedAndForeignCodesCannotBeBound() throws Exception {
        StandIn.signIn(app, 1, "token-1");
        // L2002 is answered as already used, so binding is not offered.
        ScanLegalActivity used = check("2", "L2002");
        assertEquals("很抱歉\n该二维码已被使用", text(used, R.id.thanks_text_id));
        assertEquals(View.GONE, used.findViewById(R.id.bind_btn_id).getVisibility());

        // L3001 does not belong to book 1.
        ScanLegalActivity foreign = check("1", "L3001");
        assertEquals("该二维码不属于本书", text(foreign, R.id.thanks_text_id));
        assertEquals(View.GONE, foreign.findViewById(R.id.bind_btn_id).getVisibility());

        // The lookup's server can't be reached.
        StandIn.call("POST", "/test/down", "{\"path\":\"/v2/books/legal\"}");
        // With the lookup down, the error text shows, the loading dialog is dismissed and no bind
        // is offered.
        ScanLegalActivity failed = check("2", "L2001");
        assertEquals("通信异常！", text(failed, R.id.thanks_text_id));
        assertFalse(failed.refreshDialog.isShowing());
        assertEquals(View.GONE, failed.findViewById(R.id.bind_btn_id).getVisibility());
    }

    @Test
    public void bindingAfterALoginElsewhereShowsTheExitDialog() throws Exception {
        StandIn.signIn(app, 1, "token-1");
        ScanLegalActivity check = check("2", "L2001");
        // A login made elsewhere after the screen opened.
        StandIn.call("POST", "/v2/users/login", "{\"phone\":\"13800000001\",\"password\":\"abc12345\"}");
        check.findViewById(R.id.bind_btn_id).performClick();
        // The dialog appears only after the bind request answers, so its title is polled for.
        StandIn.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_title) != null);
        assertEquals("下线通知", text(ShadowDialog.getLatestDialog(), R.id.custom_dialog_title));
    }

    @Test
    public void anIncompleteProfileIsCompletedThenTheCodeBound() throws Exception {
        // User 3's profile is incomplete, so binding first asks for it.
        StandIn.signIn(app, 3, "token-3");
        StudentInfo settings = new StudentInfo();
        // Set before binding so the test can check that the completed profile keeps this value.
        settings.setIntegralName("学童");
        BookManager.INSTANCE.setStudentInfo(settings);
        Intent complete = bind(check("2", "L2001"));
        assertEquals(CompleteInforActivity.class.getName(), complete.getComponent().getClassName());

        CompleteInforActivity form = Robolectric.buildActivity(CompleteInforActivity.class, complete).setup().get();
        int[] fields = {R.id.realname_id, R.id.nickname_id, R.id.school_id, R.id.department_id, R.id.profession_id};
        String[] values = {"周新", "新同学", "北方大学", "数学学院", "统计学"};
        // Every field except the student number is filled.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.bind_infor_id).performClick();
        // Submitting with the student number empty is refused with a toast.
        assertEquals("请完善用户信息后再提交！", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.s_id)).setText("2024003");
        form.findViewById(R.id.bind_infor_id).performClick();
        // With the student number added, submitting saves the profile, binds the code and opens
        // the main screen.
        Intent main = StandIn.until(() -> shadowOf(form).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("绑定成功,请扫页码。", ShadowToast.getTextOfLatestToast());
        // The stored profile takes the new real name and keeps the earlier integral name.
        assertEquals("周新", BookManager.INSTANCE.getStudentInfo().getRealname());
        assertEquals("学童", BookManager.INSTANCE.getStudentInfo().getIntegralName());
        // The code now counts as bound for this user.
        assertEquals("恭喜您\n您已经是本书正版用户\n无需再次验证", text(check("2", "L2001"), R.id.thanks_text_id));
    }

    /** Hands the camera one preview frame holding a QR code of the text (none for null); what it opens. */
    private static Intent scan(ActivityController<CaptureActivity> scanner, String text) throws Exception {
        // The camera exists only because setup opened it with permission granted.
        Camera camera = scanner.get().camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame holds width×height luma bytes plus half as many chroma bytes; for a
        // 640×480 preview that is 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 makes every luma byte white, so an unwritten frame holds no code.
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            // The code is a square as tall as the preview, so it fits the frame whatever the
            // width.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.height; x++) {
                    // Only luma bytes are written, dark modules as 0, from the frame's left edge;
                    // each row starts width bytes after the previous one.
                    frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The activity the decode opened, or null if it opened none.
        return shadowOf(scanner.get()).getNextStartedActivity();
    }

    /** The genuine-copy screen as the scanner opens it, once the lookup has answered. */
    private static ScanLegalActivity check(String bookId, String lcode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanLegalActivity.class)
                .putExtra("book_id", bookId).putExtra("lcode", lcode);
        ScanLegalActivity check = Robolectric.buildActivity(ScanLegalActivity.class, intent).setup().get();
        // The thanks text stays empty until the lookup answers, so a non-empty text means the
        // screen is ready.
        StandIn.until(() -> text(check, R.id.thanks_text_id).length() > 0);
        return check;
    }

    private static Intent bind(ScanLegalActivity check) throws Exception {
        // Fails early if the screen offered no bind button.
        assertEquals(View.VISIBLE, check.findViewById(R.id.bind_btn_id).getVisibility());
        check.findViewById(R.id.bind_btn_id).performClick();
        // Clicking starts a request, so the next activity is polled for until it has started.
        return StandIn.until(() -> shadowOf(check).getNextStartedActivity());
    }
}
