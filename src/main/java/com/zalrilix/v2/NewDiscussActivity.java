/*
 * Lets the user write a discussion, shows a live HTML preview of it in a local web page, and posts
 * it to the thread endpoint. readIntentExtras picks the target from the intent action: either a
 * book and page pair, or a pcode. A tap on the title bar's done icon or on the publish button
 * starts PostDiscussTask on a new thread. Its result code comes back through the handler on the UI
 * side, which clears the shared posting flag and uses the code to pick a toast, the exit dialog or
 * finish().
 */
package com.zalrilix.v2;

import app.book.BookManager;
import app.book.BookParser;
import app.book.HttpPostClient;
import app.book.PreviewJsInterface;
import app.book.RequestHeaders;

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
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布一条新的讨论,
 *  如果action为pageid,则intent中会携带book_id和page_id值
 *  如果action为pcode,则intent中携带pcode
 */
public class NewDiscussActivity extends BaseActivity {
    private ViewGroup titleBar;
    /**
     * Set in readIntentExtras. PostDiscussTask sends book_id and page_id only when this equals the
     * pageid action, and sends pcode for any other action.
     */
    String action;
    private WebView previewWebView;
    private EditText discussEdit;
    private Button publishButton;
    private PreviewJsInterface bridge;
    /**
     * Both ids default to -1 when a pageid intent lacks the extra, and they stay 0 under the pcode
     * action.
     */
    private int pageId;
    private int bookId;
    private String pcode ;
    // True while a post is on its way; the done icon and the button then post nothing more.
    private boolean posting;
    //消息处理
    Handler handler = new Handler(){
        // Runs on the looper of the thread that built the activity, so the toasts, the dialog and
        // finish() stay off the worker thread. msg.what holds the server's code, or -1 when
        // PostDiscussTask could not parse the reply or connect.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cleared for every code, success included, so after any answer a new tap can post
            // again.
            posting = false;
            switch (msg.what){
                case 10000:
                    Toast.makeText(NewDiscussActivity.this,"发表成功！",Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 10004:
                    exitAppDialog(NewDiscussActivity.this);
                    break;
                case 11502:
                    Toast.makeText(NewDiscussActivity.this,"对不起,您的信息不完整,请补充完整后再发起讨论。",Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(NewDiscussActivity.this,"操作失败，请重试！",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    } ;

    /**
     * 初始化web页面
     */
    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    private void initPreWeb(String discuss, WebView webView) {
        // Called once from onCreate with discuss null, after initViews has found the web view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl("file:///android_asset/new_discuss.html");
        bridge = new PreviewJsInterface(this,discuss,webView);
        // The page's script reaches the bridge under the name that getInterface returns.
        webView.addJavascriptInterface(bridge,bridge.getInterface());
        // Returning true consumes the long press, so the web view's own long-press handling, such
        // as text selection, does not start.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }


    /**
     *  根据上一界面的跳转类型，选择性的读取对应类型的数据
     */
    void readIntentExtras(){
        Intent intent = getIntent() ;
        action = intent.getAction() ;
        if (action.equals("com.zalrilix.utils.action.newdiscuss.pageid")){
            bookId = intent.getIntExtra("book_id",-1) ;
            pageId = intent.getIntExtra("page_id",-1) ;
        }else if(action.equals("com.zalrilix.utils.action.newdiscuss.pcode")){
            pcode = intent.getStringExtra("pcode") ;
        }
    }

    void initViews(){
        previewWebView = findViewById(R.id.pre_webview);
        discussEdit = findViewById(R.id.discuss_edit);
        publishButton = findViewById(R.id.publish_btn);
        publishButton.setOnClickListener(new DiscussPublishListener()) ;
        discussEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                //1，回传数据给JS，JS根据传入的json数据进行预览文本生成。
                JSONObject json = new JSONObject();
                BookParser bookParser = BookParser.INSTANCE;
                String str = s.toString();
                // Each edit sends the whole text, turned into HTML by BookParser, so the preview
                // is rebuilt from the full text every time.
                str = bookParser.toHtmlText(str);
                try {
                    json.put("discuss_content",str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // JSONObject.toString escapes quotes and backslashes, so the text arrives as one
                // object argument to showPreView. The null callback drops the script's return
                // value.
                previewWebView.evaluateJavascript("showPreView("+json.toString()+");",null);
            }
        }) ;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_new_discuss);
        titleBar = findViewById(R.id.new_discuss_title) ;
        readIntentExtras() ;
        initViews();
        initPreWeb(null,previewWebView);
        // This is a second listener instance, but it checks and sets the same outer posting field,
        // so the icon and the button cannot start two posts at once.
        multiFunctionTitleBar(titleBar,"新的讨论",R.drawable.done,new DiscussPublishListener());
        discussEdit.clearFocus();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        HideKeyboard(titleBar);
        discussEdit.clearFocus();
        // Returning false leaves the touch unconsumed after the keyboard is hidden.
        return false;
    }


    class DiscussPublishListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // Read on the UI thread before the thread starts, so the worker never touches the
            // EditText.
            String text = discussEdit.getText().toString() ;
           // A tap while the last post has no answer yet posts nothing.
           if (posting) {
               return;
           }
           posting = true;
           new Thread(new PostDiscussTask(text)).start();

        }
    }


    class PostDiscussTask implements Runnable{
        String text;

        public PostDiscussTask(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            HttpPostClient client = new HttpPostClient() ;
            Message msg = new Message() ;
            try {
                // Under the pageid action the body looks like {"uid":..., "book_id":3,
                // "page_id":12, "content":"hi"}. Under any other action, pcode replaces the two
                // ids.
                Map<String, String> headers = RequestHeaders.create(BookManager.INSTANCE.getAccessToken());
                String url = "https://api.service.example/v2/thread";
                JSONObject json = new JSONObject();
                json.put("uid",BookManager.INSTANCE.getUid());
                if (action.equals("com.zalrilix.utils.action.newdiscuss.pageid")) {
                    json.put("book_id", bookId);
                    json.put("page_id", pageId);
                }else {
                    json.put("pcode",pcode);
                }
                json.put("content", text);
                System.out.println(json.toString());
                JSONObject resp = new JSONObject(client.post(url, null, headers, json.toString()));
                System.out.println(resp.toString());
                // A reply without an integer code throws JSONException and falls through to -1,
                // which the handler shows as a generic failure.
                msg.what = resp.getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = -1;
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                msg.what = -1;
            }
            handler.sendMessage(msg);
        }
    }



}
