/*
 * Drives phone-number sign-up in three network steps. At start and on demand, CaptchaTask fetches
 * an image captcha and stores its id in captchaId. The resend button sends the phone number, that
 * id and the typed captcha through SmsCodeTask. When that returns code 10000, SmsCodeTask stores
 * the returned vid and starts ResendTimer. Submit packs vid, SMS code, phone and password into
 * JSON and posts it from RegisterTask on a plain thread, which saves the token and uid and reports
 * back through handler by message code. Until the SMS step succeeds, vid stays 0 and is sent as
 * such.
 */
package com.zalrilix.activity;

import app.book.BitmapLoader;
import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.HttpPostClient;
import app.book.PhoneUtils;
import app.book.StudentInfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    private Button submitButton;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private TextView tipText;
    private Button resendButton;
    private ImageView refreshCaptchaIcon;
    /**
     * Verification id from the last successful SMS request. It stays 0 until SmsCodeTask reports
     * code 10000, and it goes into the registration body as it stands.
     */
    private int vid;
    /**
     * Last parsed SMS reply, written on SmsCodeTask's background thread.
     */
    private JSONObject smsResponse;
    private EditText verifyCodeEdit;
    /**
     * Id of the captcha currently fetched, written by CaptchaTask on its background thread and
     * sent as the cid parameter of the SMS request.
     */
    private int captchaId;
    private EditText captchaEdit;
    private ImageView captchaImage;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 10000 is treated as success: a StudentInfo with empty fields and a default
                // head-image address is installed before MainActivity opens, and finish drops this
                // screen.
                case 10000:
                    refreshDialog.dismiss();
                    StudentInfo studentInfo = new StudentInfo("","","","","","", "http://download.editor.example/headimage/moren.png", "");
                    BookManager.INSTANCE.setStudentInfo(studentInfo);
                    Toast.makeText(RegisterActivity.this, "登录成功,欢迎使用晨读！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                // Timeout path: submit is re-enabled so the user can try again.
                case 201:
                    refreshDialog.dismiss();
                    submitButton.setEnabled(true);
                    Toast.makeText(RegisterActivity.this, "超时，请重试！", Toast.LENGTH_LONG).show();
                    break;
                // Covers server error codes and the JSON-failure case, where what is left at 0 and
                // a fallback message sits in the data bundle.
                default:
                    Toast.makeText(RegisterActivity.this, msg.getData().getString("message"), Toast.LENGTH_LONG).show();;
                    closeRefreshDialog();
                    break;
            }
        }

    };

    /**
     * Created anew for each successful SMS request; its constructor already greys out the resend
     * button.
     */
    private ResendTimer countDownTimer;
    private ViewGroup titleBar;

    /**
     * Switches the resend button between its waiting look and its ready look through clickability
     * and background colour; the enabled state is not touched.
     */
    private void updateResendButton(boolean able) {
        if (!able) {
            resendButton.setText("60秒后重新发送");
            resendButton.setClickable(false);
            resendButton.setBackgroundResource(R.color.app_main_999);
        } else {
            resendButton.setText("获取验证码");
            resendButton.setClickable(true);
            resendButton.setBackgroundResource(R.color.white);
        }
    }

    /**
     * 初始化view
     */
    private void initViews() {

        titleBar = (LinearLayout) findViewById(R.id.regist_title);
        setTitleBar(titleBar, "注册", false);
        submitButton = (Button) findViewById(R.id.submit_btn_id);
        phoneEdit = (EditText) findViewById(R.id.phone);

        passwordEdit = (EditText) findViewById(R.id.psd);
        verifyCodeEdit = (EditText) findViewById(R.id.vcode_edit_id);

        resendButton = (Button) findViewById(R.id.resend_btn_id);

        // The refresh icon spins only while a captcha load runs, and captchaImage shows the
        // result.
        refreshCaptchaIcon = (ImageView) findViewById(R.id.recheckcode_id);
        captchaEdit = (EditText) findViewById(R.id.valid_edit_id);
        captchaImage = (ImageView) findViewById(R.id.valid_code_id);
        tipText = (TextView) findViewById(R.id.reg_tip_id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
        // Fetches a captcha at start so the SMS request has a captchaId to send with the typed
        // text.
        new CaptchaTask().execute(new String[0]);
    }

    /**
     * Each click starts a new CaptchaTask, which replaces captchaId and the image when it
     * succeeds.
     */
    public void onRecallValidCodeClick(View view) {
        new CaptchaTask().execute(new String[0]);
    }

    /**
     * Any touch that reaches the activity itself hides the soft keyboard before the default
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        HideKeyboard(submitButton);
        return super.onTouchEvent(event);
    }

    /**
     * Shared click handler for the resend and submit buttons, dispatched by view id; other ids do
     * nothing.
     */
    public void onVerifyPhoneBtnsClick(View v) {
        JSONObject jo;
        switch (v.getId()) {
            case R.id.resend_btn_id:
                String phoneStr = phoneEdit.getText().toString();
                String verfiyStr = captchaEdit.getText().toString();
                // The phone number is checked with PhoneUtils, but the captcha text is only
                // checked for being non-empty. Either failure shows a hint in tipText and sends
                // nothing.
                if (PhoneUtils.isValidPhone(phoneStr)) {
                    if (!verfiyStr.equals("")) {
                        tipText.setText("");
                        // Arguments go in the order phone, captcha id as a string, captcha text,
                        // matching params[0] to params[2] in SmsCodeTask.
                        new SmsCodeTask().execute(phoneStr, "" + captchaId, verfiyStr);
                    } else {
                        tipText.setText("请输入附加验证码");
                    }
                } else {
                    tipText.setText("手机号码格式错误");
                }
                break;
            case R.id.submit_btn_id:
                String phone = phoneEdit.getText().toString();
                String vcode = verifyCodeEdit.getText().toString();
                String pwd = passwordEdit.getText().toString();
                // Checks run phone, SMS code, password, and only the first empty field is
                // reported; the phone format is not checked again here.
                if (phone.equals("")) {
                    tipText.setText("请输入手机号");
                } else if (vcode.equals("")) {
                    tipText.setText("请输入短信验证码");
                } else if(pwd.equals("")){
                    tipText.setText("请输入密码");
                } else {
                    tipText.setText("");
                    // If a put throws, the exception is only logged and the partly filled body is
                    // still sent.
                    jo = new JSONObject();
                    try {
                        jo.put("vid", vid);
                        jo.put("vcode", vcode);
                        jo.put("phone", phone);
                        jo.put("password", pwd);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    System.out.println(phone);
                    // The post runs on a new thread and the dialog is created right after start;
                    // handler closes it for each message code.
                    new Thread((new RegisterTask(jo))).start();
                    createRefreshDialog(RegisterActivity.this);
                }
                break;
        }
    }

    /**
     * Posts the registration JSON off the main thread and hands the result to handler as a Message
     * whose what is the response code.
     */
    class RegisterTask implements Runnable {

        JSONObject requestBody;
        JSONObject response;

        public RegisterTask(JSONObject jo) {
            this.requestBody = jo;
        }

        @Override
        public void run() {
            HttpPostClient hc = new HttpPostClient();
            Message msg = new Message();
            String phoneStr = phoneEdit.getText().toString();
            String pwdStr = passwordEdit.getText().toString();
            try {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Weixue-Version", "ARD 1.0.1");
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // Sends the body with JSON content and accept headers plus a client version
                // header.
                String reply = hc.post("https://api.study-app.example/v3/users", null, headers, requestBody.toString());

                response = new JSONObject(reply);
                // The success field is read as a string, so a JSON boolean true also matches
                // through its string form.
                if(response.getString("success").equals("true")){
                    // Token and uid go into BookManager and saveLocalShare before the message is
                    // sent, so they are stored by the time MainActivity starts.
                    String accessToken =response.getJSONObject("data").getString("access_token");
                    int userId =response.getJSONObject("data").getInt("uid");
                    BookManager.INSTANCE.setUid(userId);
                    BookManager.INSTANCE.setAccessToken(accessToken);
                    saveLocalShare(BaseActivity.accessTokenKey,accessToken,RegisterActivity.this);
                    saveLocalShare(BaseActivity.uidKey,"" + userId,RegisterActivity.this);
                }
                // what comes from the server code even on failure, so handler picks its branch by
                // code alone.
                msg.what = response.getInt("code");
                Bundle bdl = new Bundle();
                bdl.putString("message", response.getString("message"));
                msg.setData(bdl);
            } catch (JSONException e) {
                e.printStackTrace();
                msg.getData().putString("message", "服务器异常");
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                msg.what = 201;
            }
            // Reached after either a normal reply or one of the two handled exceptions.
            handler.sendMessage(msg);
        }
    }

    /**
     * Counts down the resend wait, updating the button text each second and restoring it at the
     * end.
     */
    class ResendTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
         *                          until the countdown is done and {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            updateResendButton(false);
        }

        @Override
        public void onFinish() {
            updateResendButton(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated. Started with 60500 ms, the first tick gives 60. A
            // final tick under 1000 ms gives 0, which restores the button before onFinish does the
            // same.
            long n = millisUntilFinished / 1000;
            if (n == 0) {
                updateResendButton(true);
            } else {
                resendButton.setText(n + "s后重新发送");
            }
        }
    }

    /**
     * Requests an SMS code in the background. The arguments are phone, captcha id and captcha
     * text, and the result is the server code, or -1 on any failure.
     */
    class SmsCodeTask extends AsyncTask<String, String, Integer> {

        private String message;
        /**
         * Shadows the activity's vid, so the background thread writes only this task's copy;
         * onPostExecute copies it across on the main thread after success.
         */
        private int vid;

        @Override
        protected Integer doInBackground(String... params) {
            // The three values are joined into the query string exactly as given.
            String url = "https://api.study-app.example/v2/users/phone?phone="+params[0]+"&cid="+params[1]+"&captcha="+params[2];
            HttpGetClient hc = new HttpGetClient();
            try {
                String reply = hc.get(url, "");
                smsResponse = new JSONObject(reply);
                System.out.println(smsResponse.toString());
                int code = smsResponse.getInt("code");
                boolean success = smsResponse.getBoolean("success");
                if(success){
                    vid = smsResponse.getJSONObject("data").getInt("vid");
                }
                message = smsResponse.getString("message");
                return code;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            super.onPostExecute(resultCode);
            // Only 10000 stores vid and starts a fresh 60.5-second timer. Any other code shows the
            // server message in a toast, or a generic one when that message is null or empty.
            if (resultCode == 10000) {
                RegisterActivity.this.vid = vid;
                countDownTimer = new ResendTimer(60500, 1000);
                countDownTimer.start();
                Toast.makeText(RegisterActivity.this, "短信发送成功，请注意查收。", Toast.LENGTH_SHORT).show();
            } else {
                if (message != null && !message.equals("")) Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                else Toast.makeText(RegisterActivity.this, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取附加验证码图片
     */
    class CaptchaTask extends AsyncTask {

        /**
         * Filled from the captcha reply on the background thread; only captchaId is read outside
         * this task.
         */
        String captchaUrl;
        JSONObject data;

        /**
         * Fetches the captcha data, stores its id in captchaId and downloads the image. Returns
         * null when success is false or anything throws. captchaId is set before the download, so
         * a failed download leaves a new id beside the old image. The arguments are not used.
         */
        protected Drawable loadCaptcha(String... strings) {
            HttpGetClient client = new HttpGetClient();
            try {
                String resJson = client.get("https://api.study-app.example/v2/users/captcha", "");
                JSONObject jo = new JSONObject(resJson);
                // The code value is discarded, but a missing code field still throws and leads to
                // null.
                jo.getInt("code");
                System.out.println(jo.toString());
                boolean success = jo.getBoolean("success");
                if (success) {
                    data = jo.getJSONObject("data");
                    captchaId = data.getInt("id");
                    captchaUrl = data.getString("url");
                    Bitmap bitmap = BitmapLoader.loadBitmap(captchaUrl);
                    BitmapDrawable drawable = new BitmapDrawable(RegisterActivity.this.getResources(), bitmap);
                    return drawable;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showCaptcha(Drawable result) {
            // Stops the spin started in onPreExecute whether or not loading worked.
            refreshCaptchaIcon.clearAnimation();
            if (result == null) {
                Toast.makeText(RegisterActivity.this, "获取附加码失败，请重新获取。", Toast.LENGTH_SHORT).show();
            } else {
                captchaImage.setImageDrawable(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RotateAnimation animation = (RotateAnimation) AnimationUtils.loadAnimation(RegisterActivity.this, R.anim.valid_code_rotate);
            refreshCaptchaIcon.startAnimation(animation);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Both calls in this class pass a String[], so the raw Object[] params is that array
            // and the cast holds.
            return loadCaptcha((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showCaptcha((Drawable) o);
        }
    }

}
