/*
 * Collects the user's profile before a book is bound. The button builds a StudentInfo from six
 * trimmed inputs, and if it is complete, uploads it on a new thread. The upload result reaches
 * handler on the main thread. On code 10000, handler stores the profile in BookManager, starts
 * BindResultTask with the book id and lcode from the intent, and shows the refresh dialog.
 * BindResultTask toasts the result, opens MainActivity on success, and always finishes this
 * activity.
 */
package com.zalrilix.activity;

import app.book.BookManager;
import app.JsonRequester;
import app.book.StudentInfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrilix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CompleteInforActivity extends BaseActivity {
    private ViewGroup titleBar;
    //声明控件
    private EditText realNameInput;
    private EditText nicknameInput;
    private EditText schoolInput;
    private EditText departmentInput;
    private EditText professionInput;
    private EditText studentIdInput;
    private Button bindButton;
    /**
     * Written by the upload thread and read only within it.
     */
    JSONObject response;
    private String lcode;
    private String bookId;
    StudentInfo userInfo;

    /**
     * Sends the server's code as msg.what and its message in the data bundle; any exception gives
     * -1, which the handler ignores without a toast.
     */
    class UserInfoUploader implements Runnable {
        StudentInfo userInfo;

        public UserInfoUploader(StudentInfo userInfo) {
            this.userInfo = userInfo;
        }

        @Override
        public void run() {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            String param = userInfo.toJson();
            JsonRequester requester = new JsonRequester();
            try {
                Map<String, String> headMap = new HashMap<String, String>();
                headMap.put("Weixue-Version", "ARD 1.0.1");
                headMap.put("Content-Type", "application/json");
                headMap.put("Accept", "application/json");
                headMap.put("Authorization", "Bearer " + BookManager.INSTANCE.getAccessToken());
                // Joins an empty string to make the uid a string, whatever type getUid returns.
                String userId = "" + BookManager.INSTANCE.getUid();
                String url = "https://api.bookserver.example/v2/users/" + userId;
                response = new JSONObject(requester.post(url, null, headMap, param));
                if (response != null) {
                    int code = response.getInt("code");
                    String message = response.getString("message");
                    msg.what = code;
                    bundle.putString("message", message);
                    msg.setData(bundle);
                } else {
                    msg.what = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.what = -1;
            }
            handler.sendMessage(msg);
        }

    }

    /**
     * 10000 means the book was bound, -1 means the check could not reach the server or parse its
     * reply, and any other code shows the server's message. The activity finishes in every case.
     */
    class BindResultTask extends LegalCheckTask {

        @Override
        protected void onResult(Integer result) {
            super.onResult(result);
            // refreshDialog is set even though createRefreshDialog runs after execute:
            // onPostExecute is posted to the main looper and cannot run until handleMessage has
            // returned.
            refreshDialog.dismiss();
            if (result == 10000) {
                Toast.makeText(CompleteInforActivity.this, "绑定成功,请扫页码。", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(CompleteInforActivity.this, MainActivity.class);
                startActivity(intent);
            } else if (result == -1) {
                Toast.makeText(CompleteInforActivity.this, "通信异常！", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(CompleteInforActivity.this, message, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_info);
        Intent intent = getIntent();
        // Both extras are kept as strings and later passed to LegalCheckTask, which needs book_id
        // to parse as an int.
        lcode = intent.getStringExtra("lcode");
        bookId = intent.getStringExtra("book_id");
        realNameInput = (EditText) findViewById(R.id.realname_id);
        nicknameInput = (EditText) findViewById(R.id.nickname_id);
        schoolInput = (EditText) findViewById(R.id.school_id);
        departmentInput = (EditText) findViewById(R.id.department_id);
        studentIdInput = (EditText) findViewById(R.id.s_id);
        professionInput = (EditText) findViewById(R.id.profession_id);

        bindButton = (Button) findViewById(R.id.bind_infor_id);
        titleBar = (LinearLayout) findViewById(R.id.infor_complete_title);
        setTitleBar(titleBar, "完善用户信息", false);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String realName = realNameInput.getText().toString().trim();
                String nickName = nicknameInput.getText().toString().trim();
                String school = schoolInput.getText().toString().trim();
                String sId = studentIdInput.getText().toString().trim();
                String department = departmentInput.getText().toString().trim();
                String profession = professionInput.getText().toString().trim();
                // Each profile submitted here gets this fixed default avatar.
                String avatarUrl = "http://files.bookserver.example/headimage/moren.png";
                StudentInfo settings = BookManager.INSTANCE.getStudentInfo();
                // Keeps the integralName of any stored profile, or null when BookManager has none.
                String integralName = settings == null ? null : settings.getIntegralName();
                userInfo = new StudentInfo(realName, nickName, school, profession, department, sId, avatarUrl, integralName);
                try {
                    // If isComplete throws, the catch below shows a different prompt telling the
                    // user to fill in the profile in settings.
                    if (userInfo.isComplete()) {
                        new Thread(new UserInfoUploader(userInfo)).start();
                    } else {
                        Toast.makeText(CompleteInforActivity.this, "请完善用户信息后再提交！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(CompleteInforActivity.this, "请在设置中完善用户信息后再提交！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        String lcode;
        String bookId;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10000) {
                lcode = CompleteInforActivity.this.lcode;
                bookId = CompleteInforActivity.this.bookId;
                // The profile is stored in BookManager only after the server accepted it with code
                // 10000.
                new BindResultTask().execute(new String[]{bookId, lcode});
                BookManager.INSTANCE.setStudentInfo(userInfo);
                createRefreshDialog(CompleteInforActivity.this);
            } else if (msg.what == -1) {
                // 通信失败时不提示
            } else {
                // Any other server code shows the server's message with "!!!" added and leaves the
                // user on this screen to try again.
                Toast.makeText(CompleteInforActivity.this, msg.getData().getString("message") + "!!!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
}
