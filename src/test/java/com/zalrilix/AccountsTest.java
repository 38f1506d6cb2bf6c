/*
 * Drives the account screens under Robolectric by typing into their fields and clicking their
 * views, then waiting on toasts, dialogs and started activities, because the screens answer
 * asynchronously. Backend state is set up and checked through StandIn calls. Each test starts from
 * StandIn.reset with the splash flag saved as false. Tests that need a session call StandIn.signIn
 * before building the activity that reads it. Several tests confirm their effect afterwards
 * through the login API, for example that a login with the new password succeeds.
 */
package com.zalrilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.book.BookManager;
import app.book.ConfigPrefs;

import com.zalrilix.activity.LoginActivity;
import com.zalrilix.activity.MainActivity;
import com.zalrilix.activity.MeActivity;
import com.zalrilix.activity.RegisterActivity;
import com.zalrilix.activity.StartActivity;
import com.zalrilix.v21.ModifyPasswdActivity;
import com.zalrilix.v21.ResetPasswdActivity;
import com.zalrilix.v21.ResetVerifyCodeActivity;
import com.zalrilix.v21.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;

/** The account screens against the backend stand-in: start, update, register, login, passwords, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The Robolectric application through which preferences, notifications and started services
     * are read in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test and ahead of any signIn that the test makes.
        StandIn.reset();
        // The splash flag starts false in every test; only the first test turns it on.
        ConfigPrefs.saveBoolean(app, "splash", false);
    }

    /**
     * Replaces the whole text of the field with this id; the cast throws ClassCastException if the
     * view is not an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String startedBy(Activity activity) throws Exception {
        // Waits for the activity to start another one and returns that Intent's class name;
        // getNextStartedActivity consumes the Intent, so a second call sees the next one.
        return StandIn.until(() -> shadowOf(activity).getNextStartedActivity()).getComponent().getClassName();
    }

    private static String dialogTitle() {
        // Throws NullPointerException if no dialog has been shown yet or if the dialog lacks the
        // custom_dialog_title view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.custom_dialog_title)).getText().toString();
    }

    /** The text of the captcha drawn last, once it is not the given one. */
    private static String captcha(String previous) throws Exception {
        return StandIn.until(() -> {
            // optString gives null when data is missing, and a text equal to previous counts as
            // not yet redrawn, so until keeps polling in both cases.
            String text = StandIn.call("GET", "/test/captcha", null).optString("data", null);
            return text != null && !text.equals(previous) ? text : null;
        });
    }

    private static void toast(String text) throws Exception {
        // Only the latest toast counts, so an earlier toast with this text is missed once another
        // toast replaces it.
        StandIn.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void storedSessionStartsOnTheMainScreenAndSeenSplashOnLogin() throws Exception {
        // With token-1 for uid 1 held as the session, StartActivity moves on to MainActivity.
        StandIn.signIn(app, 1, "token-1");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), startedBy(start));

        // The app holds a token the backend does not know and the splash is marked as seen, so the
        // start leads to LoginActivity instead.
        StandIn.signIn(app, 1, "no-such-token");
        ConfigPrefs.saveBoolean(app, "splash", true);
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), startedBy(start));
    }

    @Test
    public void olderVersionMustUpdateAndARepackagedFileIsRefused() throws Exception {
        // Makes the backend report version 1.0.2 with isForceUpdate 1, so StartActivity offers the
        // update dialog.
        StandIn.call("POST", "/test/version", "{\"serverVersion\":\"1.0.2\",\"isForceUpdate\":1}");
        Robolectric.buildActivity(StartActivity.class).setup();
        // The dialog appears only after the version answer arrives, so the test waits before
        // reading the title.
        StandIn.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("应用升级", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // This Intent is kept so that the same one starts the service below.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());

        // With external storage mounted the file is written in full, then refused for its signature.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs onCreate and then onStartCommand with flags 0 and startId 1 on the Intent that the
        // dialog produced.
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download reports its outcome on notification 0; the wait ends when its text is the
        // failure message.
        StandIn.until(() -> "下载失败!".equals(shadowOf(shadowOf(notifications).getNotification(0))
                .getContentText()));
        byte[] served;
        // Fetches the served file directly to compare it byte for byte with the saved file, which
        // shows that the whole download was written before it was refused.
        try (InputStream in = new URL(BookManager.INSTANCE.getVersionInfo().getUpdateUrl()).openStream()) {
            served = in.readAllBytes();
        }
        // The saved file sits under zalrilix/apk on external storage and is named after the server
        // version.
        assertArrayEquals(served, Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "zalrilix/apk/Zalrilix1.0.2.apk").toPath()));
    }

    @Test
    public void registerWithCaptchaAndSmsCode() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Passing null accepts any captcha text as new, so this returns the first captcha drawn.
        String captcha = captcha(null);

        type(register, R.id.phone, "13800000099");
        type(register, R.id.valid_edit_id, "WRONG");
        register.findViewById(R.id.resend_btn_id).performClick();
        // The captcha is checked when the SMS is requested, so a wrong one is refused there.
        toast("附加码错误，请重新获取。");

        // The new captcha is typed once the app shows it, so that the app sends its id too.
        ImageView shown = register.findViewById(R.id.valid_code_id);
        Drawable old = shown.getDrawable();
        register.findViewById(R.id.recheckcode_id).performClick();
        // Asking for a new captcha changes the text; captcha(captcha) waits until the endpoint
        // reports a different one.
        captcha = captcha(captcha);
        StandIn.until(() -> shown.getDrawable() != old);
        type(register, R.id.valid_edit_id, captcha);
        register.findViewById(R.id.resend_btn_id).performClick();
        toast("短信发送成功，请注意查收。");
        // The SMS code that the backend issued for this phone, read back from the test endpoint.
        String code = StandIn.call("GET", "/test/sms?phone=13800000099", null).getJSONObject("data").getString("code");

        type(register, R.id.psd, "secret123");
        // Always a wrong code: 111111 when the real code happens to be 000000, and 000000
        // otherwise.
        type(register, R.id.vcode_edit_id, "000000".equals(code) ? "111111" : "000000");
        register.findViewById(R.id.submit_btn_id).performClick();
        toast("短信验证码错误，请重新输入。");

        type(register, R.id.vcode_edit_id, code);
        // System.out is captured during the successful submit so the check below can see whether
        // the password was printed; finally restores it even if the click throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            register.findViewById(R.id.submit_btn_id).performClick();
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("secret123"));
        assertEquals(MainActivity.class.getName(), startedBy(register));
        // A successful login through the API with this phone and password shows the account was
        // created with that password.
        assertTrue(StandIn.call("POST", "https://api.service.example/v2/users/login",
                "{\"phone\":\"13800000099\",\"password\":\"secret123\"}").getBoolean("success"));
    }

    @Test
    public void loginChecksItsFieldsAndThePassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty the check runs before any request, so the toast is read at once
        // instead of waited for.
        login.findViewById(R.id.login).performClick();
        assertEquals("用户名和手机都不能为空", ShadowToast.getTextOfLatestToast());
        // 1380000 has only seven digits, so the phone check also fails synchronously.
        type(login, R.id.phone, "1380000");
        type(login, R.id.psd, "abc12345");
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(login, R.id.phone, "13800000001");
        type(login, R.id.psd, "wrong-password");
        login.findViewById(R.id.login).performClick();
        // A well-formed phone goes to the backend, so the failure toast arrives later.
        toast("登录失败，请检查手机号和密码");

        type(login, R.id.psd, "abc12345");
        login.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(), startedBy(login));
        // The default 0 fails the length check, and token-1 is excluded, so only a token issued by
        // this login passes.
        String token = app.getSharedPreferences("local_share_preferences", Context.MODE_PRIVATE).getString("access_token", "0");
        assertTrue(token.length() > 1 && !token.equals("token-1"));
    }

    @Test
    public void aLoginElsewhereSignsTheOldSessionOut() throws Exception {
        StandIn.signIn(app, 1, "token-1");
        // A new login for the same account through the API makes the app's token-1 stale before
        // the screen sends anything.
        StandIn.call("POST", "https://api.service.example/v2/users/login",
                "{\"phone\":\"13800000001\",\"password\":\"abc12345\"}");
        ModifyPasswdActivity modify = Robolectric.buildActivity(ModifyPasswdActivity.class).setup().get();
        type(modify, R.id.old_passwd_id, "abc12345");
        type(modify, R.id.new_passwd_id, "abc123456");
        type(modify, R.id.repeat_passwd_id, "abc123456");
        modify.findViewById(R.id.submit_id).performClick();
        StandIn.until(() -> ShadowDialog.getLatestDialog() != null);
        // The stale session is reported in a dialog rather than a toast, so the test waits for the
        // dialog and reads its title.
        assertEquals("下线通知", dialogTitle());
    }

    @Test
    public void resetPasswordBySmsCode() throws Exception {
        ResetVerifyCodeActivity verify = Robolectric.buildActivity(ResetVerifyCodeActivity.class).setup().get();
        // This phone has no account, so no code is sent.
        type(verify, R.id.reset_phone_id, "13800000009");
        verify.findViewById(R.id.verify_btn_id).performClick();
        toast("该手机号还未注册过，请先注册。");

        ResetVerifyCodeActivity again = Robolectric.buildActivity(ResetVerifyCodeActivity.class).setup().get();
        type(again, R.id.reset_phone_id, "13800000002");
        again.findViewById(R.id.verify_btn_id).performClick();
        toast("短信验证码已经发送，请注意查收。");
        String code = StandIn.call("GET", "/test/sms?phone=13800000002", null).getJSONObject("data").getString("code");
        // Same wrong-code choice as in registration: 111111 only when the real code is 000000.
        type(again, R.id.verify_code_id, "000000".equals(code) ? "111111" : "000000");
        again.findViewById(R.id.verify_next_id).performClick();
        toast("验证码错误，请重新验证。");

        type(again, R.id.verify_code_id, code);
        again.findViewById(R.id.verify_next_id).performClick();
        // The Intent is kept and used to build ResetPasswdActivity, so that screen receives the
        // extras the verify screen attached.
        Intent next = StandIn.until(() -> shadowOf(again).getNextStartedActivity());
        assertEquals(ResetPasswdActivity.class.getName(), next.getComponent().getClassName());

        ResetPasswdActivity reset = Robolectric.buildActivity(ResetPasswdActivity.class, next).setup().get();
        type(reset, R.id.new_pd_id, "newpass1");
        type(reset, R.id.repeat_pd_id, "newpass2");
        reset.findViewById(R.id.reset_pd_id).performClick();
        // A mismatch is shown in the tip_id text synchronously, not as a toast.
        assertEquals("两次输入的新密码不同", ((TextView) reset.findViewById(R.id.tip_id)).getText().toString());
        type(reset, R.id.repeat_pd_id, "newpass1");
        reset.findViewById(R.id.reset_pd_id).performClick();
        toast("修改密码成功");
        // A successful login with newpass1 shows the backend stored the reset password.
        assertTrue(StandIn.call("POST", "https://api.service.example/v2/users/login",
                "{\"phone\":\"13800000002\",\"password\":\"newpass1\"}").getBoolean("success"));
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        StandIn.signIn(app, 1, "token-1");
        ModifyPasswdActivity modify = Robolectric.buildActivity(ModifyPasswdActivity.class).setup().get();
        type(modify, R.id.old_passwd_id, "not-mine");
        type(modify, R.id.new_passwd_id, "abc123456");
        type(modify, R.id.repeat_passwd_id, "abc123456");
        modify.findViewById(R.id.submit_id).performClick();
        // A wrong old password is refused, and the new password is left untouched.
        toast("旧密码输入错误，请重新输入。");

        type(modify, R.id.old_passwd_id, "abc12345");
        // abc is shorter than six characters, so it breaks the format rule stated in the toast.
        type(modify, R.id.new_passwd_id, "abc");
        type(modify, R.id.repeat_passwd_id, "abc");
        modify.findViewById(R.id.submit_id).performClick();
        toast("密码格式错误，请输入六位以上数字、字母、符号组合。");

        // The old password field still holds the correct value from the previous step.
        type(modify, R.id.new_passwd_id, "abc123456");
        type(modify, R.id.repeat_passwd_id, "abc123456");
        modify.findViewById(R.id.submit_id).performClick();
        toast("修改密码成功");
    }

    @Test
    public void logoutFromTheMeTabForgetsTheSession() throws Exception {
        StandIn.signIn(app, 1, "token-1");
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        // Exit first asks for confirmation in a dialog before anything is cleared.
        me.findViewById(R.id.exit_id).performClick();
        assertEquals("提示", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(LoginActivity.class.getName(), startedBy(me));
        // After logout the token is the string 0, the same default the login test uses for no
        // token.
        assertEquals("0", app.getSharedPreferences("local_share_preferences", Context.MODE_PRIVATE).getString("access_token", null));
    }
}
