/*
 * Exercises the Me tab and the profile, avatar, feedback, daily sign-in and activity-centre
 * screens under Robolectric, against the backend StandIn talks to and its /test/ paths. Each test
 * resets the backend; most then sign user 1 in directly, one signs in through the login screen,
 * and one sets sign dates before signing in. Pickers and crops are answered by hand with JPEG
 * files written into a temporary folder. Server state is checked directly, through profile() with
 * the app's current token or /test/feedback, not only through the screens.
 */
package com.zalrilix;

import static com.zalrilix.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.book.AppVersionInfo;
import app.book.BookManager;
import app.book.CalendarDay;
import app.book.OkHttpHelper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zalrilix.activity.LoginActivity;
import com.zalrilix.activity.MainActivity;
import com.zalrilix.activity.MeActivity;
import com.zalrilix.v2.CutHeadIconActivity;
import com.zalrilix.v21.FeedbackActivity;
import com.zalrilix.v21.ModifyPasswdActivity;
import com.zalrilix.v21.UserInforActivity;
import com.zalrilix.v21.WheelView;
import com.zalrilix.v22.MyBoughtActivity;
import com.zalrilix.v23.activity1.CenterActivity;
import com.zalrilix.v23.activity1.CenterUrlActivity;
import com.zalrilix.v23.activity1.SignActivity;
import com.zalrilix.v23.activity1.SignFiveImageActivity;
import com.zalrilix.v23.activity1.SignImageActivity;
import com.zalrilix.v23.activity1.SignRuleActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The Me tab, the profile and avatar, feedback, the sign-in calendar and the activity centre. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * Holds the generated photos and crop outputs; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Only resets: each test signs in for itself, since one logs in through LoginActivity and
        // another needs no session at all.
        StandIn.reset();
    }

    private static void signIn() {
        // Sets user 1 and token-1 directly, without going through the login screen.
        StandIn.signIn(RuntimeEnvironment.getApplication(), 1, "token-1");
    }

    @Test
    public void meTabRowsOpenTheirScreensAndDialogs() throws Exception {
        signIn(); // a session whose profile has not come back yet: no name, no avatar
        // The server's version answer is parsed against a current version of 1.0.0, so the Me tab
        // announces 1.0.1.
        AppVersionInfo version = new AppVersionInfo();
        version.parse(StandIn.call("GET", "/v2/users/version", null).getJSONObject("data"), "1.0.0");
        BookManager.INSTANCE.setVersionInfo(version);
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        assertEquals("", text(me, R.id.realname_id2));
        assertEquals("发现新版本1.0.1，点击更新！", text(me, R.id.update_text_id));

        // Each row pairs a clickable view with the screen it must start; two views lead to
        // SignActivity and two to UserInforActivity.
        Object[][] rows = {{R.id.my_respkg_id, MyBoughtActivity.class}, {R.id.question_id, FeedbackActivity.class},
                {R.id.modify_pd_id, ModifyPasswdActivity.class}, {R.id.v3_integral_Sign, SignActivity.class},
                {R.id.me_jump_image, SignActivity.class}, {R.id.v3_activity_center, CenterActivity.class},
                {R.id.head_icon, UserInforActivity.class}, {R.id.transparent_title_action, UserInforActivity.class}};
        for (Object[] row : rows) {
            me.findViewById((Integer) row[0]).performClick();
            // A condition that is true at once, used only to give the click's follow-up work a
            // chance to run before the started intent is read.
            StandIn.until(() -> true);
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        }

        me.findViewById(R.id.about_id).performClick();
        // The about dialog uses a second message view, custom_dialog_message2, unlike the update
        // and exit dialogs.
        assertEquals(me.getString(R.string.about), text(ShadowDialog.getLatestDialog(), R.id.custom_dialog_message2));
        me.findViewById(R.id.update_id).performClick();
        assertEquals("是否从1.0.0版升级到1.0.1版？", text(ShadowDialog.getLatestDialog(), R.id.custom_dialog_message));
        me.findViewById(R.id.exit_id).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出当前帐号？", text(exit, R.id.custom_dialog_message));
        exit.findViewById(R.id.negativeButton).performClick();
        // The negative button only closes the exit dialog; the screen stays.
        assertFalse(exit.isShowing());

        // Back needs two presses: the first only toasts, the second finishes the screen.
        me.onBackPressed();
        assertEquals("再次点击返回键退出！", ShadowToast.getTextOfLatestToast());
        assertFalse(me.isFinishing());
        me.onBackPressed();
        assertTrue(me.isFinishing());
    }

    @Test
    public void profileFromLoginShowsInTheMeTabAndItsSaveAndNewAvatarToo() throws Exception {
        // Logging in through the screen makes the app load the profile and avatar itself, unlike
        // signIn().
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.psd)).setText("abc12345");
        login.findViewById(R.id.login).performClick();
        assertEquals(MainActivity.class.getName(),
                StandIn.until(() -> shadowOf(login).getNextStartedActivity()).getComponent().getClassName());
        // The Me tab reads the student info and avatar from BookManager on setup, so both must
        // have arrived first.
        StandIn.until(() -> BookManager.INSTANCE.getStudentInfo() != null
                && BookManager.INSTANCE.getStudentInfo().getImageBitmap() != null);
        // The controller is kept so the same Me screen can be paused and resumed after the avatar
        // changes.
        ActivityController<MeActivity> me = Robolectric.buildActivity(MeActivity.class).setup();
        assertEquals("王小明", text(me.get(), R.id.realname_id2));
        assertEquals("等级:学童", text(me.get(), R.id.school_id2));
        // The server's avatar is 96 pixels wide; avatarWidth gives -1 while no bitmap is shown.
        StandIn.until(() -> avatarWidth(me.get()) == 96);

        me.get().findViewById(R.id.head_icon).performClick();
        UserInforActivity info = Robolectric.buildActivity(UserInforActivity.class,
                shadowOf(me.get()).getNextStartedActivity()).setup().get();
        assertEquals("北方大学", ((EditText) info.findViewById(R.id.school_id)).getText().toString());

        View save = info.findViewById(R.id.title_action_image);
        // Save checks run in order: unchanged input toasts at once, an empty nickname is refused
        // on the device, and a blank nickname of spaces passes that check but is refused by the
        // server, hence the waits.
        save.performClick();
        assertEquals("信息未修改", ShadowToast.getTextOfLatestToast());
        ((EditText) info.findViewById(R.id.nickname_id)).setText("");
        save.performClick();
        assertEquals("请完善用户信息后再提交！", ShadowToast.getTextOfLatestToast());
        ((EditText) info.findViewById(R.id.nickname_id)).setText("  ");
        save.performClick();
        StandIn.until(() -> "用户信息不完整,请修改后重新提交。".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast makes the next wait succeed only on a new toast, proving a failed
        // save can be sent again.
        ShadowToast.reset();
        save.performClick(); // a failed save can be sent again
        StandIn.until(() -> "用户信息不完整,请修改后重新提交。".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) info.findViewById(R.id.nickname_id)).setText("明明");
        save.performClick();
        StandIn.until(() -> "信息保存成功。".equals(ShadowToast.getTextOfLatestToast()));
        // Read back from the server with the app's token, not from the screen.
        assertEquals("明明", profile().getString("nickname"));

        // The photo popup: cancel closes it; the album's picture goes through the crop to the upload.
        info.findViewById(R.id.head_icon).performClick();
        // The popup is found as the application's latest popup window; cancel dismisses it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(popup.isShowing());
        info.findViewById(R.id.head_icon).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_take_photo).performClick();
        // The camera request is left unanswered; the popup, still in hand, then serves the album
        // choice.
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
        // The album gives a 120-pixel photo and the crop a 150-pixel picture, which the screen
        // uploads.
        pickAndCrop(info, 150);
        StandIn.until(() -> "头像上传成功！".equals(ShadowToast.getTextOfLatestToast()));
        String url = profile().getString("image_url");
        assertTrue(url, url.startsWith("http://static.readerapp.example/headimage/1-"));

        me.pause().resume();
        // After pause and resume the same Me screen shows the uploaded 150-pixel avatar and keeps
        // the level text.
        StandIn.until(() -> avatarWidth(me.get()) == 150);
        assertEquals("等级:学童", text(me.get(), R.id.school_id2));
    }

    @Test
    public void olderAvatarScreenShowsItsHeadAndUploadsTheCroppedPicture() throws Exception {
        signIn();
        // The older avatar screen shows the Bitmap passed under head, here 80 pixels wide.
        Intent intent = new Intent().putExtra("head", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
        CutHeadIconActivity cut = Robolectric.buildActivity(CutHeadIconActivity.class, intent).setup().get();
        assertEquals(80, ((BitmapDrawable) ((ImageView) cut.findViewById(R.id.icon_id)).getDrawable()).getBitmap().getWidth());

        cut.findViewById(R.id.photo_cut_id).performClick();
        // photo_cut_id opens the album; the cropped picture is uploaded as the new avatar.
        pickAndCrop(cut, 150);
        StandIn.until(() -> profile().getString("image_url").startsWith("http://static.readerapp.example/headimage/1-"));
        cut.onBackPressed();
        // Back returns RESULT_OK with the new icon under NewIcon.
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        assertNotNull(shadowOf(cut).getResultIntent().getParcelableExtra("NewIcon"));
    }

    @Test
    public void feedbackWithTypeTextAndScreenshotsReachesTheServer() throws Exception {
        signIn();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Wheel index 2 reads 新功能建议 and is stored by the server as type 3.
        chooseType(feedback, 2);
        assertEquals("新功能建议", text(feedback, R.id.feedback_type_id));
        ((EditText) feedback.findViewById(R.id.feed_edit_id)).setText("希望能调整字体大小");

        // Three screenshots, the first picked again, then the second removed by a long press.
        for (int slot : new int[]{R.id.feed1_id, R.id.feed2_id, R.id.feed3_id, R.id.feed1_id}) {
            // Each slot starts a picker that pick answers; the fourth tap goes to feed1 again and
            // replaces its picture, so three remain.
            feedback.findViewById(slot).performClick();
            pick(feedback);
        }
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.feed3_id).getVisibility());
        // A long press removes feed2's picture, after which feed3 shows the empty placeholder and
        // two screenshots remain to send.
        feedback.findViewById(R.id.feed2_id).performLongClick();
        assertEquals(R.drawable.feedback_image,
                shadowOf(((ImageView) feedback.findViewById(R.id.feed3_id)).getDrawable()).getCreatedFromResId());

        feedback.findViewById(R.id.submit_feedback_id).performClick();
        // The screen finishes only once the server accepts; /test/feedback then returns what was
        // stored.
        StandIn.until(feedback::isFinishing);
        assertEquals("您的反馈已提交成功，感谢您的支持！", ShadowToast.getTextOfLatestToast());
        JSONObject stored = StandIn.call("GET", "/test/feedback", null).getJSONObject("data");
        assertEquals(3, stored.getInt("type"));
        assertEquals("希望能调整字体大小", stored.getString("content"));
        assertEquals(2, stored.getJSONArray("images").length());
    }

    @Test
    public void feedbackNeedsTypeAndTextButNoScreenshot() throws Exception {
        signIn();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View submit = feedback.findViewById(R.id.submit_feedback_id);
        // The type is checked before the text, so an empty form reports the missing type first.
        submit.performClick();
        assertEquals("请选择反馈问题类型", ShadowToast.getTextOfLatestToast());
        // Cancel leaves the type unchosen; the wheel's last item, 其他, is sent as type 0.
        feedback.findViewById(R.id.select_type_id).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.cancelButton).performClick();
        // Cancelling the popup leaves the selector clickable and the type still unchosen.
        assertTrue(feedback.findViewById(R.id.select_type_id).isClickable());
        assertEquals("请选择反馈问题类型", text(feedback, R.id.feedback_type_id));
        chooseType(feedback, 3);
        submit.performClick();
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feed_edit_id)).setText("闪退");
        submit.performClick();
        StandIn.until(feedback::isFinishing);
        JSONObject stored = StandIn.call("GET", "/test/feedback", null).getJSONObject("data");
        // Index 3, the wheel's last item, is stored as type 0.
        assertEquals(0, stored.getInt("type"));
        assertEquals("闪退", stored.getString("content"));
        // Screenshots are optional: none gives an empty images array.
        assertEquals(0, stored.getJSONArray("images").length());
    }

    @Test
    public void signingInGivesFivePointsThenTenFromTheSeventhDayInARow() throws Exception {
        signIn();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        // User 1 starts with 120 points; the wait covers the sign info request.
        StandIn.until(() -> "120".equals(text(sign, R.id.sign_text)));
        // Today's cell is looked up in the current month, the one the calendar opens on.
        int today = LocalDate.now().getDayOfMonth();
        assertEquals(View.VISIBLE, sign.findViewById(R.id.sign_sign).getVisibility());
        assertFalse(marked(sign, today));
        sign.findViewById(R.id.sign_sign).performClick();
        // The first sign in a row gives 5 points, 120 to 125, and starts SignFiveImageActivity.
        Intent reward = StandIn.until(() -> shadowOf(sign).getNextStartedActivity());
        assertEquals(SignFiveImageActivity.class.getName(), reward.getComponent().getClassName());
        assertEquals("125", text(sign, R.id.sign_text));
        assertEquals("连续签到1天", text(sign, R.id.sign_sign_in_text));
        assertEquals(View.GONE, sign.findViewById(R.id.sign_sign).getVisibility());
        assertTrue(marked(sign, today));

        // Opened again the same day: signed already.
        SignActivity again = Robolectric.buildActivity(SignActivity.class).setup().get();
        // Reopened the same day, the screen learns from the server that today is signed and hides
        // the button.
        StandIn.until(() -> "连续签到1天".equals(text(again, R.id.sign_sign_in_text)));
        assertEquals(View.GONE, again.findViewById(R.id.sign_sign).getVisibility());

        // The six days before today, oldest first; with today that makes seven in a row.
        JSONArray daysBefore = new JSONArray();
        for (int i = 6; i >= 1; i--) {
            daysBefore.put(LocalDate.now().minusDays(i).toString());
        }
        StandIn.call("POST", "/test/sign_dates", new JSONObject().put("uid", 1).put("dates", daysBefore).toString());
        SignActivity seventh = Robolectric.buildActivity(SignActivity.class).setup().get();
        // The button shows again, so after posting these dates today counts as unsigned.
        StandIn.until(() -> seventh.findViewById(R.id.sign_sign).getVisibility() == View.VISIBLE);
        seventh.findViewById(R.id.sign_sign).performClick();
        reward = StandIn.until(() -> shadowOf(seventh).getNextStartedActivity());
        assertEquals(SignImageActivity.class.getName(), reward.getComponent().getClassName());
        assertEquals("连续签到7天", text(seventh, R.id.sign_sign_in_text));
        // The seventh day gives 10 points, 125 to 135, and starts SignImageActivity instead.
        assertEquals("135", text(seventh, R.id.sign_text));

        // The eighth day in a row gives 10 again.
        daysBefore.put(LocalDate.now().minusDays(7).toString());
        // Adding the seventh day before today makes today the eighth in a row, which still gives
        // 10: 135 to 145.
        StandIn.call("POST", "/test/sign_dates", new JSONObject().put("uid", 1).put("dates", daysBefore).toString());
        SignActivity eighth = Robolectric.buildActivity(SignActivity.class).setup().get();
        StandIn.until(() -> eighth.findViewById(R.id.sign_sign).getVisibility() == View.VISIBLE);
        eighth.findViewById(R.id.sign_sign).performClick();
        reward = StandIn.until(() -> shadowOf(eighth).getNextStartedActivity());
        assertEquals(SignImageActivity.class.getName(), reward.getComponent().getClassName());
        assertEquals("145", text(eighth, R.id.sign_text));
    }

    @Test
    public void monthArrowsMarkThatMonthsSignedDaysIncludingEarlyOctober() throws Exception {
        LocalDate now = LocalDate.now();
        // Months back from now to October: in March (3 - 10 + 12) % 12 = 5, in October 0, in
        // December 2.
        int back = (now.getMonthValue() - 10 + 12) % 12;
        // Day 5 is set before going back, so the date stays valid in every month.
        LocalDate october = now.withDayOfMonth(5).minusMonths(back);
        StandIn.call("POST", "/test/sign_dates", new JSONObject().put("uid", 1)
                .put("dates", new JSONArray().put(october.toString())).toString());
        signIn();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        StandIn.until(() -> "120".equals(text(sign, R.id.sign_text)));
        for (int i = 0; i < back; i++) {
            // Each tap of sign_upper moves the calendar one month back.
            sign.findViewById(R.id.sign_upper).performClick();
        }
        assertEquals(october.getYear() + "年10月", text(sign, R.id.calendar_bar_tv_date));
        // Only the posted day, the 5th, is marked; the 6th is not.
        StandIn.until(() -> marked(sign, 5));
        assertFalse(marked(sign, 6));
        sign.findViewById(R.id.sign_lower).performClick();
        assertEquals(october.plusMonths(1).getYear() + "年11月", text(sign, R.id.calendar_bar_tv_date));
        // In November the 5th has no sign, so its mark must go.
        StandIn.until(() -> !marked(sign, 5));
    }

    @Test
    public void signScreenOfAReplacedSessionShowsTheServerError() throws Exception {
        signIn();
        // A new login for user 1 on the server replaces the session token-1 belonged to, so the
        // sign screen's request is refused and it toasts 服务器异常.
        StandIn.call("POST", "/v2/users/login", "{\"phone\":\"13800000001\",\"password\":\"abc12345\"}");
        Robolectric.buildActivity(SignActivity.class).setup();
        StandIn.until(() -> "服务器异常".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRequestWithoutTokenIsNotAnsweredWithTheTokenOfAnEarlierOne() throws Exception {
        // Callbacks run off the test thread, so statuses pass through a blocking queue; -1 stands
        // for a failed call.
        BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
        Callback callback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                statuses.add(-1);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                statuses.add(response.code());
                // Closing the body releases the connection.
                response.body().close();
            }
        };
        OkHttpHelper.getWithToken("https://api.app.example/v3/users/sign_info", "token-1", callback);
        // With token-1 the request is answered 200.
        assertEquals(200, (int) statuses.poll(20, TimeUnit.SECONDS));
        OkHttpHelper.getWithToken("https://api.app.example/v3/users/sign_info", null, callback);
        // Without a token it must get 401, so no token from the earlier call is reused.
        assertEquals(401, (int) statuses.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void rulesScrollTheirTextAndGoBackToTheSameSignScreen() throws Exception {
        signIn();
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        sign.findViewById(R.id.sign_rule_onclike).performClick();
        Intent rules = shadowOf(sign).getNextStartedActivity();
        assertEquals(SignRuleActivity.class.getName(), rules.getComponent().getClassName());
        SignRuleActivity rule = Robolectric.buildActivity(SignRuleActivity.class, rules).setup().get();
        TextView text = rule.findViewById(R.id.rule05);
        // The rules text is long, so it scrolls inside its TextView.
        assertTrue(text.getText().toString().startsWith("1.用户注册成功登录之后"));
        assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);
        rule.findViewById(R.id.top_btn).performClick();
        StandIn.until(() -> true);
        assertTrue(rule.isFinishing());
        // top_btn finishes the rules without starting a new screen, so going back lands on the
        // same SignActivity.
        assertNull(shadowOf(rule).getNextStartedActivity());
    }

    @Test
    public void activityCentreListsActivitiesOpensOneAndEndsARefreshThatFails() throws Exception {
        signIn();
        CenterActivity center = Robolectric.buildActivity(CenterActivity.class).setup().get();
        PullToRefreshListView pull = center.findViewById(R.id.center_listview);
        ListView list = pull.getRefreshableView();
        // The data adapter sits inside a HeaderViewListAdapter; its count is the number of
        // activities, two.
        StandIn.until(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
        // The first data row comes after the header views.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("期末复习打卡", ((TextView) row.findViewById(R.id.center_textview)).getText().toString());
        row.findViewById(R.id.center_layout).performClick();
        Intent page = shadowOf(center).getNextStartedActivity();
        assertEquals(CenterUrlActivity.class.getName(), page.getComponent().getClassName());
        CenterUrlActivity url = Robolectric.buildActivity(CenterUrlActivity.class, page).setup().get();
        // The row opens CenterUrlActivity, which loads the activity's page into its WebView.
        assertEquals("http://download.assets.example/activity/review.html",
                shadowOf((WebView) url.findViewById(R.id.url_web)).getLastLoadedUrl());

        // With the activities endpoint down, the next refresh fails.
        StandIn.call("POST", "/test/activity_down", "{\"down\":true}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the first load's indicator is done
        pullDown(pull);
        // The refresh starts as soon as the finger lets go.
        assertTrue(pull.isRefreshing());
        StandIn.until(() -> "服务器异常".equals(ShadowToast.getTextOfLatestToast()));
        // A failed refresh must still end, or the indicator would keep spinning.
        StandIn.until(() -> !pull.isRefreshing());

        // Back up, but the session was replaced by another login: an error reply with no data.
        StandIn.call("POST", "/test/activity_down", "{\"down\":false}");
        // A second failure mode: the endpoint is up but the session is replaced, so the reply
        // carries an error and no data.
        StandIn.call("POST", "/v2/users/login", "{\"phone\":\"13800000001\",\"password\":\"abc12345\"}");
        ShadowToast.reset();
        pullDown(pull);
        StandIn.until(() -> "服务器异常".equals(ShadowToast.getTextOfLatestToast()));
        StandIn.until(() -> !pull.isRefreshing());
    }

    /** A finger pulling the list down from its top and letting go. */
    private static void pullDown(View view) {
        // All events share one timestamp; a drag from y 50 to 1000 in 95 moves of 10 pixels, then
        // release.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 1000; y += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    /** The user's profile on the server, as the app reads it with its token. */
    private static JSONObject profile() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.service.example/v3/users/info/1")
                .openConnection();
        // Uses whatever token BookManager holds now; the user id in the path is fixed at 1.
        connection.setRequestProperty("Authorization", "Bearer " + BookManager.INSTANCE.getAccessToken());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
        }
    }

    private static int avatarWidth(MeActivity me) {
        Object drawable = ((ImageView) me.findViewById(R.id.head_icon)).getDrawable();
        // Gives -1 when the drawable is not a bitmap, so waits fail until the bitmap appears.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    /** A photo as the gallery holds it. */
    private File photo(int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.ORANGE);
        // An orange square covers the middle half: for 120 pixels, a 60-pixel square at 30, 30.
        g.fillRect(size / 4, size / 4, size / 2, size / 2);
        File file = folder.newFile();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Answers the picker the screen just started with a photo. */
    private void pick(Activity activity) throws Exception {
        // Takes the latest request for a result and answers it with the photo's file URI, as a
        // gallery would.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo(120))));
    }

    /** Answers the album with a photo, then the crop it leads to, writing the cropped picture. */
    private void pickAndCrop(Activity activity, int size) throws Exception {
        pick(activity);
        // The album result makes the screen start the crop, whose output extra is a file URI.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri output = crop.intent.getParcelableExtra("output");
        // The picture is written before the crop is answered, since the screen reads that file;
        // REPLACE_EXISTING covers a file the screen has already created.
        Files.copy(photo(size).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    /** Opens the type popup, turns the wheel to an item and confirms it. */
    private static void chooseType(FeedbackActivity feedback, int index) throws Exception {
        feedback.findViewById(R.id.select_type_id).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        WheelView wheel = popup.findViewById(R.id.wheel_select_id);
        // Gives the wheel time to lay out so its items have a height.
        StandIn.until(() -> true);
        // Scrolls by index times one item's height, taking the first child of the wheel's first
        // child as an item: index 2 with 40-pixel items scrolls 80.
        wheel.scrollTo(0, index * ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight());
        popup.findViewById(R.id.enterButton).performClick();
    }

    /** Whether the calendar cell of a day of the shown month carries the signed mark. */
    private static boolean marked(SignActivity sign, int day) {
        GridView grid = sign.findViewById(R.id.calendar_gridview);
        // Day numbers repeat in cells from neighbouring months, so only cells inside the shown
        // month are matched.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            CalendarDay calendarDay = (CalendarDay) cell.getTag();
            if (calendarDay.isInMonth && calendarDay.dayOfMonth == day) {
                // A day counts as marked when its calendat_item_fragment container holds any child
                // view.
                return ((ViewGroup) cell.findViewById(R.id.calendat_item_fragment)).getChildCount() > 0;
            }
        }
        // No in-month cell for the day means the calendar does not show that day.
        throw new AssertionError("no cell for day " + day);
    }
}
