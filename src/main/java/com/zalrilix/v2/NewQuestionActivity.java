/*
 * Lets the user pick people, write a question to them with a live HTML preview, and post it to the
 * question endpoint. The people list arrives from the caller under "TSList". The @ button sends it
 * to a selection screen, and the "SelectList" that screen returns replaces it. The list's selected
 * entries drive both the clickable @mention line and the comma-joined ids in the request. Clicking
 * a mention removes it from the line and unselects the matching person. Publishing from the title
 * bar or the button first validates the form in buildRequestJson. PostQuestionTask then posts it
 * off the UI thread and maps the returned code to a toast, the exit dialog or finish().
 */
package com.zalrilix.v2;

import app.book.BookManager;
import app.book.BookParser;
import app.book.HttpPostClient;
import app.book.PreviewJsInterface;
import app.book.RequestHeaders;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;
import com.zalrilix.v2.view.SortModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新的提问界面
 */
public class NewQuestionActivity extends BaseActivity {
    //@人时展示姓名
    private TextView questionTo ;
    //标题栏
    private LinearLayout titleBar ;
    //预览框
    private WebView previewWebView ;
    //@人UI控件
    private ImageButton atButton;
    //问题输入框
    private EditText questionEdit ;
    //发布按钮
    private Button publishButton ;
    /**
     * Handed to the preview bridge by onCreate through initWeb.
     */
    private String sourceCode;
    //可提问的人员列表(含选中状态)
    private ArrayList<SortModel> people;
    //被提问名单
    private String selectedNames;
    //预览页面的JS接口
    private PreviewJsInterface bridge;

    /**
     * 初始化web页面
     */
    @JavascriptInterface
    @SuppressLint("SetJavaScriptEnabled")
    private void initWeb(String discuss, WebView webView) {
        webView.loadUrl("file:///android_asset/new_discuss.html");
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new PreviewJsInterface(this,discuss,webView);
        // The page's script reaches the bridge under the name getInterface returns. The long-press
        // listener below returns true, so the web view's own long-press handling does not start.
        webView.addJavascriptInterface(bridge,bridge.getInterface());
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }
    /**
     * 展示By Activity传来的人名
     */
    void showToText(String names){
        // The mention line is looked up here, so this must run before onActivityResult or a
        // MentionSpan uses questionTo. onCreate calls it before initViews.
        questionTo = findViewById(R.id.question_to) ;
        questionTo.setText(buildMentionText(names), TextView.BufferType.SPANNABLE);
        questionTo.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 人名字符串选中态合并拼接 @xx @xx ...
     */
    String joinMentions(ArrayList<SortModel> people){
        // Only entries with isSelected true are kept, in list order. For selected A and B the
        // result is "@A @B ", each name followed by a space. A null list gives "".
        if (people != null){
            StringBuffer buffer = new StringBuffer() ;
            Iterator<SortModel> iter = people.iterator() ;
            while (iter.hasNext()){
                SortModel next = iter.next() ;
                if (next.isSelected()){
                    buffer.append(toMention(next.getName())) ;
                }
            }
            return buffer.toString() ;
        }else{
            return "" ;
        }
    }
    /**
     * 构建需要发送给服务器的请求Json，未选择对象或内容为空时返回null
     */
    JSONObject buildRequestJson(){
        JSONObject json = new JSONObject() ;
        try {
            // Checked before the content, so with nobody selected and empty text only the person
            // toast shows.
            String askedIds = getSelectedIds() ;
            if (askedIds.length() == 0){
                Toast.makeText(this,"请选择要提问的对象！",Toast.LENGTH_SHORT).show();
                return null ;   //空参数列表：非法操作中断！
            }
            json.put("asked",askedIds) ;
            String questionText = questionEdit.getText().toString() ;
            // Only the exact empty string is refused, so whitespace-only text is sent. The result
            // looks like {"asked":"3,7","content":"..."}.
            if (!questionText.equals("")) {
                json.put("content",questionText) ;
            }else{
                Toast.makeText(this,"请输入问题的内容！",Toast.LENGTH_SHORT).show();
                return null ;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null ;
        }
        return json ;
    }

    /**
     * 问题信息提交类
     */
    class PostQuestionTask extends AsyncTask {
        /**
         * Built on the UI thread by buildRequestJson and only read in the background.
         */
        JSONObject requestBody ;

        public PostQuestionTask(JSONObject json) {
            requestBody = json ;
        }

        /**
         * task处理函数
         * @param params    url
         * @return      返回服务器返回数据中的"code"值
         */
        protected Integer requestQuestion(String...params){
            // Sends the body with the access-token headers. Both branches return the server's
            // code. It returns -1 when the reply cannot be parsed, lacks the fields read here, or
            // the connection times out.
            HttpPostClient client = new HttpPostClient() ;
            try {
                Map<String, String> headers = RequestHeaders.create(BookManager.INSTANCE.getAccessToken());
                String url = params[0] ;        //向服务器请求数据的URL
                JSONObject json = new JSONObject(client.post(url, null,headers, requestBody.toString()));
                Log.v("new question :::", json.toString());
                if (json.getString("success").equals("true")){
                    return json.getInt("code") ;
                }else{
                    //提问发射发生了错误，返回错误代码！
                    return json.getInt("code");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            }
            return -1 ;
        }

        /**
         * 展示结果
         */
        protected void showResult(Integer code) {
            // Runs on the UI thread through onPostExecute. 10000 finishes the screen, 10004 opens
            // the exit dialog, 12201 asks for missing details, and any other value, -1 included,
            // shows a retry toast.
            super.onPostExecute(code);
            if (code == 10000){
                Toast.makeText(NewQuestionActivity.this,"问题请求已经成功发送！",Toast.LENGTH_SHORT).show();
                finish();
            }else if(code == 10004){
                exitAppDialog(NewQuestionActivity.this);
            }else if (code == 12201){
                Toast.makeText(NewQuestionActivity.this,"对不起,您的信息不完整,请补充完整后再发起提问。",Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(NewQuestionActivity.this,"请求错误，请重试",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute is given a String[], so the cast holds and params[0] is the URL.
            return requestQuestion((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Integer) o);
        }
    }


    /**
     * 提问发布监听器
     */
    class QuestionPublishListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Null means a toast has already told the user what is missing, so nothing is posted.
            JSONObject req = buildRequestJson();
            if (req != null){
                PostQuestionTask task = new PostQuestionTask(req) ;
                task.execute(new String[]{"https://api.service.example/v2/question"}) ;
            }
        }
    }

    /**
     * 读取选取的人员数据
     */
    void readSelectedUsers(){
        Intent intent = getIntent() ;
        // Selection state travels inside each SortModel, so the names shown and the ids sent both
        // come from this one list.
        people = intent.getParcelableArrayListExtra("TSList");
        // Without the extra nobody is offered or selected.
        if (people == null) {
            people = new ArrayList<SortModel>();
        }
        selectedNames = joinMentions(people) ;
    }


    /**
     * 初始化视图组件
     */
    void initViews(){
        previewWebView = findViewById(R.id.pre_webview);
        questionEdit = findViewById(R.id.discuss_edit);
        atButton = findViewById(R.id.at_sb);
        publishButton = findViewById(R.id.publish_btn);
        publishButton.setOnClickListener(new QuestionPublishListener()) ;
        questionEdit.addTextChangedListener(new TextWatcher() {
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
                str = bookParser.toHtmlText(str);
                try {
                    json.put("discuss_content",str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                previewWebView.evaluateJavascript("showPreView("+json.toString()+");",null);
            }
        }) ;

        atButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewQuestionActivity.this,SelectTeacherAndSchoolmateActivity.class);
                // The current list is handed over together with its selection flags.
                intent.putParcelableArrayListExtra("TSList",people);
                startActivityForResult(intent,170);
            }
        });
    }

    /**
     * 获得选中用户的id信息
     */
    String getSelectedIds(){
        // Selected ids 3 and 7 build "3,7,", and the last comma is cut to give "3,7". No selection
        // gives "".
        String  str = "" ;
        Iterator<SortModel> iter = people.iterator() ;
        while (iter.hasNext()){
            SortModel next = iter.next() ;
            if (next.isSelected()){
                str += next.getId() + "," ;
            }
        }
        return str.length() == 0 ? "" : str.substring(0,str.length()-1) ;
    }

    /**
     * 从选择同学和老师界面返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            // Any RESULT_OK answer replaces the whole list, whatever its request code, and the
            // mention line is rebuilt from the new selection.
            people = data.getParcelableArrayListExtra("SelectList");
            String names = joinMentions(people);
            questionTo.setText(buildMentionText(names), TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_new_question);
        readSelectedUsers();
        titleBar = findViewById(R.id.new_question_title) ;
        multiFunctionTitleBar(titleBar,"新的提问",R.drawable.done,new QuestionPublishListener());
        // selectedNames comes from readSelectedUsers, which must run before this line.
        showToText(selectedNames);
        initViews() ;
        // initViews must come first, since it finds the previewWebView that initWeb sets up.
        initWeb(sourceCode, previewWebView);
        questionEdit.clearFocus();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hides the keyboard and clears focus on any touch the views below do not consume, then
        // defers to the default handling.
        HideKeyboard(previewWebView);
        questionEdit.clearFocus();
        return super.onTouchEvent(event);
    }


    /**
     * Mention 文本的生成
     * @param mention 人名
     * @return 添加@前缀的格式名字
     */
    String toMention(String mention){
        // A null name adds nothing, so that person gets no mention but is still counted in
        // getSelectedIds.
        return mention == null ? "" : "@" + mention +" " ;
    }

    /**
     * 多个@的姓名文本生成
     */
    private SpannableStringBuilder buildMentionText(String text){
        // Splitting "@A @B " on spaces gives "@A" and "@B", because trailing empty strings are
        // dropped. indexOf then places each span on the first match after the previous one, so
        // "@AB @A " and two people of one name each get their own range.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        //mentions 包含姓名的字符串(包含前缀@)
        String[] mentions = text.split(" ");

        //setSpan动态添加span
        if (mentions.length > 0){
            int end = 0;
            for(int i=0;i<mentions.length;i++){
                String str = mentions[i] ;
                // For an empty text, split yields one empty string, so a zero-length span is set
                // at 0.
                int start = text.indexOf(str, end);
                end = start + str.length();
                ssb.setSpan(new MentionSpan(),start,end, 0);
            }
        }
        return ssb;
    }

    /**
     * 已经添加的自定义 Mention 扩展类
     * 点击后从文本中移除该mention，并取消对应人员的选中状态
     */
    class MentionSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            TextView textView = (TextView)widget;
            HideKeyboard(textView);
            questionEdit.clearFocus();
            //含有某个Mention字符的文本
            SpannableString spannableString = (SpannableString) textView.getText();
            if (spannableString.toString().equals("")){
                return ;
            }
            // This is the span's own range. In "@A @B ", a click on the first span gives start 0
            // and end 2.
            int start = spannableString.getSpanStart(this);
            int end = spannableString.getSpanEnd(this);

            SpannableString subBegin = (SpannableString) spannableString.subSequence(0, start);
            // Using end + 1 also drops the space after the name, so the example leaves "@B ". The
            // remaining spans are copied along with the pieces.
            SpannableString subEnd = (SpannableString) spannableString.subSequence(end + 1,
                    spannableString.length());

            SpannableStringBuilder spannableS = new SpannableStringBuilder(subBegin);
            spannableS.append(subEnd);

            questionTo.setText(spannableS,TextView.BufferType.SPANNABLE);

            //spannableString转mention类型
            CharSequence cs = spannableString.subSequence(start+1,end);
            for (int i = 0; i < people.size(); i++) {
                SortModel next = people.get(i) ;
                boolean compareResult = next.getName().equals(cs.toString());
                // Only the first selected person with that name is unselected, so two selected
                // people with the same name need two clicks.
                if (next.isSelected() & compareResult) {
                    people.get(i).setSelected(false);
                    break;
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // The underline marks each mention as clickable.
            ds.setUnderlineText(true);
        }
    }
}
