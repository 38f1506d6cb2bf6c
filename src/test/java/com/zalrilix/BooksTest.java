/*
 * Exercises the book screens signed in as uid 1 with token-1. Backend data is seeded through
 * StandIn, and results are read from list rows, dialogs, toasts and started Intents. Most checks
 * wait with StandIn.until because the screens fetch off the main thread. shelf() also waits until
 * all three covers are cached in BookManager, so later checks can compare bitmaps by identity.
 * Page screens feed a WebView through the AndroidJSInterface bridge; the tests fetch the bridge
 * from the shadow WebView and call it through fromPage, as the page would. The helpers at the end
 * turn book indexes into list positions past the header rows and drive the long-press menu.
 */
package com.zalrilix;

import static com.zalrilix.StandIn.fromPage;
import static com.zalrilix.StandIn.pull;
import static com.zalrilix.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;

import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.ResourceJsInterface;
import app.book.TeacherOfBookAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.zalrilix.activity.MainActivity;
import com.zalrilix.activity.PageResActivity;
import com.zalrilix.activity.ResourceActivity;
import com.zalrilix.activity.TipsToBindActivity;
import com.zalrilix.activity.WeixueActivity;
import com.zalrilix.utils.AndroidJSInterface;
import com.zalrilix.v2.BookDetailActivity;
import com.zalrilix.v2.QDContentActivity;
import com.zalrilix.v2.TeacherInforActivity;
import com.zalrilix.v2.TeacherListActivity;
import com.zalrilix.v21.VideoPlayActivity;
import com.zalrilix.v22.BookRespkgListActivity;
import com.zalrilix.v22.NewResListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/** Bookshelf, book details, page resources, opening resources, video and teachers. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        // Tests that need another account or a bad token call signIn again before they build a
        // screen.
        StandIn.signIn(RuntimeEnvironment.getApplication(), 1, "token-1");
    }

    @Test
    public void shelfListsTheBooksWithCoversAndOpensTheirPages() throws Exception {
        WeixueActivity shelf = shelf();
        ListView list = list(shelf);
        // Row 0 is book 1, which has a last visited page.
        assertEquals("高等数学", text(row(list, 0), R.id.bookname));
        assertEquals("上次访问", text(row(list, 0), R.id.last_page_id));
        assertEquals("第1页", text(row(list, 0), R.id.page));
        assertEquals("2023版", text(row(list, 0), R.id.book_version));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.istrue).getVisibility());
        // Discussion 2 is newer than the last visit.
        assertEquals("1", text(row(list, 0), R.id.new_res_num_id));
        // The second book has no last page, so its page number is hidden.
        assertEquals("尚未阅读", text(row(list, 1), R.id.last_page_id));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.page).getVisibility());
        // The third book has no new resources, so its count is hidden.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.new_res_num_id).getVisibility());
        ImageView cover = row(list, 0).findViewById(R.id.book_img);
        // The cover must be the very bitmap BookManager cached for book 1, compared by identity.
        StandIn.until(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap() == BookManager.INSTANCE.findBitmap(1));
        // Book 1's cover is fetched again for a row, which is reused for book 2 before that answer is in.
        BookManager.INSTANCE.getBookInfos().removeIf(book -> book.getBookId() == 1);
        ListAdapter books = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Builds the row for position 0 in a new view, which is then reused for position 1 while
        // book 1's late answer is still pending.
        View reused = books.getView(0, null, list);
        while (BookManager.INSTANCE.findBitmap(1) == null) {
            Thread.sleep(20);
        }
        // Its answer is on its way to the main thread.
        Thread.sleep(200);
        books.getView(1, reused, list);
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle, book 1's late answer has been delivered, and the reused row must still
        // show book 2's bitmap.
        assertSame(BookManager.INSTANCE.findBitmap(2),
                ((BitmapDrawable) ((ImageView) reused.findViewById(R.id.book_img)).getDrawable()).getBitmap());

        click(list, 1);
        // These toasts are shown synchronously, so they are read without waiting.
        assertEquals("请扫页码。。。", ShadowToast.getTextOfLatestToast());
        click(list, 2);
        assertEquals("对不起，本书暂无资源，给您造成的不便，请您谅解。", ShadowToast.getTextOfLatestToast());
        click(list, 0);
        // The first book opens its last visited page, 1001, through an implicit Intent that
        // resolves to PageResActivity.
        Intent page = shadowOf(shelf).getNextStartedActivity();
        assertEquals(1001, page.getIntExtra("page_id", 0));
        assertEquals(PageResActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(page, 0).activityInfo.name);
    }

    @Test
    public void longPressMenuOpensDetailsTeachersPackagesAndNewResources() throws Exception {
        WeixueActivity shelf = shelf();
        Class<?>[] screens = {BookDetailActivity.class, TeacherListActivity.class,
                BookRespkgListActivity.class, NewResListActivity.class};
        for (int item = 0; item < 4; item++) {
            // Items 0 to 3 of the second book's menu map, in order, to the four screens; each
            // Intent carries book_id as the string 2.
            Intent next = menu(shelf, 1, item);
            assertEquals(screens[item].getName(), next.getComponent().getClassName());
            assertEquals("2", next.getStringExtra("book_id"));
        }
    }

    @Test
    public void emptyShelfAndFailureShowTheirPictures() throws Exception {
        // A fresh login through the API for account 101, whose token then backs a shelf with no
        // books.
        JSONObject login = StandIn.call("POST", "/v2/users/login", "{\"phone\":\"13900000101\",\"password\":\"abc12345\"}");
        StandIn.signIn(RuntimeEnvironment.getApplication(), 101, login.getJSONObject("data").getString("access_token"));
        assertEquals(R.drawable.weixue_back, shelfPicture());
        StandIn.signIn(RuntimeEnvironment.getApplication(), 1, "no-such-token");
        // A token the backend does not know makes the shelf load fail, and the failure picture
        // replaces the list.
        assertEquals(R.drawable.network_bad, shelfPicture());
    }

    @Test
    public void pullingTheShelfReloadsItAndBackTwiceExits() throws Exception {
        WeixueActivity shelf = shelf();
        // Page 3 read on another device.
        new HttpGetClient().get("https://api.pagehub.example/v2/pages?page_id=1003&offset=0&limit=10", "token-1");
        // A downward pull of 600 refreshes the shelf, after which the first row shows page 3.
        pull(shelf.findViewById(R.id.pull_refresh_list), 600);
        StandIn.until(() -> "第3页".equals(text(row(list(shelf), 0), R.id.page)));
        // The first back only warns with a toast; the second one finishes the activity.
        shelf.onBackPressed();
        assertEquals("再次点击返回键退出！", ShadowToast.getTextOfLatestToast());
        assertFalse(shelf.isFinishing());
        shelf.onBackPressed();
        assertTrue(shelf.isFinishing());
    }

    @Test
    public void bookDetailShowsTheBookItsCoverAndDirectory() throws Exception {
        // Item 0 of the first book's menu is its details screen.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, menu(shelf(), 0, 0))
                .setup().get();
        assertEquals("《高等数学》", text(detail, R.id.book_name_id));
        assertEquals("陈明", text(detail, R.id.book_author_id));
        // The description view is created later, with its page, so the test waits for it before
        // reading it.
        assertEquals("一元函数微积分与常微分方程。", text(StandIn.until(() -> detail.findViewById(R.id.book_detail_id)), 0));
        ImageView cover = detail.findViewById(R.id.book_img_id);
        StandIn.until(() -> cover.getDrawable());
        // Tapping the cover shows an enlarged copy in a dialog, and tapping that dialog dismisses
        // it.
        cover.performClick();
        Dialog big = ShadowDialog.getLatestDialog();
        assertTrue(big.isShowing());
        big.findViewById(R.id.book_dialog).performClick();
        assertFalse(big.isShowing());

        // Chapters arrive later; the second of the two chapters has page number 3 and opens page
        // 1003.
        ListView chapters = StandIn.until(() -> (ListView) detail.findViewById(R.id.directory_list_id));
        StandIn.until(() -> chapters.getChildCount() == 2);
        assertEquals("第一章 函数与极限", text(chapters.getChildAt(0), R.id.page_name_id));
        assertEquals("3", text(chapters.getChildAt(1), R.id.page_num_id));
        chapters.performItemClick(chapters.getChildAt(1), 1, 1);
        Intent page = StandIn.until(() -> shadowOf(detail).getNextStartedActivity());
        assertEquals("com.zalrilix.utils.action.pageid", page.getAction());
        assertEquals(1003, page.getIntExtra("page_id", 0));

        // The directory's view made again for the same fragment, as back from the back stack.
        Fragment directory = detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        detail.getSupportFragmentManager().beginTransaction().detach(directory).commitNow();
        detail.getSupportFragmentManager().beginTransaction().attach(directory).commitNow();
        ListView again = directory.getView().findViewById(R.id.directory_list_id);
        // The recreated list must still hold both chapters without a new load; the click passes a
        // null view, and item 0 opens page 1001.
        assertEquals(2, again.getAdapter().getCount());
        again.performItemClick(null, 0, 0);
        assertEquals(1001, StandIn.until(() -> shadowOf(detail).getNextStartedActivity()).getIntExtra("page_id", 0));
    }

    @Test
    public void directoryCodes() throws Exception {
        WeixueActivity shelf = shelf();
        // The second book's directory request comes back without a directory, which is shown as a
        // toast.
        Robolectric.buildActivity(BookDetailActivity.class, menu(shelf, 1, 0)).setup();
        StandIn.until(() -> "对不起,该书暂未上传目录!".equals(ShadowToast.getTextOfLatestToast()));
        // The third book has a single chapter, and that chapter has no resources.
        BookDetailActivity book3 = Robolectric.buildActivity(BookDetailActivity.class, menu(shelf, 2, 0))
                .setup().get();
        ListView chapters = StandIn.until(() -> (ListView) book3.findViewById(R.id.directory_list_id));
        StandIn.until(() -> chapters.getChildCount() == 1);
        chapters.performItemClick(chapters.getChildAt(0), 0, 0);
        StandIn.until(() -> "对不起,该书目前暂无资源,敬请期待!".equals(ShadowToast.getTextOfLatestToast()));
        // Signed in elsewhere since.
        StandIn.call("POST", "/v2/users/login", "{\"phone\":\"13800000001\",\"password\":\"abc12345\"}");
        Robolectric.buildActivity(BookDetailActivity.class, menu(shelf, 0, 0)).setup();
        StandIn.until(() -> "对不起,您的账号已在别处登录!".equals(ShadowToast.getTextOfLatestToast()));
        Intent unknown = new Intent().putExtra("book_id", "99");
        // With book_id 99 the screen finishes during setup, and its toast is already there to
        // read.
        assertTrue(Robolectric.buildActivity(BookDetailActivity.class, unknown).setup().get().isFinishing());
        assertEquals("获取图书信息失败，请重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageShowsItsResourcesAndTurnsPages() throws Exception {
        // Pages open either by the pageid action with an int page_id or by the pcode action with a
        // string page_code.
        PageResActivity page = page(new Intent("com.zalrilix.utils.action.pageid").putExtra("page_id", 1001));
        WebView web = webView(page);
        AndroidJSInterface bridge = bridge(page);
        assertEquals("file:///android_asset/resource_list.html", shadowOf(web).getLastLoadedUrl());
        // The bridge returns the item list as a JSON string for the page script.
        JSONArray items = new JSONArray(bridge.getJsonArray());
        // Items on top first, then the other resources and discussions.
        assertEquals(5, items.length());
        assertEquals("函数的概念", items.getJSONObject(0).getString("title"));
        assertEquals(1, items.getJSONObject(1).getInt("dis_id"));
        assertEquals("高等数学", text(page, R.id.imageTextTile));
        assertEquals("1", text(page, R.id.title_page));
        // On the first page, previous shows 无 and next shows 2.
        assertEquals("无", text(page, R.id.previous_page_id));
        assertEquals("2", text(page, R.id.next_page_id));
        // showView is called from the page's side; only after that does the wait dialog close and
        // the WebView become visible.
        fromPage(bridge::showView);
        StandIn.until(() -> !page.refreshDialog.isShowing() && web.getVisibility() == View.VISIBLE);

        page.findViewById(R.id.previous_page_id).performClick();
        assertEquals("已经是第一页了！", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.next_page_id).performClick();
        // Turning the page loads again and registers a new bridge, so a different instance marks
        // the load as done.
        StandIn.until(() -> bridge(page) != bridge);
        assertEquals("2", text(page, R.id.title_page));
        assertEquals("习题精讲", new JSONArray(bridge(page).getJsonArray()).getJSONObject(0).getString("title"));
    }

    @Test
    public void pullingThePageAppendsNewDiscussionsAndReloads() throws Exception {
        PageResActivity page = page(new Intent("com.zalrilix.utils.action.pageid").putExtra("page_id", 1001));
        AndroidJSInterface bridge = bridge(page);
        // Another user adds a discussion to page 1001 through the test endpoint.
        StandIn.call("POST", "/test/discussions", "{\"uid\":2,\"page_id\":1001,\"content\":\"洛必达法则\"}");
        // An upward pull of -600 loads more: the new discussion becomes the sixth item and is
        // pushed into the page with appendRes.
        pull(page.findViewById(R.id.page_res_pulltowebview), -600);
        StandIn.until(() -> bridge.getArrayLength() == 6);
        assertEquals("洛必达法则", new JSONArray(bridge.getJsonArray()).getJSONObject(5).getString("content"));
        assertTrue(shadowOf(webView(page)).getLastEvaluatedJavascript().startsWith("appendRes([{"));
        pull(page.findViewById(R.id.page_res_pulltowebview), -600);
        StandIn.until(() -> "没有更多资源了".equals(ShadowToast.getTextOfLatestToast()));
        // A downward pull reloads the whole page, and its new bridge holds all six items.
        pull(page.findViewById(R.id.page_res_pulltowebview), 600);
        StandIn.until(() -> bridge(page) != bridge);
        assertEquals(6, bridge(page).getArrayLength());
    }

    @Test
    public void pageCodesLastPageAndNewDiscussion() throws Exception {
        // The scanner opens pages by their printed code; page 3 has nothing on it.
        PageResActivity page = page(new Intent("com.zalrilix.utils.action.pcode").putExtra("page_code", "P1003"));
        // The page still shows its number, 3, even though it has no resources.
        StandIn.until(() -> "此页没有资源！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3", text(page, R.id.title_page));
        page.findViewById(R.id.next_page_id).performClick();
        assertEquals("已经是最后一页了！", ShadowToast.getTextOfLatestToast());
        // The title action opens a new discussion for this page, 1003, in book 1.
        page.findViewById(R.id.title_action_image).performClick();
        Intent discuss = shadowOf(page).getNextStartedActivity();
        assertEquals("com.zalrilix.utils.action.newdiscuss.pageid", discuss.getAction());
        assertEquals(1003, discuss.getIntExtra("page_id", 0));
        assertEquals(1, discuss.getIntExtra("book_id", 0));

        PageResActivity unknown = page(new Intent("com.zalrilix.utils.action.pcode").putExtra("page_code", "X9"));
        // Waits for a dialog that has a positive button, which skips the wait dialog shown first;
        // confirming it finishes the screen.
        Dialog notAPage = StandIn.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) == null
                ? null : ShadowDialog.getLatestDialog());
        notAPage.findViewById(R.id.positiveButton).performClick();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void failedPageLoadsEndTheWaitAndButtonsWaitForAPage() throws Exception {
        // Nothing to load without a page id: the page buttons have no page to turn from.
        page(new Intent()).findViewById(R.id.next_page_id).performClick();

        PageResActivity page = page(new Intent("com.zalrilix.utils.action.pageid").putExtra("page_id", 1001));
        bridge(page);
        // After this call, /v2/pages requests fail, so the load-more pull gets the failure toast
        // and stops refreshing.
        StandIn.call("POST", "/test/down", "{\"path\":\"/v2/pages\"}");
        PullToRefreshBase<?> pullView = page.findViewById(R.id.page_res_pulltowebview);
        pull(pullView, -600);
        StandIn.until(() -> "操作失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pullView.isRefreshing());

        // Cleared so the wait below sees only the toast from page 1002's failed first load.
        ShadowToast.reset();
        PageResActivity failed = page(new Intent("com.zalrilix.utils.action.pageid").putExtra("page_id", 1002));
        StandIn.until(() -> "操作失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        // A failed first load closes the wait dialog but keeps the screen open.
        assertFalse(failed.refreshDialog.isShowing());
        assertFalse(failed.isFinishing());
    }

    @Test
    public void tappedItemsOpenTheirScreens() throws Exception {
        PageResActivity page = page(new Intent("com.zalrilix.utils.action.pageid").putExtra("page_id", 1001));
        AndroidJSInterface bridge = bridge(page);
        // Item 0 is an HTML resource: ResourceActivity loads detail.html and serves the resource
        // JSON through resource_js_interface.
        Intent html = tap(page, bridge, 0);
        ResourceActivity resource = Robolectric.buildActivity(ResourceActivity.class, html).setup().get();
        WebView web = resource.findViewById(R.id.web_id);
        assertEquals("file:///android_asset/detail.html", shadowOf(web).getLastLoadedUrl());
        ResourceJsInterface detail = (ResourceJsInterface) shadowOf(web).getJavascriptInterface("resource_js_interface");
        assertEquals("函数是两个数集之间的一种对应关系。", new JSONObject(detail.getJson()).getString("content"));

        // Items 1 to 3 open the Q&A screen, the video player with the video URL, and a web page
        // loaded directly in ResourceActivity.
        assertEquals(QDContentActivity.class.getName(), tap(page, bridge, 1).getComponent().getClassName());
        Intent video = tap(page, bridge, 2);
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://download.assets.example/video/limit.mp4", video.getStringExtra("video_url"));
        ResourceActivity site = Robolectric.buildActivity(ResourceActivity.class, tap(page, bridge, 3)).setup().get();
        assertEquals("http://download.assets.example/pages/limit.html",
                shadowOf((WebView) site.findViewById(R.id.web_id)).getLastLoadedUrl());
    }

    @Test
    public void resourcesNeedABoundCopyOrAPaidPackage() throws Exception {
        // Book 2 is on the shelf but not bound as a genuine copy.
        PageResActivity page2001 = page(new Intent("com.zalrilix.utils.action.pcode").putExtra("page_code", "P2001"));
        // A resource on book 2's page leads to TipsToBindActivity; its bind button opens
        // MainActivity with tab_page 2.
        Intent tips = tap(page2001, bridge(page2001), 0);
        TipsToBindActivity bind = Robolectric.buildActivity(TipsToBindActivity.class, tips).setup().get();
        bind.findViewById(R.id.bind_btn_id).performClick();
        Intent scanner = shadowOf(bind).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals(2, scanner.getIntExtra("tab_page", 0));

        // Resource 4 belongs to the paid exercise package.
        PageResActivity page1002 = page(new Intent("com.zalrilix.utils.action.pageid").putExtra("page_id", 1002));
        AndroidJSInterface bridge = bridge(page1002);
        // Tapping item 0 of page 1002 asks to buy the package instead of opening the resource.
        fromPage(() -> bridge.goToRecActivity("0"));
        // Waits for any dialog other than the page's wait dialog; its positive button opens the
        // package with the action com.zalrilix.respkg.nobought and pid 2.
        Dialog buy = StandIn.until(() -> ShadowDialog.getLatestDialog() != page1002.refreshDialog
                ? ShadowDialog.getLatestDialog() : null);
        assertEquals("查看详情", text(buy.findViewById(R.id.positiveButton), 0));
        buy.findViewById(R.id.positiveButton).performClick();
        Intent pkg = shadowOf(page1002).getNextStartedActivity();
        assertEquals("com.zalrilix.respkg.nobought", pkg.getAction());
        assertEquals(2, pkg.getIntExtra("pid", 0));
    }

    @Test
    public void videoPlaysShowsReplayAtTheEndAndReportsErrors() {
        Intent intent = new Intent().putExtra("title", "极限讲解视频")
                .putExtra("video_url", "http://download.assets.example/video/limit.mp4");
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video_id);
        View spinner = player.findViewById(R.id.progress_view_id);
        View replay = player.findViewById(R.id.replay_id);
        assertEquals("http://download.assets.example/video/limit.mp4", shadowOf(video).getVideoURIString());
        // The spinner stays visible until playback completes or fails.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Completion is triggered through the listener that the activity registered on the
        // VideoView, with null passed as the MediaPlayer.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, replay.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        ((android.view.ViewGroup) replay).getChildAt(0).performClick();
        assertEquals(View.GONE, replay.getVisibility());
        // An error with what 1 and extra 0 leads to the failure toast.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals("对不起，播放失败，请重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teachersOfABookTheirProfilesAndFollowing() throws Exception {
        // Item 1 of the second book's menu opens its teacher list, which holds one teacher, uid
        // 102.
        TeacherListActivity teachers = Robolectric.buildActivity(TeacherListActivity.class, menu(shelf(), 1, 1))
                .setup().get();
        ListView list = teachers.findViewById(R.id.teache_list_teacherlist);
        StandIn.until(() -> list.getChildCount() == 1);
        assertEquals("刘老师", text(list.getChildAt(0), R.id.teacher_of_book_item_teachername));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(teachers).getNextStartedActivity();
        assertEquals(102, profile.getIntExtra("uid", 0));
        // A row showing 张老师's photo, reused for 刘老师 (who has none), drops it at once.
        TeacherOfBookAdapter two = new TeacherOfBookAdapter(teachers, Arrays.asList(
                Map.<String, Object>of("name", "张老师", "school", "北方大学",
                        "image_url", "http://static.readerapp.example/headimage/101.png"),
                Map.<String, Object>of("name", "刘老师", "school", "北方大学", "image_url", "")));
        // The first row's photo is waited for as a loaded bitmap, and then the row is rebound to
        // the second entry, whose image_url is empty; the photo must be null at once.
        View row = two.getView(0, null, list);
        ImageView photo = row.findViewById(R.id.teacher_of_book_item_teacherimage);
        StandIn.until(() -> photo.getDrawable() instanceof BitmapDrawable);
        two.getView(1, row, list);
        assertNull(photo.getDrawable());

        TeacherInforActivity liu = Robolectric.buildActivity(TeacherInforActivity.class, profile).setup().get();
        ListView rows = liu.findViewById(R.id.teacher_infor_list);
        StandIn.until(() -> rows.getAdapter() != null);
        assertEquals("刘老师", text(liu, R.id.realname_id));
        // The profile list has four rows: row 1 holds the college and row 3 the course.
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("外国语学院", text(rows.getAdapter().getView(1, null, rows), R.id.teacherinfo_list_item_content));
        assertEquals("大学英语", text(rows.getAdapter().getView(3, null, rows), R.id.teacherinfo_list_item_content));
        // No picture of hers: the default one.
        ImageView avatar = liu.findViewById(R.id.t_head_icon);
        StandIn.until(() -> avatar.getDrawable() != null
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.default_teacher);
        // Following succeeds, after which the focus button is no longer clickable.
        liu.findViewById(R.id.focus_id).performClick();
        StandIn.until(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(liu.findViewById(R.id.focus_id).isClickable());

        TeacherInforActivity zhang = Robolectric.buildActivity(TeacherInforActivity.class,
                new Intent().putExtra("uid", 101)).setup().get();
        // For uid 101 the focus button is not clickable either, once the name has loaded.
        StandIn.until(() -> "张老师".equals(text(zhang, R.id.realname_id)));
        assertFalse(zhang.findViewById(R.id.focus_id).isClickable());
    }

    @Test
    public void unknownOrMissingTeacherClosesTheProfile() throws Exception {
        TeacherInforActivity student = Robolectric.buildActivity(TeacherInforActivity.class,
                new Intent().putExtra("uid", 2)).setup().get();
        // uid 2 is not shown as a teacher: the failure toast appears and the screen finishes.
        StandIn.until(() -> student.isFinishing());
        assertEquals("操作失败，请重试！", ShadowToast.getTextOfLatestToast());
        // Without a uid extra the screen finishes during creation.
        TeacherInforActivity none = Robolectric.buildActivity(TeacherInforActivity.class).setup().get();
        assertTrue(none.isFinishing());
        // Nothing asked for, so no waiting.
        assertNull(none.refreshDialog);
    }

    // ---------------------------------------------------------------------------------------

    private static WeixueActivity shelf() throws Exception {
        WeixueActivity shelf = Robolectric.buildActivity(WeixueActivity.class).setup().get();
        // Needs more children than the headers plus one; with one header that means three
        // children, so at least two book rows are laid out.
        StandIn.until(() -> list(shelf).getChildCount() > list(shelf).getHeaderViewsCount() + 1);
        // Every cover has come with its book's details.
        StandIn.until(() -> BookManager.INSTANCE.findBitmap(1) != null && BookManager.INSTANCE.findBitmap(2) != null
                && BookManager.INSTANCE.findBitmap(3) != null);
        return shelf;
    }

    private static int shelfPicture() throws Exception {
        // Builds a fresh shelf and returns the picture's resource id, which tells the empty-shelf
        // picture apart from the network-failure one.
        WeixueActivity shelf = Robolectric.buildActivity(WeixueActivity.class).setup().get();
        ImageView picture = shelf.findViewById(R.id.weixue_back);
        StandIn.until(() -> picture.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shelf.findViewById(R.id.pull_refresh_list).getVisibility());
        return shadowOf(picture.getDrawable()).getCreatedFromResId();
    }

    private static ListView list(WeixueActivity shelf) {
        return ((PullToRefreshListView) shelf.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    private static View row(ListView list, int book) {
        // Maps a book index to a child index; with one header and the first visible position at 0,
        // book 0 is child 1. Only laid-out rows are children.
        return list.getChildAt(book + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static void click(ListView list, int book) {
        // The position counts the header rows, and the id comes from the adapter, as a real tap
        // would pass it.
        int position = book + list.getHeaderViewsCount();
        list.performItemClick(row(list, book), position, list.getItemIdAtPosition(position));
    }

    /** Long-presses a book and picks an item of its menu; the Intent of the screen it opens. */
    private static Intent menu(WeixueActivity shelf, int book, int item) {
        ListView list = list(shelf);
        int position = book + list.getHeaderViewsCount();
        // Calls the long-click listener directly with the position as both position and id, then
        // clicks the chosen item of the AlertDialog it showed.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, book), position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(shelf).getNextStartedActivity();
    }

    private static PageResActivity page(Intent intent) throws Exception {
        return Robolectric.buildActivity(PageResActivity.class, intent).setup().get();
    }

    private static WebView webView(PageResActivity page) {
        return ((PullToRefreshWebView) page.findViewById(R.id.page_res_pulltowebview)).getRefreshableView();
    }

    private static AndroidJSInterface bridge(PageResActivity page) throws Exception {
        // Waits until android_js_interface is registered and returns that instance, so callers can
        // spot a reload by comparing instances.
        return StandIn.until(() -> (AndroidJSInterface) shadowOf(webView(page))
                .getJavascriptInterface("android_js_interface"));
    }

    /** The page's tap on an item, from the bridge's thread; the Intent of the screen it opens. */
    private static Intent tap(Activity page, AndroidJSInterface bridge, int index) throws Exception {
        // goToRecActivity takes the item index as a string.
        fromPage(() -> bridge.goToRecActivity("" + index));
        return StandIn.until(() -> shadowOf(page).getNextStartedActivity());
    }
}
