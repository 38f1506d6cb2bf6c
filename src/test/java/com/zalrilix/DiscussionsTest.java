/*
 * Robolectric tests drive the discussion screens (feed, thread, new discussion, follow list,
 * question composer and picker) and check what they show, what JavaScript their WebViews receive,
 * and which activities they start. Before each test, setUp resets StandIn and signs in user 1, so
 * follows and posts made by one test never reach the next. Replies and loads finish
 * asynchronously, so tests poll with StandIn.until until a toast, bridge, adapter or intent
 * appears. Small helpers build intents, people lists and real touch taps, and turn JSON or
 * selection lists into strings that are easy to compare.
 */
package com.zalrilix;

import static com.zalrilix.StandIn.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.book.FollowListAdapter;
import app.book.Md5Util;
import app.book.QdContentJsInterface;
import app.book.SortModelAdapter;
import app.book.TakePartInJsInterface;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.zalrilix.v2.DiscussActivity;
import com.zalrilix.v2.FollowListActivity;
import com.zalrilix.v2.NewDiscussActivity;
import com.zalrilix.v2.NewQuestionActivity;
import com.zalrilix.v2.QDContentActivity;
import com.zalrilix.v2.SelectTeacherAndSchoolmateActivity;
import com.zalrilix.v2.TeacherInforActivity;
import com.zalrilix.v2.view.SortModel;

import org.json.JSONArray;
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

import java.io.File;
import java.util.ArrayList;

/** The discussion feed, threads and replies, new discussions, the follow list and questions. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionsTest {

    /**
     * The Robolectric application, used for sign-in, for building intents and adapters, and for
     * reaching the cache directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears StandIn's state, including discussions published and users followed by earlier
        // tests.
        StandIn.reset();
        // Signs in as user 1. The expected feed, follow list and 'self' checks below assume this
        // user unless a test signs in someone else.
        StandIn.signIn(app, 1, "token-1");
    }

    @Test
    public void feedPullsUpOlderItemsToTheEndAndOpensAThread() throws Exception {
        // setup() runs create, start and resume, so the first feed load begins here.
        DiscussActivity feed = Robolectric.buildActivity(DiscussActivity.class).setup().get();
        PullToRefreshWebView pull = feed.findViewById(R.id.discuss_pulltoweb);
        WebView web = pull.getRefreshableView();
        // Blocks until the page has registered its bridge. Reading items earlier would race the
        // first load.
        TakePartInJsInterface page = bridge(web, "tpi_js_interface");
        assertEquals("file:///android_asset/take_part_in.html", shadowOf(web).getLastLoadedUrl());
        JSONArray items = new JSONArray(page.getJsonArray());
        // The first page holds 10 items, newest first, starting at dis_id 12.
        assertEquals(10, items.length());
        assertEquals(12, items.getJSONObject(0).getInt("dis_id"));
        // Calls the bridge the way the page does once it has rendered, then waits for the refresh
        // dialog to close before any pull.
        page.showView();
        StandIn.until(() -> !feed.refreshDialog.isShowing());

        // A negative drag is used as a pull-up (load older items); the positive drag at the
        // refresh step is used as a pull-down.
        pull(pull, -300);
        // 10 loaded plus the 2 remaining older items gives 12. They are appended through
        // appendTpi(...) instead of reloading the page.
        StandIn.until(() -> page.getArrayLength() == 12);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("appendTpi("));
        assertEquals("[12,11,10,9,8,7,6,5,4,3,2,1]", ids(new JSONArray(page.getJsonArray()), "dis_id"));
        pull(pull, -300);
        // With nothing older left, a second pull-up only toasts, and the count stays at 12.
        StandIn.until(() -> "已显示全部内容！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12, page.getArrayLength());
        pull(pull, 300);
        // A refresh registers a new bridge object. The supplier returns null until the registered
        // one differs from page, so until keeps polling.
        TakePartInJsInterface reloaded = StandIn.until(() -> shadowOf(web).getJavascriptInterface("tpi_js_interface")
                != page ? (TakePartInJsInterface) shadowOf(web).getJavascriptInterface("tpi_js_interface") : null);
        // Refreshing starts again from the first page of 10.
        assertEquals(10, reloaded.getArrayLength());

        // Uses the old bridge, which still holds 12 items: position 9 in
        // [12,11,10,9,8,7,6,5,4,3,2,1] is dis_id 3, which the intent must carry.
        page.goToContentActivity("9");
        Intent open = StandIn.until(() -> shadowOf(feed).getNextStartedActivity());
        assertEquals(QDContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("dis_id", -1));
        // The status extra of 10 is passed through as given, and openThread sends the same value.
        assertEquals(10, open.getIntExtra("status", -1));
    }

    @Test
    public void emptyFeedShowsItsPictureOffersNoPullUpAndBackTwiceExits() throws Exception {
        // Logs in through StandIn as user 102 to get that user's real token. As checked next, this
        // user's feed is empty.
        String token = StandIn.call("POST", "/v2/users/login", "{\"phone\":\"13900000102\",\"password\":\"abc12345\"}")
                .getJSONObject("data").getString("access_token");
        StandIn.signIn(app, 102, token);
        DiscussActivity feed = Robolectric.buildActivity(DiscussActivity.class).setup().get();
        ImageView picture = feed.findViewById(R.id.discuss_back);
        // The empty picture appears only after the load answers, so the test polls for it.
        StandIn.until(() -> picture.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.discuss_empty, shadowOf(picture.getDrawable()).getCreatedFromResId());
        PullToRefreshWebView pull = feed.findViewById(R.id.discuss_pulltoweb);
        pull(pull, -300);
        // On an empty feed a pull-up never starts refreshing.
        assertFalse(pull.isRefreshing());

        // The first back press only warns; the second, checked below, finishes the activity.
        feed.onBackPressed();
        assertEquals("再次点击返回键退出！", ShadowToast.getTextOfLatestToast());
        assertFalse(feed.isFinishing());
        feed.onBackPressed();
        assertTrue(feed.isFinishing());
    }

    @Test
    public void feedPullUpThatFailsShowsTheErrorPicture() throws Exception {
        DiscussActivity feed = Robolectric.buildActivity(DiscussActivity.class).setup().get();
        PullToRefreshWebView pull = feed.findViewById(R.id.discuss_pulltoweb);
        ((TakePartInJsInterface) bridge(pull.getRefreshableView(), "tpi_js_interface")).showView();
        // Swaps in a token StandIn does not know after the first load, so only the following
        // pull-up fails.
        StandIn.signIn(app, 1, "token-unknown");
        pull(pull, -300);
        ImageView picture = feed.findViewById(R.id.discuss_back);
        StandIn.until(() -> "操作失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(R.drawable.network_bad, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // The error picture is set as the image drawable, and the background stays null.
        assertNull(picture.getBackground());
    }

    @Test
    public void threadShowsPostsTakesAReplyAndLoadsMoreToTheLast() throws Exception {
        // Opens thread 3 with the same extras the feed sends.
        QDContentActivity thread = openThread(3);
        assertEquals("讨论内容", ((TextView) thread.findViewById(R.id.textTile)).getText().toString());
        WebView web = ((PullToRefreshWebView) thread.findViewById(R.id.qdcontent_pulltowebview)).getRefreshableView();
        QdContentJsInterface page = bridge(web, "qdcontent_js_interface");
        assertEquals("file:///android_asset/discuss_question.html", shadowOf(web).getLastLoadedUrl());
        JSONArray posts = new JSONArray(page.getJsonArray());
        // Posts in page order. The next test relies on this: index 0 is uid 3, index 1 is the
        // signed-in uid 1, index 2 is uid 102, and index 3 is uid 2.
        assertEquals("[3,1,102,2]", ids(posts, "uid"));
        assertEquals("[0,0,1,2]", ids(posts, "role"));

        EditText reply = thread.findViewById(R.id.reply_edit);
        thread.findViewById(R.id.reply_btn).performClick();
        // An empty reply is refused locally, so the toast is already there without waiting.
        assertEquals("请先输入回复内容！", ShadowToast.getTextOfLatestToast());
        // Focus alone makes the preview area visible, before any text is typed.
        reply.requestFocus();
        assertEquals(View.VISIBLE, thread.findViewById(R.id.preview_layout).getVisibility());
        reply.setText("我也来\n试试");
        WebView preview = thread.findViewById(R.id.preview_id);
        assertEquals("file:///android_asset/new_discuss.html", shadowOf(preview).getLastLoadedUrl());
        // The newline becomes <br/>; the backslash before the slash comes from org.json escaping
        // '/' when it serializes the object.
        assertEquals("showPreView({\"discuss_content\":\"我也来<br\\/>试试\"});",
                shadowOf(preview).getLastEvaluatedJavascript());
        thread.findViewById(R.id.reply_btn).performClick();
        StandIn.until(() -> "发表成功！！！".equals(ShadowToast.getTextOfLatestToast()));
        // A successful reply clears the input.
        assertEquals("", reply.getText().toString());

        PullToRefreshWebView pull = thread.findViewById(R.id.qdcontent_pulltowebview);
        pull(pull, -300);
        // 4 posts plus the new reply gives 5. The appended script carries the raw text with its
        // newline escaped as \n.
        StandIn.until(() -> page.getArrayLength() == 5);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("我也来\\n试试"));
        pull(pull, -300);
        // A further pull-up finds nothing, and the thread stays open.
        StandIn.until(() -> "已经是最后一条了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, page.getArrayLength());
        assertFalse(thread.isFinishing());
    }

    @Test
    public void threadItemsFollowASchoolmateOpenATeacherOrTellWhoItIs() throws Exception {
        QDContentActivity thread = openThread(3);
        QdContentJsInterface page = bridge(((PullToRefreshWebView) thread.findViewById(R.id.qdcontent_pulltowebview))
                .getRefreshableView(), "qdcontent_js_interface");
        // Item clicks come in through StandIn.fromPage. The main looper is then idled so the
        // confirm dialog is showing before it is read.
        StandIn.fromPage(() -> page.onItemClick("0", "新同学"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定关注 新同学 吗？",
                ((TextView) confirm.findViewById(R.id.custom_dialog_message)).getText().toString());
        confirm.findViewById(R.id.positiveButton).performClick();
        // Position 0 is uid 3, whom user 1 does not follow yet, so confirming follows.
        StandIn.until(() -> "关注成功！".equals(ShadowToast.getTextOfLatestToast()));
        StandIn.fromPage(() -> page.onItemClick("0", "新同学"));
        shadowOf(Looper.getMainLooper()).idle();
        // A second tap opens a new dialog. This time StandIn answers that the user is already
        // followed.
        assertTrue(ShadowDialog.getLatestDialog() != confirm);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        StandIn.until(() -> "已关注！".equals(ShadowToast.getTextOfLatestToast()));

        // Position 1 is uid 1, the signed-in user, so the click is refused at once with no dialog.
        page.onItemClick("1", "王小明");
        assertEquals("别点了，这是你自己！", ShadowToast.getTextOfLatestToast());
        // Position 3 is uid 2, already followed before the test, so the click toasts directly.
        page.onItemClick("3", "李华");
        assertEquals("您已关注该作者！", ShadowToast.getTextOfLatestToast());
        // Position 2 is uid 102; as asserted, tapping it opens the teacher page for that uid.
        page.onItemClick("2", "刘老师");
        Intent teacher = shadowOf(thread).getNextStartedActivity();
        assertEquals(TeacherInforActivity.class.getName(), teacher.getComponent().getClassName());
        assertEquals(102, teacher.getIntExtra("uid", -1));
    }

    @Test
    public void threadRefusesAReplyFromAnIncompleteProfileAndTellsOfAnUnknownOne() throws Exception {
        // User 3's profile is refused as incomplete for replies, discussions and questions alike.
        StandIn.signIn(app, 3, "token-3");
        QDContentActivity thread = openThread(3);
        // Waiting for the bridge makes sure the thread has loaded before the reply is sent.
        bridge(((PullToRefreshWebView) thread.findViewById(R.id.qdcontent_pulltowebview)).getRefreshableView(),
                "qdcontent_js_interface");
        ((EditText) thread.findViewById(R.id.reply_edit)).setText("回复");
        thread.findViewById(R.id.reply_btn).performClick();
        StandIn.until(() -> "对不起,您的信息不完整,请补充完整后再参与讨论。".equals(ShadowToast.getTextOfLatestToast()));

        // No discussion 99 exists; the activity toasts and stays open.
        QDContentActivity unknown = openThread(99);
        StandIn.until(() -> "未找到对应的讨论。".equals(ShadowToast.getTextOfLatestToast()));
        PullToRefreshWebView pull = unknown.findViewById(R.id.qdcontent_pulltowebview);
        pull(pull, -300);
        // A pull-up on an unknown thread never starts refreshing.
        assertFalse(pull.isRefreshing());
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void newDiscussionPreviewsAndPublishesOnThePageItWasOpenedFor() throws Exception {
        // The action picks how the target is given: a pcode here, or book_id and page_id in the
        // second case below.
        Intent byPcode = new Intent("com.zalrilix.utils.action.newdiscuss.pcode").putExtra("pcode", "P2001");
        NewDiscussActivity write = Robolectric.buildActivity(NewDiscussActivity.class, byPcode).setup().get();
        WebView preview = write.findViewById(R.id.pre_webview);
        assertEquals("file:///android_asset/new_discuss.html", shadowOf(preview).getLastLoadedUrl());
        ((EditText) write.findViewById(R.id.discuss_edit)).setText("第一 单元");
        // In the preview a space becomes &nbsp, while the published content (checked on the feed
        // below) keeps the plain space.
        assertEquals("showPreView({\"discuss_content\":\"第一&nbsp单元\"});",
                shadowOf(preview).getLastEvaluatedJavascript());
        write.findViewById(R.id.publish_btn).performClick();
        StandIn.until(() -> "发表成功！".equals(ShadowToast.getTextOfLatestToast()));
        // A successful publish finishes the composer.
        assertTrue(write.isFinishing());

        // A fresh feed shows the new discussion first, with the book name filled in for pcode
        // P2001.
        DiscussActivity feed = Robolectric.buildActivity(DiscussActivity.class).setup().get();
        TakePartInJsInterface page = bridge(((PullToRefreshWebView) feed.findViewById(R.id.discuss_pulltoweb))
                .getRefreshableView(), "tpi_js_interface");
        assertEquals("第一 单元", new JSONArray(page.getJsonArray()).getJSONObject(0).getString("content"));
        assertEquals("大学英语", new JSONArray(page.getJsonArray()).getJSONObject(0).getString("book_name"));

        StandIn.signIn(app, 3, "token-3");
        Intent byPage = new Intent("com.zalrilix.utils.action.newdiscuss.pageid").putExtra("book_id", 1)
                .putExtra("page_id", 1002);
        NewDiscussActivity refused = Robolectric.buildActivity(NewDiscussActivity.class, byPage).setup().get();
        ((EditText) refused.findViewById(R.id.discuss_edit)).setText("问题");
        // The title action image publishes just as publish_btn does.
        refused.findViewById(R.id.title_action_image).performClick();
        StandIn.until(() -> "对不起,您的信息不完整,请补充完整后再发起讨论。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
    }

    @Test
    public void followListIsSortedByPinyinAndOpensAQuestion() throws Exception {
        // Stops before resume, so the list request has not been made yet.
        ActivityController<FollowListActivity> start = Robolectric.buildActivity(FollowListActivity.class)
                .create().start().visible();
        FollowListActivity follows = start.get();
        // tap sends real down/up touch events through the view's touch handling, unlike
        // performClick. With no list yet, nothing is started.
        tap(follows.findViewById(R.id.title_action_image)); // before the list has come
        assertNull(shadowOf(follows).getNextStartedActivity());
        start.resume();
        ListView list = follows.findViewById(R.id.country_lvcountry);
        // Waits for the adapter, then idles the looper so the rows are laid out for getChildAt.
        StandIn.until(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Sorted by pinyin initial: 李 (L) comes before 张 (Z), and each row shows its letter as a
        // catalog header.
        assertEquals("李华", ((SortModel) list.getItemAtPosition(0)).getName());
        assertEquals("张老师", ((SortModel) list.getItemAtPosition(1)).getName());
        assertEquals("L", ((TextView) list.getChildAt(0).findViewById(R.id.followlist_item_catlog)).getText().toString());
        assertEquals("Z", ((TextView) list.getChildAt(1).findViewById(R.id.followlist_item_catlog)).getText().toString());

        shadowOf(list).performItemClick(1);
        Intent ask = shadowOf(follows).getNextStartedActivity();
        assertEquals(NewQuestionActivity.class.getName(), ask.getComponent().getClassName());
        // Tapping row 1 passes the whole list with only 张老师 selected.
        assertEquals("[false, true]", selected(ask.getParcelableArrayListExtra("TSList")));
        tap(follows.findViewById(R.id.title_action_image));
        // The title action passes the same list with nobody selected.
        assertEquals("[false, false]", selected(shadowOf(follows).getNextStartedActivity()
                .getParcelableArrayListExtra("TSList")));
    }

    @Test
    public void newQuestionPicksPeopleDropsAMentionAndPublishes() throws Exception {
        // followListTap(1) preselects 张老师, so the composer opens already addressed to that person.
        NewQuestionActivity ask = Robolectric.buildActivity(NewQuestionActivity.class, followListTap(1)).setup().get();
        TextView to = ask.findViewById(R.id.question_to);
        assertEquals("@张老师 ", to.getText().toString());

        ask.findViewById(R.id.at_sb).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(ask).getNextStartedActivityForResult();
        SelectTeacherAndSchoolmateActivity select = Robolectric.buildActivity(
                SelectTeacherAndSchoolmateActivity.class, pick.intent).setup().get();
        select.onBackPressed();
        // Backing out of the picker returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        select = Robolectric.buildActivity(SelectTeacherAndSchoolmateActivity.class, pick.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh picker, where clicking row 0 selects 李华 alongside the preselected 张老师.
        shadowOf((ListView) select.findViewById(R.id.list_select)).performItemClick(0);
        select.findViewById(R.id.title_action).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Hands the picker's result back to the composer, which rebuilds the mentions in list
        // order.
        shadowOf(ask).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("@李华 @张老师 ", to.getText().toString());

        Spanned mentions = (Spanned) to.getText();
        // In "@李华 @张老师 " the characters run @0 李1 华2 space3 @4 张5, so the span at 5 is @张老师's, and
        // clicking it removes that mention only.
        mentions.getSpans(5, 6, ClickableSpan.class)[0].onClick(to);
        assertEquals("@李华 ", to.getText().toString());
        ((EditText) ask.findViewById(R.id.discuss_edit)).setText("极限怎么求？");
        assertTrue(shadowOf((WebView) ask.findViewById(R.id.pre_webview)).getLastEvaluatedJavascript()
                .contains("极限怎么求？"));
        ask.findViewById(R.id.publish_btn).performClick();
        StandIn.until(() -> "问题请求已经成功发送！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ask.isFinishing());
    }

    @Test
    public void questionNeedsAPersonATextAndACompleteProfile() throws Exception {
        // followListTap(-1) comes from the title action, with nobody selected.
        NewQuestionActivity ask = Robolectric.buildActivity(NewQuestionActivity.class, followListTap(-1)).setup().get();
        ((EditText) ask.findViewById(R.id.discuss_edit)).setText("问题");
        ask.findViewById(R.id.publish_btn).performClick();
        assertEquals("请选择要提问的对象！", ShadowToast.getTextOfLatestToast());
        ask = Robolectric.buildActivity(NewQuestionActivity.class).setup().get(); // no list passed at all
        ((EditText) ask.findViewById(R.id.discuss_edit)).setText("问题");
        // Clears toasts so the identical earlier message cannot satisfy the next assertion.
        ShadowToast.reset();
        ask.findViewById(R.id.publish_btn).performClick();
        assertEquals("请选择要提问的对象！", ShadowToast.getTextOfLatestToast());

        ask = Robolectric.buildActivity(NewQuestionActivity.class, followListTap(0)).setup().get();
        // Someone is selected here, so the missing text is refused instead.
        ask.findViewById(R.id.publish_btn).performClick();
        assertEquals("请输入问题的内容！", ShadowToast.getTextOfLatestToast());
        StandIn.signIn(app, 3, "token-3");
        ((EditText) ask.findViewById(R.id.discuss_edit)).setText("问题");
        ask.findViewById(R.id.title_action_image).performClick();
        StandIn.until(() -> "对不起,您的信息不完整,请补充完整后再发起提问。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ask.isFinishing());
    }

    @Test
    public void mentionsThatShareABeginningEachDropTheirOwn() throws Exception {
        // The list is [李华, 李]: person appends, and the inner call runs first. Both names start
        // with 李.
        ArrayList<SortModel> people = person("李", "暂无", person("李华", "暂无", new ArrayList<>()));
        Intent intent = new Intent(app, NewQuestionActivity.class).putParcelableArrayListExtra("TSList", people);
        NewQuestionActivity ask = Robolectric.buildActivity(NewQuestionActivity.class, intent).setup().get();
        TextView to = ask.findViewById(R.id.question_to);
        assertEquals("@李华 @李 ", to.getText().toString());
        ((Spanned) to.getText()).getSpans(5, 6, ClickableSpan.class)[0].onClick(to);
        assertEquals("@李华 ", to.getText().toString());
        ((Spanned) to.getText()).getSpans(1, 2, ClickableSpan.class)[0].onClick(to);
        // Removing the last mention leaves nothing selected, so publishing is refused.
        assertEquals("", to.getText().toString());
        ask.findViewById(R.id.publish_btn).performClick();
        assertEquals("请选择要提问的对象！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReusedRowKeepsItsOwnAvatarWhenTheEarlierOneArrivesLate() throws Exception {
        // Each URL gets a nanoTime suffix, so no cached file exists for it until its download
        // arrives.
        String[] late = new String[2];
        ImageView[] avatars = new ImageView[2];
        for (int i = 0; i < 2; i++) { // the follow list's adapter, then the picker's
            late[i] = "http://static.readerapp.example/headimage/late-" + System.nanoTime() + ".png";
            // The list is [李华, 张老师]; 李华 has the placeholder URL "暂无", and 张老师's image loads late.
            ArrayList<SortModel> people = person("张老师", late[i], person("李华", "暂无", new ArrayList<>()));
            BaseAdapter adapter = i == 0 ? new FollowListAdapter(app, people) : new SortModelAdapter(app, people);
            // The same row view is reused for 张老师, which starts the late download, and then reused
            // again for 李华.
            View row = adapter.getView(1, adapter.getView(0, null, null), null); // 李华's row, scrolled to 张老师 and back
            avatars[i] = adapter.getView(0, row, null).findViewById(
                    i == 0 ? R.id.followlist_item_image : R.id.selected_list_item_image);
        }
        // Waits until both late images are cached under their Md5Util.hash names.
        StandIn.until(() -> new File(app.getCacheDir(), Md5Util.hash(late[0])).exists()
                && new File(app.getCacheDir(), Md5Util.hash(late[1])).exists());
        // Gives any delivery of the late images time to reach the main looper, which is then
        // drained.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // 李华's row keeps its default avatar: moren in the follow list, default_teacher in the
        // picker.
        assertEquals(R.drawable.moren, shadowOf(avatars[0].getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.default_teacher, shadowOf(avatars[1].getDrawable()).getCreatedFromResId());
    }

    /** The list with one more person, selected, sorted under the first letter of the name's pinyin. */
    private static ArrayList<SortModel> person(String name, String imageUrl, ArrayList<SortModel> people) {
        // The third constructor argument grows with the list: the first person added gets 2, the
        // second gets 3.
        SortModel person = new SortModel(name, 0, 2 + people.size(), "", imageUrl);
        // Only these names are used here, so 张老师 gets Z and every other name L.
        person.setSortLetters(name.equals("张老师") ? "Z" : "L");
        person.setSelected(true);
        people.add(person);
        return people;
    }

    /** A finger down and up on a view, as the framework hands a tap to it. */
    private static void tap(View view) {
        // Both events share the same down and event time at point (1,1), and the looper is idled
        // so the click runs before returning.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private QDContentActivity openThread(int disId) {
        // Status 10 matches the value the feed puts in the intent.
        Intent intent = new Intent(app, QDContentActivity.class).putExtra("dis_id", disId).putExtra("status", 10);
        return Robolectric.buildActivity(QDContentActivity.class, intent).setup().get();
    }

    /** The Intent the follow list sends for a tap on a row, or on its title action with -1. */
    private Intent followListTap(int row) throws Exception {
        FollowListActivity follows = Robolectric.buildActivity(FollowListActivity.class).setup().get();
        ListView list = follows.findViewById(R.id.country_lvcountry);
        // Row clicks need the loaded adapter and laid-out rows, so wait and idle first.
        StandIn.until(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        if (row < 0) {
            follows.findViewById(R.id.title_action_image).performClick();
        } else {
            shadowOf(list).performItemClick(row);
        }
        // The NewQuestionActivity intent that the click started, carrying TSList.
        return shadowOf(follows).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T> T bridge(WebView web, String name) throws Exception {
        // Polls until the page has registered the named bridge, then casts it to the type the
        // caller expects.
        return (T) StandIn.until(() -> shadowOf(web).getJavascriptInterface(name));
    }

    /**
     * Collects one integer field from each item into a compact JSON string, e.g. "[12,11,10]".
     */
    private static String ids(JSONArray items, String key) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            ids.put(items.getJSONObject(i).getInt(key));
        }
        return ids.toString();
    }

    /**
     * ArrayList.toString gives "[false, true]", with a space after each comma, which the
     * assertions match.
     */
    private static String selected(ArrayList<SortModel> people) {
        ArrayList<Boolean> flags = new ArrayList<>();
        for (SortModel person : people) {
            flags.add(person.isSelected());
        }
        return flags.toString();
    }
}
