/*
 * Drives the resource-package screens under Robolectric against the backend that StandIn talks to.
 * It covers a book's package list, the package detail and its contents page, buying and paying by
 * Alipay or WeChat, the success screen, the user's orders and a book's new resources. Every test
 * starts from StandIn.reset with user 1 signed in. Tests change server state (paying, settling,
 * cancelling) through its /test/ paths. Each screen is built from the intent the previous one
 * started, and asynchronous answers are awaited with StandIn.until. payAndSettle times its settle
 * call by counting request paths in the backend log that log() reads.
 */
package com.zalrilix;

import static com.zalrilix.StandIn.fromPage;
import static com.zalrilix.StandIn.text;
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
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalrilix.utils.AndroidJSInterface;
import com.zalrilix.v2.QDContentActivity;
import com.zalrilix.v22.BookRespkgListActivity;
import com.zalrilix.v22.MyBoughtActivity;
import com.zalrilix.v22.NewResListActivity;
import com.zalrilix.v22.PayForRespkgActivity;
import com.zalrilix.v22.PaySuccessActivity;
import com.zalrilix.v22.RespkgContentActivity;
import com.zalrilix.v22.RespkgInforActivity;
import com.zalrilix.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Pattern;

/** Resource packages, buying and paying through the stand-ins, my purchases and a book's news. */
@RunWith(RobolectricTestRunner.class)
public class PackagesTest {

    /** The seeded unpaid order of user 1 for package 2 (¥9.90). */
    private static final String UNPAID = "ZX1765000400002";

    /**
     * Application context used to build intents, resolve the detail action through the package
     * manager and sign users in.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reset comes before sign-in so each test sees the same seeded orders; several tests rely
        // on UNPAID being unpaid when they begin.
        StandIn.reset();
        // All tests act as user 1, the owner of UNPAID and of the order for package 5; the orders
        // test later switches to user 3.
        StandIn.signIn(app, 1, "token-1");
    }

    /** Alipay's stand-in answers unpaid again, for the tests that follow. */
    @After
    public void tearDown() {
        // Two tests switch the Alipay status to 9000, so it is set back to 6001 after every test
        // to keep that status from carrying into later ones.
        PayTask.setResultStatus("6001");
    }

    @Test
    public void bookPackagesListRowsAndOpenDetailByAccess() throws Exception {
        // Book 1 lists three packages; the one at position 2, package 2 at ¥9.90, has not been
        // bought by user 1, so its access icon is access_no.
        BookRespkgListActivity list = start(BookRespkgListActivity.class, new Intent(app, BookRespkgListActivity.class)
                .putExtra("book_id", "1").putExtra("book_name", "高等数学"));
        // Adapter positions count the header view that count() subtracts, so with one header,
        // positions 1 to 3 are the three data rows read below.
        ListView rows = listOf(list, R.id.book_respkg_listview_id, 3);
        View paid = rows.getAdapter().getView(2, null, rows);
        assertEquals("高等数学习题包", text(paid, R.id.book_respkg_id));
        assertEquals("¥9.90", text(paid, R.id.book_respkg_price_id));
        // getCreatedFromResId tells which drawable resource the image view was given.
        assertEquals(R.drawable.access_no, shadowOf(((ImageView) paid.findViewById(R.id.book_respkg_access_id))
                .getDrawable()).getCreatedFromResId());
        // A package the user does not own opens by the implicit nobought action with its pid, not
        // by class; resolving that intent proves the manifest routes the action to
        // RespkgInforActivity.
        rows.performItemClick(paid, 2, 2);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("com.zalrilix.respkg.nobought", detail.getAction());
        assertEquals(2, detail.getIntExtra("pid", 0));
        assertEquals(RespkgInforActivity.class.getName(),
                app.getPackageManager().resolveActivity(detail, 0).activityInfo.name);
        // Position 1 is a package user 1 already owns, so its click uses the bought action
        // instead.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertEquals("com.zalrilix.respkg.bought", shadowOf(list).getNextStartedActivity().getAction());

        // A book without packages: 14701.
        start(BookRespkgListActivity.class, new Intent(app, BookRespkgListActivity.class)
                .putExtra("book_id", "3").putExtra("book_name", "线性代数"));
        // Book 3 has no packages, so the screen shows a toast instead of rows; the list request
        // answers asynchronously, hence the wait.
        StandIn.until(() -> "本书暂无资源包，敬请期待。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void packageDetailShowsThePackageAndOpensItsContents() throws Exception {
        // detailIntent builds the same kind of implicit intent the list's clicks send, so the
        // detail starts as it does in the app.
        RespkgInforActivity detail = start(RespkgInforActivity.class, detailIntent("com.zalrilix.respkg.nobought", 2));
        // The price is only filled in once the detail request returns, so the other fields are
        // read after this wait.
        StandIn.until(() -> text(detail, R.id.pkg_detail_sum_id).equals("¥9.90"));
        assertEquals("高等数学习题包", text(detail, R.id.pkg_detail_name_id));
        assertEquals("高等数学", text(detail, R.id.pkg_detail_book_name_id));
        assertEquals("张老师", text(detail, R.id.pkg_detial_creator_id));
        assertEquals("1", text(detail, R.id.pkg_detail_amount_id));
        assertEquals("全书习题的详细解答。", text(detail, R.id.respkg_detail_id));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.pkg_detail_sum_layout_id).getVisibility());

        ((View) byText(detail, "查看资源列表").getParent()).performClick();
        // The tap above goes to the parent of the 查看资源列表 text view; the started intent names
        // RespkgContentActivity explicitly and is used to build that screen.
        Intent contents = shadowOf(detail).getNextStartedActivity();
        assertEquals(RespkgContentActivity.class.getName(), contents.getComponent().getClassName());
        RespkgContentActivity content = start(RespkgContentActivity.class, contents);
        WebView page = content.findViewById(R.id.respkg_content_webview_id);
        // Waits until the page's bridge is registered under respkg_js_interface, then reads
        // through it the resource list it gives the page.
        AndroidJSInterface bridge = StandIn.until(
                () -> (AndroidJSInterface) shadowOf(page).getJavascriptInterface("respkg_js_interface"));
        assertEquals("file:///android_asset/respkg_list.html", shadowOf(page).getLastLoadedUrl());
        // getJsonArray hands the resources over as JSON text; package 2 holds exactly one.
        JSONArray resources = new JSONArray(bridge.getJsonArray());
        assertEquals(1, resources.length());
        assertEquals("习题精讲", resources.getJSONObject(0).getString("title"));
        // The page is hidden first so the wait below can only pass if showView, invoked through
        // fromPage, makes it visible again.
        page.setVisibility(View.INVISIBLE);
        fromPage(bridge::showView);
        StandIn.until(() -> page.getVisibility() == View.VISIBLE);
    }

    @Test
    public void unknownPackageShowsNotFoundOnDetailAndContents() throws Exception {
        // Package 99 does not exist; the not-found dialog's positive button finishes the detail
        // screen.
        RespkgInforActivity detail = start(RespkgInforActivity.class, detailIntent("com.zalrilix.respkg.bought", 99));
        Dialog notFound = StandIn.until(ShadowDialog::getLatestDialog);
        assertEquals("对不起，未找到对应的资源包！", text(notFound, R.id.custom_dialog_message));
        notFound.findViewById(R.id.positiveButton).performClick();
        assertTrue(detail.isFinishing());

        RespkgContentActivity content = start(RespkgContentActivity.class,
                new Intent(app, RespkgContentActivity.class).putExtra("pid", 99));
        // Compared by identity with the detail's dialog so the wait only ends once the contents
        // screen has shown a dialog of its own.
        StandIn.until(() -> ShadowDialog.getLatestDialog() != notFound);
        assertEquals("对不起，未找到对应的资源包！", text(ShadowDialog.getLatestDialog(), R.id.custom_dialog_message));
        // Unlike the detail, the contents screen stays open behind its not-found dialog.
        assertFalse(content.isFinishing());

        // Started by its class, with a pid but no action.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Started by class with pid 2, a package that exists, the detail still reports not found,
        // so pid alone, without one of the two actions, does not let it find the package.
        start(RespkgInforActivity.class, new Intent(app, RespkgInforActivity.class).putExtra("pid", 2));
        // No wait is needed here: the new dialog already exists when setup returns.
        assertTrue(ShadowDialog.getLatestDialog() != shown);
        assertEquals("对不起，未找到对应的资源包！", text(ShadowDialog.getLatestDialog(), R.id.custom_dialog_message));
    }

    @Test
    public void buyFromDetailThenPayWithAlipayUnpaidUntilTheOrderIsPaid() throws Exception {
        RespkgInforActivity detail = start(RespkgInforActivity.class, detailIntent("com.zalrilix.respkg.nobought", 2));
        StandIn.until(() -> text(detail, R.id.pkg_detail_sum_id).equals("¥9.90"));
        // The pay screen starts only after the server answers the buy request, hence the wait; the
        // detail finishes at the same time.
        detail.findViewById(R.id.buy_respkg_id).performClick();
        Intent payIntent = StandIn.until(() -> shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.isFinishing());
        // The order number comes from the server and is reused by payAndSettle; fen is the price
        // in hundredths of a yuan, 990 for ¥9.90.
        String outTradeNo = payIntent.getStringExtra("out_trade_no");
        assertEquals(PayForRespkgActivity.class.getName(), payIntent.getComponent().getClassName());
        assertEquals("高等数学习题包", payIntent.getStringExtra("pkg_name"));
        assertEquals(990, payIntent.getIntExtra("fen", 0));

        PayForRespkgActivity pay = start(PayForRespkgActivity.class, payIntent);
        assertEquals("确认支付¥9.90", text(pay, R.id.certain_to_pay_btn_id));
        // Alipay's stand-in answers that the user left without paying.
        pay.findViewById(R.id.certain_to_pay_btn_id).performClick();
        // With status 6001 the screen toasts 用户取消 and starts nothing, so it stays open for another
        // try.
        StandIn.until(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pay).getNextStartedActivity());

        // Paid this time: the payment service (the test) settles the order while the SDK is up.
        PayTask.setResultStatus("9000");
        // payAndSettle marks the order paid on the server while the SDK answer is still queued, so
        // the order the app checks next is already paid.
        payAndSettle(pay, outTradeNo, "paid?");
        Intent success = StandIn.until(() -> shadowOf(pay).getNextStartedActivity());
        assertEquals(PaySuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals(2, success.getIntExtra("pid", 0));
        // On success the pay screen starts PaySuccessActivity with the package's pid and finishes
        // itself.
        assertTrue(pay.isFinishing());

        PaySuccessActivity done = start(PaySuccessActivity.class, success);
        // The success screen loads the package by pid, so its price is awaited before the name is
        // read.
        StandIn.until(() -> text(done, R.id.pay_success_sum_id).equals("¥9.90"));
        assertEquals("高等数学习题包", text(done, R.id.pay_success_name_id));
        done.findViewById(R.id.pay_success_btn_id).performClick();
        assertEquals(MyBoughtActivity.class.getName(),
                shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        // The title action reopens the package by the bought action, now that it is owned.
        done.findViewById(R.id.title_action_image).performClick();
        Intent bought = shadowOf(done).getNextStartedActivity();
        assertEquals("com.zalrilix.respkg.bought", bought.getAction());
        assertEquals(2, bought.getIntExtra("pid", 0));

        // Now the package is the user's.
        BookRespkgListActivity list = start(BookRespkgListActivity.class, new Intent(app, BookRespkgListActivity.class)
                .putExtra("book_id", "1").putExtra("book_name", "高等数学"));
        // The row that showed access_no at the start now opens with the bought action, because
        // package 2 was paid above.
        ListView rows = listOf(list, R.id.book_respkg_listview_id, 3);
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        assertEquals("com.zalrilix.respkg.bought", shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void payBranchesUnpaidAnswerFailureAndWeChatMissing() throws Exception {
        // The SDK says done, but the order is still unpaid: the screen stays for another try.
        PayTask.setResultStatus("9000");
        // Status 9000 alone is not enough: the app checks UNPAID, which is still unpaid, and
        // neither moves on nor finishes.
        PayForRespkgActivity pay = start(PayForRespkgActivity.class, payIntent(UNPAID));
        pay.findViewById(R.id.certain_to_pay_btn_id).performClick();
        // The order query has no visible effect when the order is unpaid, so its path in the
        // backend log is the signal that the check happened.
        StandIn.until(() -> log().contains("/v2/order/query?out_trade_no=" + UNPAID));
        // Advancing the main looper a second lets any delayed handling of the query's answer run
        // before asserting nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertFalse(pay.isFinishing());

        // The payment service reports a failure: 13802.
        payAndSettle(pay, UNPAID, "failed?message=%E4%BD%99%E9%A2%9D%E4%B8%8D%E8%B6%B3&");
        // The wait also requires custom_dialog_message, so it only ends on a dialog built with
        // that layout; the reason sent with the settle request appears on the line after 对不起，支付失败.
        StandIn.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message) != null);
        assertEquals("对不起，支付失败\n余额不足", text(ShadowDialog.getLatestDialog(), R.id.custom_dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Confirming the failure dialog finishes the pay screen.
        assertTrue(pay.isFinishing());

        // WeChat is not installed here.
        StandIn.call("POST", "/test/reset", null);
        // A fresh pay screen for the same order after /test/reset; choosing WeChat and paying ends
        // in the not-installed toast.
        PayForRespkgActivity wechat = start(PayForRespkgActivity.class, payIntent(UNPAID));
        wechat.findViewById(R.id.weixin_pay_id).performClick();
        wechat.findViewById(R.id.certain_to_pay_btn_id).performClick();
        StandIn.until(() -> "请先安装微信客户端！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void weChatResultFromItsEntryActivityCancelsOrQueriesTheOrder() throws Exception {
        // The pay screen must be open first, because the result WXPayEntryActivity receives is
        // handled there; errcode -2 ends in the 用户取消 toast and nothing started.
        PayForRespkgActivity pay = start(PayForRespkgActivity.class, payIntent(UNPAID));
        WXPayEntryActivity cancelled = start(WXPayEntryActivity.class,
                new Intent(app, WXPayEntryActivity.class).putExtra("wx_resp_errcode", -2));
        // The entry activity finishes itself once it has passed the result on.
        assertTrue(cancelled.isFinishing());
        StandIn.until(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pay).getNextStartedActivity());

        // UNPAID is settled first, so errcode 0 leads the pay screen to PaySuccessActivity for
        // package 2.
        StandIn.call("POST", "/test/orders/paid?out_trade_no=" + UNPAID, null);
        start(WXPayEntryActivity.class, new Intent(app, WXPayEntryActivity.class).putExtra("wx_resp_errcode", 0));
        Intent success = StandIn.until(() -> shadowOf(pay).getNextStartedActivity());
        assertEquals(PaySuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals(2, success.getIntExtra("pid", 0));
    }

    @Test
    public void buyNowFromTheTipBuyDialogOpensPayment() throws Exception {
        // A bare Activity hosts the bridge, which gets a one-item resource list, a WebView and a
        // Dialog; goToRecActivity("0") opens item 0.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Resource 4 is in the paid package 2, which user 1 has not bought: the stand-in answers 12502.
        AndroidJSInterface bridge = new AndroidJSInterface(host, new JSONArray("[{\"type\":1,\"res_id\":4}]"),
                new WebView(host), new Dialog(host));
        fromPage(() -> bridge.goToRecActivity("0"));
        // The tip dialog is recognised by having a negativeButton, the choice that leads to
        // buying.
        StandIn.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton) != null);

        Dialog tip = ShadowDialog.getLatestDialog();
        // The negative button dismisses the tip and, after an asynchronous reply, starts payment
        // for package 2 at 990 fen.
        tip.findViewById(R.id.negativeButton).performClick();
        assertFalse(tip.isShowing());
        Intent pay = StandIn.until(() -> shadowOf(host).getNextStartedActivity());
        assertEquals(PayForRespkgActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(2, pay.getIntExtra("pid", 0));
        assertEquals(990, pay.getIntExtra("fen", 0));
        // The order number is made by the server, so only its ZX prefix is checked.
        assertTrue(pay.getStringExtra("out_trade_no").startsWith("ZX"));
    }

    @Test
    public void myPurchasesPayCancelAndOpenPackages() throws Exception {
        // The payment service has settled user 1's order for package 5.
        StandIn.call("POST", "/test/orders/paid?out_trade_no=ZX1765000300001", null);
        // After the settle above, user 1 has two orders: UNPAID for package 2 at position 1 and
        // the paid order for package 5 at position 2, behind one header.
        MyBoughtActivity bought = start(MyBoughtActivity.class, new Intent(app, MyBoughtActivity.class));
        ListView rows = listOf(bought, R.id.pay_list_id, 2);
        View unpaid = rows.getAdapter().getView(1, null, rows);
        View paid = rows.getAdapter().getView(2, null, rows);
        assertEquals("待支付", text(unpaid, R.id.pay_list_pkg_status_id));
        assertEquals("¥9.90", text(unpaid, R.id.pay_list_sum_id));
        assertEquals("已支付", text(paid, R.id.pay_list_pkg_status_id));
        assertEquals("大学英语听力包", text(paid, R.id.pay_list_pkg_name_id));
        // A paid order hides its options row, so it offers neither paying nor cancelling.
        assertEquals(View.GONE, paid.findViewById(R.id.pay_list_option_id).getVisibility());

        rows.performItemClick(paid, 2, 2);
        Intent open = shadowOf(bought).getNextStartedActivity();
        assertEquals("com.zalrilix.respkg.bought", open.getAction());
        assertEquals(5, open.getIntExtra("pid", 0));
        // An unpaid order opens its package as not bought.
        rows.performItemClick(unpaid, 1, 1);
        assertEquals("com.zalrilix.respkg.nobought", shadowOf(bought).getNextStartedActivity().getAction());

        // 立即支付 starts the pay screen with the order's number and package name, the extras
        // payIntent reproduces.
        unpaid.findViewById(R.id.pay_now_btn_id).performClick();
        Intent pay = StandIn.until(() -> shadowOf(bought).getNextStartedActivity());
        assertEquals(PayForRespkgActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(UNPAID, pay.getStringExtra("out_trade_no"));
        assertEquals("高等数学习题包", pay.getStringExtra("pkg_name"));

        // Cancelling removes the row once the server agrees, leaving one data row.
        unpaid.findViewById(R.id.cancel_order_btn_id).performClick();
        StandIn.until(() -> count(rows) == 1);

        // An order paid meanwhile can no longer be cancelled.
        StandIn.call("POST", "/test/reset", null);
        // After the reset both orders are listed again; UNPAID is then paid on the server without
        // the list knowing, so its cancel is refused and both rows stay.
        MyBoughtActivity again = start(MyBoughtActivity.class, new Intent(app, MyBoughtActivity.class));
        ListView rowsAgain = listOf(again, R.id.pay_list_id, 2);
        StandIn.call("POST", "/test/orders/paid?out_trade_no=" + UNPAID, null);
        rowsAgain.getAdapter().getView(1, null, rowsAgain).findViewById(R.id.cancel_order_btn_id).performClick();
        StandIn.until(() -> "订单取消失败，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, count(rowsAgain));

        // A user without orders.
        StandIn.signIn(app, 3, "token-3");
        // User 3 has no orders, so the list shows the empty toast instead of rows.
        start(MyBoughtActivity.class, new Intent(app, MyBoughtActivity.class));
        StandIn.until(() -> "暂无购买，快去购买资源包吧。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newResourcesOfABookSinceLastRead() throws Exception {
        // As the bookshelf's menu and badge start it.
        NewResListActivity news = start(NewResListActivity.class, new Intent(app, NewResListActivity.class)
                .putExtra("book_id", "1").putExtra("book_name", "高等数学"));
        // Book 1 has one new item since it was last read, discussion 2; goToRecActivity opens it
        // in QDContentActivity with that dis_id.
        WebView page = news.findViewById(R.id.new_res_webview_id);
        // Same wait-for-bridge pattern as the contents page, here under android_js_interface.
        AndroidJSInterface bridge = StandIn.until(
                () -> (AndroidJSInterface) shadowOf(page).getJavascriptInterface("android_js_interface"));
        assertEquals("file:///android_asset/new_res_list.html", shadowOf(page).getLastLoadedUrl());
        JSONArray items = new JSONArray(bridge.getJsonArray());
        assertEquals(1, items.length());
        assertEquals(2, items.getJSONObject(0).getInt("dis_id"));
        page.setVisibility(View.INVISIBLE);
        fromPage(bridge::showView);
        StandIn.until(() -> page.getVisibility() == View.VISIBLE);
        fromPage(() -> bridge.goToRecActivity("0"));
        Intent discussion = StandIn.until(() -> shadowOf(news).getNextStartedActivity());
        assertEquals(QDContentActivity.class.getName(), discussion.getComponent().getClassName());
        assertEquals(2, discussion.getIntExtra("dis_id", 0));

        // Nothing new in book 3 since it was last read.
        start(NewResListActivity.class, new Intent(app, NewResListActivity.class)
                .putExtra("book_id", "3").putExtra("book_name", "线性代数"));
        // Book 3 has nothing new, so a toast replaces the list.
        StandIn.until(() -> "暂无新资源更新，敬请期待。".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * setup runs create, start, resume and makes the window visible, so the screen has run its
     * startup code before the test touches it.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent detailIntent(String action, int pid) {
        // An implicit intent limited to this app's package, like the ones the list clicks send;
        // the first test shows it resolves to RespkgInforActivity.
        return new Intent(action).setPackage(app.getPackageName()).putExtra("pid", pid);
    }

    /** What MyBoughtActivity's 立即支付 sends for a seeded order. */
    private Intent payIntent(String outTradeNo) {
        // Extras for UNPAID: package 2 at 990 fen.
        return new Intent(app, PayForRespkgActivity.class).putExtra("out_trade_no", outTradeNo)
                .putExtra("pkg_name", "高等数学习题包").putExtra("pid", 2).putExtra("fen", 990);
    }

    /**
     * The pull-to-refresh view wraps the real ListView; the wait returns only once its adapter is
     * set and holds the expected number of data rows.
     */
    private static ListView listOf(Activity activity, int id, int rows) throws Exception {
        ListView list = ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
        StandIn.until(() -> list.getAdapter() != null && count(list) == rows);
        return list;
    }

    private static int count(ListView list) {
        // Counts data rows only: for example 4 adapter items with one header and no footer give 3.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * findViewsWithText matches any view in the window whose text contains the given text,
     * ignoring case; the first match is used, and none found throws IndexOutOfBoundsException.
     */
    private static View byText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Taps 确认支付; once the stand-in has answered the pay request, and before the main looper hands
     * its answer to the SDK, the payment service (the test) settles the order: paid, or failed.
     */
    private static void payAndSettle(Activity pay, String outTradeNo, String how) throws Exception {
        // Occurrences of the request path are counted before the tap, so the loop below notices
        // one new pay request even when earlier taps logged it: a log holding it twice splits into
        // 3 pieces, and the loop ends at 4.
        String asked = "/v2/pay?out_trade_no=" + outTradeNo;
        int before = log().split(Pattern.quote(asked), -1).length;
        pay.findViewById(R.id.certain_to_pay_btn_id).performClick();
        // Sleeps on the real clock instead of idling the main looper, so the answer queued there
        // is not delivered before settling; 20 seconds without the request fail the test.
        long end = System.currentTimeMillis() + 20000;
        while (log().split(Pattern.quote(asked), -1).length == before) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // how ends in ? or & so that out_trade_no joins it as a query parameter; the settle call
        // must answer code 10000 before the test goes on.
        assertEquals(10000, StandIn.call("POST", "/test/orders/" + how + "out_trade_no=" + outTradeNo, null)
                .getInt("code"));
    }

    /** What the stand-in has answered so far. */
    private static String log() throws Exception {
        // Reads the whole log again on each call, relative to the working directory, as UTF-8.
        return new String(Files.readAllBytes(Paths.get("target/backend/backend.log")), StandardCharsets.UTF_8);
    }
}
