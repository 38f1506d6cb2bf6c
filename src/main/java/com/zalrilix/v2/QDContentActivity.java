/*
 * Shows one discussion or question thread in a pull-to-refresh WebView and lets the user post a
 * reply with a live HTML preview. Network calls run on plain threads in LoadDiscussTask and
 * PostReplyTask. Each task turns the server's answer into a Message code and sends it to the
 * handler on the main thread, which updates the views, closes the refresh dialog or finishes the
 * activity. Paging shares urlBuilder, baseUrl and the item count kept by discussBridge. The reply
 * box's focus shows and hides the preview overlay, and its text is pushed into the preview page
 * through JavaScript.
 */
package com.zalrilix.v2;

import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.HttpPostClient;
import app.book.BookParser;
import app.book.RequestHeaders;
import app.book.PreviewJsInterface;
import app.book.QdContentJsInterface;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问题内容页
 */

public class QDContentActivity extends BaseActivity {
    /**
     * Thread id read from the dis_id extra, -1 when the extra is missing; it is built into both
     * page URLs and the reply URL.
     */
    private int discussId;
    private JSONObject response;
    private RelativeLayout rootLayout;
    private PullToRefreshWebView pullToRefreshWebView;
    private JSONArray discussArray = null;
    /**
     * Replaced by a new bridge each time a first page arrives; the bottom pull reads its item
     * count as the next offset, so it must exist before that pull can happen.
     */
    QdContentJsInterface discussBridge;
    PreviewJsInterface previewBridge;
    ArrayList discussList;
    WebView discussWebView;
    int scrollX;
    int scrollY;
    String firstPageUrl;
    String baseUrl;
    /**
     * Holds baseUrl plus an offset only while nextPageUrl is being built; it is reset to a fresh
     * baseUrl straight after, and again when a page or the end-of-list answer comes back.
     */
    StringBuilder urlBuilder;
    String nextPageUrl;
    private EditText replyEdit;
    private Button replyButton;
    private ViewGroup titleLayout;
    private LinearLayout previewLayout;
    private WebView previewWebView;
    /**
     * Filled from the status extra in getDiscussId; 10 and 1 choose the title text, and any other
     * value means this class sets no title.
     */
    private int status;
    private JSONObject requestBody;


    /*
     * 设置预览界面的动画效果
     */
    private void setPreviewVisible(boolean visible) {
        // The fade is used only when showing; hiding switches to INVISIBLE at once, and
        // clearAnimation stops any fade still running from an earlier call.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        previewLayout.clearAnimation();
        if (visible) {
            rootLayout.setBackground(getResources().getDrawable(R.color.black_transparent));
            pullToRefreshWebView.setVisibility(View.VISIBLE);
            previewLayout.setAnimation(animation);
            previewLayout.setVisibility(View.VISIBLE);
        } else {
            previewLayout.setVisibility(View.INVISIBLE);
            pullToRefreshWebView.setVisibility(View.VISIBLE);
            rootLayout.setBackground(getResources().getDrawable(R.color.background_color));
        }
    }

    /*
     * 获得从前一个activity传过来的discuss_id
     */
    private int getDiscussId() {
        Intent intent = getIntent();
        final int disid = intent.getIntExtra("dis_id", -1);
        status = intent.getIntExtra("status", -1);
        return disid;
    }

    /*
     * 初始化组件
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.root_id);
        pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.qdcontent_pulltowebview);
        // A pull from the top reloads the first page; once it has loaded (10010), a pull from the
        // bottom fetches the next one.
        pullToRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshWebView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                //判断刷新方向
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    pullToRefreshWebView.getLoadingLayoutProxy().setPullLabel("下拉刷新...");
                    pullToRefreshWebView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
                    pullToRefreshWebView.getLoadingLayoutProxy().setReleaseLabel("放开以后刷新...");
                    // A pull from the top reloads the list from offset 0; the dialog opened next
                    // stays up until the handler closes it on the answer.
                    new Thread(new LoadDiscussTask(firstPageUrl, true)).start();
                    createRefreshDialog(QDContentActivity.this);
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    pullToRefreshWebView.getLoadingLayoutProxy().setPullLabel("上拉加载更多...");
                    pullToRefreshWebView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
                    pullToRefreshWebView.getLoadingLayoutProxy().setReleaseLabel("放开以后加载...");
                    scrollX = discussWebView.getScrollX();
                    scrollY = discussWebView.getScrollY();
                    // The number of items already shown becomes the next offset. With 10 items the
                    // URL ends in ?offset=10&limit=10. The builder goes back to baseUrl at once,
                    // whatever the answer.
                    nextPageUrl = urlBuilder.append(discussBridge.getArrayLength()).append("&limit=").append(10).toString();
                    urlBuilder = new StringBuilder(baseUrl);
                    new Thread(new LoadDiscussTask(nextPageUrl, false)).start();
                }
            }
        });
        previewLayout = (LinearLayout) findViewById(R.id.preview_layout);
        previewWebView = (WebView) findViewById(R.id.preview_id);
        initPreWeb(null,previewWebView);
        replyButton = (Button) findViewById(R.id.reply_btn);
        titleLayout = (LinearLayout) findViewById(R.id.qd_content_title);
        if (status == 10) {
            setTitleBarWithInput(titleLayout, "讨论内容", false);
        } else if (status == 1) {
            setTitleBarWithInput(titleLayout, "提问内容", false);
        }
        replyEdit = (EditText) findViewById(R.id.reply_edit);
        //对回复框当内容发生改变时进行回调
        replyEdit.addTextChangedListener(new PreviewTextWatcher());
        //对焦点变化进行回调，显示预览界面
        replyEdit.setOnFocusChangeListener(new FocusChangeListener());
        //对回复按钮的点击事件进行回调
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replies go to the stureply endpoint keyed by this thread's discussId.
                String postUrl = "https://api.campus.example/v2/stureply/" + discussId;
                String replyContent = replyEdit.getEditableText().toString();
                //判断回复内容是否为空
                if (!replyContent.equals("")) {
                    requestBody = new JSONObject();
                    try {
                        requestBody.put("uid", BookManager.INSTANCE.getUid());
                        requestBody.put("content", replyContent);
                        // Posting runs off the main thread; the result comes back to the handler
                        // as message 1 or as the server's code.
                        new Thread(new PostReplyTask(postUrl, requestBody)).start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //隐藏输入法键盘
                    HideKeyboard(replyEdit);
                    // Losing focus also hides the preview, through FocusChangeListener.
                    replyEdit.clearFocus();
                } else {
                    Toast.makeText(QDContentActivity.this, "请先输入回复内容！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //初始化预览界面的webview
    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    private void initPreWeb(String htmltext,WebView webView) {
        // JavaScript must be enabled so the text watcher can call showPreView on this page and the
        // page can reach previewBridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl("file:///android_asset/new_discuss.html");
        //建立与js交互的桥梁
        previewBridge = new PreviewJsInterface(this,htmltext,webView);
        webView.addJavascriptInterface(previewBridge, previewBridge.getInterface());
        //防止长按出现复制粘贴增强功能
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /*
     * 初始化讨论内容webview
     */
    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    private void loadQDWebView(JSONArray array, WebView webView) {
        // Each call reloads the page and registers a new discussBridge that holds only this array
        // and the refresh dialog, so a pull from the top starts the list over from the first page.
        webView.loadUrl("file:///android_asset/discuss_question.html");
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        discussBridge = new QdContentJsInterface(this, array, webView,refreshDialog);
        webView.addJavascriptInterface(discussBridge, discussBridge.getInterface());
    }

    @Override
    public void onBackPressed() {
        int softInputMode = getWindow().getAttributes().softInputMode;
        boolean inputModeUnspecified = softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
        boolean previewVisible = previewLayout.getVisibility() == View.VISIBLE;
        //输入模式已设置且预览界面可见时先关闭预览，否则直接退出
        if (inputModeUnspecified || !previewVisible) {
            finish();
        } else {
            // clearFocus fires the focus listener, which runs setPreviewVisible(false) and
            // restores the background before the preview is set to GONE.
            replyEdit.clearFocus();
            previewLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_qd_content_layout);
        // getDiscussId also fills status, and initViews reads status to choose the title, so these
        // two calls must stay in this order.
        discussId = getDiscussId();
        initViews();
        // The first page is offset 0 with 10 items; baseUrl stops right after offset= so that a
        // count can be appended later.
        firstPageUrl = "https://api.campus.example/v2/users/about/" + discussId + "?offset=0&limit=10";
        baseUrl = "https://api.campus.example/v2/users/about/" + discussId + "?offset=";
        urlBuilder = new StringBuilder(baseUrl);
        createRefreshDialog(this);
        discussList = new ArrayList();
        // The dialog created just above stays until the handler gets this first answer.
        new Thread(new LoadDiscussTask(firstPageUrl, true)).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen hides the keyboard and the preview, so neither is still showing on
        // return.
        HideKeyboard(titleLayout);
        replyEdit.clearFocus();
        previewLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An activity gets only the touches that no view consumed; these dismiss the keyboard and
        // blur the reply box, and returning false leaves the event unconsumed.
        HideKeyboard(titleLayout);
        replyEdit.clearFocus();
        return false;
    }

    /*
     * 向服务器提交数据
     */
    class PostReplyTask implements Runnable {

        String url;
        JSONObject body;

        public PostReplyTask(String url, JSONObject content) {
            this.url = url;
            this.body = content;
        }

        @Override
        public void run() {
            // message.what ends as 1 on success, with the data object as a string under
            // response116; as the server's code when success is not the text true; or -1 when the
            // answer cannot be parsed or the connection times out.
            HttpPostClient client = new HttpPostClient();
            final Message message = new Message();
            Bundle result = new Bundle();
            try {
                Map<String, String> headers = RequestHeaders.build(BookManager.INSTANCE.getAccessToken());
                JSONObject resultJson = new JSONObject(client.post(url, null, headers, body.toString()));
                boolean success = resultJson.getString("success").equals("true");
                if (success) {
                    message.what = 1;
                    result.putString("response116", resultJson.getJSONObject("data")
                            .toString());
                    message.setData(result);
                } else {
                    message.what = resultJson.getInt("code");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                message.what = -1;
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                message.what = -1;
            }
            // Both caught failures still reach this send, so the handler hears back from each of
            // those paths.
            handler.sendMessage(message);
        }
    }

    /*
     * 向服务器获取数据
     */
    class LoadDiscussTask implements Runnable {

        String url;
        boolean refresh;

        public LoadDiscussTask(String url, boolean refresh) {
            this.url = url;
            this.refresh = refresh;
        }

        @Override
        public void run() {
            HttpGetClient client = new HttpGetClient();
            final Message message = new Message();
            try {
                response = new JSONObject(client.get(url, BookManager.INSTANCE.getAccessToken()));
                int code = response.getInt("code");
                // The offset lets the handler tell first-page answers from next-page answers: a
                // code of 10000 becomes 10010 for a refresh and 10020 for a further page.
                if (refresh == true) {
                    message.what = code + 10;
                } else {
                    message.what = code + 20;
                }
                Bundle result = new Bundle();
                boolean success = response.getBoolean("success");
                if (success) {
                    JSONObject dataJson = response.getJSONObject("data");
                    if (dataJson != null) {
                        JSONArray array = dataJson.optJSONArray("discuss_detail");
                        // A missing discuss_detail becomes an empty array, so the handler always
                        // finds an array at position 0 of the list.
                        if(array == null){
                            array = new JSONArray();
                        }
                        ArrayList list = new ArrayList();
                        // The array is wrapped in a one-item list for the Bundle, and the handler
                        // reads it back with list.get(0).
                        list.add(array);
                        result.putParcelableArrayList("list", list);
                    } else {
                        message.what = -1;
                    }
                } else {
                    // When success is false, the raw server code is used without an offset; this
                    // is how cases such as 10004, 11601, 11602 and -2 are reached.
                    message.what = code;
                }
                message.setData(result);
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.sendMessage(message);
        }
    }

    /**
     * Created with the default constructor while the activity is built on the main thread, so
     * these cases run on the main looper even though the tasks send from worker threads.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 1://发布成功
                    // After a successful post the preview closes and the box is emptied; the
                    // thread list is not reloaded here.
                    setPreviewVisible(false);
                    HideKeyboard(titleLayout);
                    replyEdit.clearFocus();
                    replyEdit.setText("");
                    Toast.makeText(QDContentActivity.this, "发表成功！！！", Toast.LENGTH_SHORT).show();
                    pullToRefreshWebView.onRefreshComplete();
                    closeRefreshDialog();
                    break;
                case 10004:
                    exitAppDialog(QDContentActivity.this);
                    closeRefreshDialog();
                    pullToRefreshWebView.onRefreshComplete();
                    break;
                case 10010: {//讨论内容下拉刷新成功
                    ArrayList list = bundle.getParcelableArrayList("list");
                    discussArray = (JSONArray) list.get(0);
                    pullToRefreshWebView.setVisibility(View.VISIBLE);
                    discussWebView = pullToRefreshWebView.getRefreshableView();
                    loadQDWebView(discussArray, discussWebView);
                    // Pulling from the bottom is enabled only here, because that pull reads the
                    // count from the discussBridge created just above.
                    pullToRefreshWebView.setMode(PullToRefreshBase.Mode.BOTH);
                    HideKeyboard(titleLayout);
                    replyEdit.clearFocus();
                    pullToRefreshWebView.onRefreshComplete();
                    closeRefreshDialog();
                }
                break;
                case 10020: {//讨论内容上拉加载成功
                    ArrayList list = bundle.getParcelableArrayList("list");
                    JSONArray array = (JSONArray) list.get(0);
                    // New items go to the existing bridge, so the page is not reloaded and earlier
                    // items stay in place.
                    discussBridge.appendDiscuss(array);
                    HideKeyboard(titleLayout);
                    replyEdit.clearFocus();
                    pullToRefreshWebView.onRefreshComplete();
                    urlBuilder.delete(0, baseUrl.length());
                    urlBuilder = new StringBuilder(baseUrl);
                }
                break;
                case 11601:
                    Toast.makeText(QDContentActivity.this, "未找到对应的讨论。", Toast.LENGTH_SHORT).show();
                    pullToRefreshWebView.onRefreshComplete();
                    closeRefreshDialog();
                    break;
                case 11602: {
                    Toast.makeText(QDContentActivity.this, "对不起,您的信息不完整,请补充完整后再参与讨论。",
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case -2: {//上拉加载更多，但这已经是最后一条了
                    Toast.makeText(QDContentActivity.this, "已经是最后一条了", Toast.LENGTH_LONG).show();
                    urlBuilder.delete(0, baseUrl.length());
                    urlBuilder = new StringBuilder(baseUrl);
                    pullToRefreshWebView.onRefreshComplete();
                    closeRefreshDialog();
                    break;
                }
                // Any other code, including -1 from a failed post and 0 from a failed load, shows
                // a failure toast and ends the activity.
                default:
                    Toast.makeText(QDContentActivity.this, "操作失败！",
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    /**
     * 根据输入框中的内容回调预览界面显示
     */
    class PreviewTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            JSONObject json = new JSONObject();
            try {
                BookParser parser = BookParser.INSTANCE;
                // The converted text is placed in a JSON object, so quotes and line breaks reach
                // showPreView as a valid JavaScript object literal; this runs after every edit.
                json.put("discuss_content", parser.toHtmlText(s.toString()));
                previewWebView.evaluateJavascript("showPreView(" + json.toString() + ");",null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对焦点的变化进行回调
     */
    class FocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus shows the preview overlay; losing it, including through the clearFocus
            // calls elsewhere, hides it again.
            setPreviewVisible(hasFocus);
        }
    }
}
