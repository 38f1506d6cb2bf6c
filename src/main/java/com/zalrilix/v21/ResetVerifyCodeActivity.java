/*
 * Handles the middle step of a password reset. Tapping the send button builds a GET URL from the
 * typed phone, runs SendCodeTask in the background, and starts a 60-second countdown that disables
 * resending. A successful send stores the server's verification id in the vid field. Once the code
 * box is non-empty, tapping next runs VerifyCodeTask, which posts the phone, vid and code. On code
 * 10000 it opens ResetPasswdActivity with the phone and vid as extras and closes this screen.
 * Until a send succeeds, vid keeps its default of 0, and that is the value the verify request
 * carries.
 */
package com.zalrilix.v21;

import app.book.HttpGetClient;
import app.book.HttpPostClient;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetVerifyCodeActivity extends BaseActivity {
	//验证码的ID
	int vid;
	
	private EditText codeInput; //验证码编辑框
	private EditText phoneInput; //电话编辑框
	private Button sendCodeButton;
	private Button nextButton;	
	private TextView tipView;
	private ViewGroup titleBar;
	/**
	 * Holds the most recently started countdown so that onDestroy can cancel it.
	 */
	private CountDownTimer codeTimer;
	
	//验证码editText文本改变的监听事件
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			//验证码框的文字改变后，判断文字是否为空 为空则 下一步按钮状态为false
            if (s.toString().equals("")) {
            	disableNextButton();
            } else{
            	enableNextButton();
            }			
		}
	};
	
	/**
	 * The disabled state writes a fixed 60-second label, which each onTick then overwrites with
	 * the live count.
	 */
	private void setResendButtonState(boolean isEnabled) {
        if (! isEnabled) {
        	sendCodeButton.setText("60秒后重新发送");
        	sendCodeButton.setClickable(false);
        	sendCodeButton.setTextColor(getResources().getColor(R.color.app_main_666));
        	sendCodeButton.setBackgroundResource(R.drawable.verify_code_back_grey);
        } else {
        	sendCodeButton.setText("获取验证码");
    		sendCodeButton.setTextColor(getResources().getColor(R.color.white));
        	sendCodeButton.setClickable(true);
        	sendCodeButton.setBackgroundResource(R.drawable.verify_code_back_red);
        }
    }
	
	//下一步按钮可使用
	void enableNextButton(){
		nextButton.setBackground(getResources().getDrawable(R.drawable.fill_text_after));
		nextButton.setTextColor(getResources().getColor(R.color.white));
		nextButton.setClickable(true);		
	}
	//下一步按钮不可使用
	void disableNextButton(){
		nextButton.setBackground(getResources().getDrawable(R.drawable.fill_text_before));
		nextButton.setTextColor(getResources().getColor(R.color.app_main_666));
		nextButton.setClickable(false);		
	}	
	
	//绑定编辑框和控件
	void bindViews() {
		codeInput = (EditText) findViewById(R.id.verify_code_id);
		nextButton = (Button) findViewById(R.id.verify_next_id);
		sendCodeButton = (Button) findViewById(R.id.verify_btn_id);
		phoneInput = (EditText) findViewById(R.id.reset_phone_id);
		tipView = (TextView) findViewById(R.id.tips2_id);
		titleBar = (LinearLayout) findViewById(R.id.reset_title2_id);
		setTitleBar(titleBar, "找回密码", false);
		//对验证码编辑框文字是否为空  进行监听
		codeInput.addTextChangedListener(textWatcher);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v21_reset_passwd_step2);
		//绑定控件
		bindViews();
	}

	@Override
	protected void onDestroy() {
		if (codeTimer != null)
			codeTimer.cancel();
		super.onDestroy();
	}
	
	//发送验证码按钮点击请求
	public void onVerifyBtnClick(View v) {	
		//获取手机号码
		String phone = phoneInput.getText().toString();
		//根据点击的不同按钮做出响应
		switch (v.getId()) {			//点击下一步按钮
		case R.id.verify_next_id:
			//异步验证输入的验证码是否有效
			new VerifyCodeTask().execute(phone, vid + "", codeInput.getText().toString());
			break;
		case R.id.verify_btn_id:		//点击发送验证码按钮
			// Uri.encode percent-escapes the phone, so characters such as '+' or spaces don't
			// break the query string.
			String url = "https://api.studyapp.example/v2/users/vcode?phone=" + Uri.encode(phone);
			//使用异步方式请求发送验证码
			new SendCodeTask(url).execute();
			// The countdown starts right after the task is launched, whatever the send result
			// turns out to be. Using 60500 ms makes the first tick show 60 (60500 / 1000 = 60)
			// instead of 59.
			codeTimer = new CodeCountdownTimer(60500, 1000).start();
			break;
		}
	}
	
	//验证验证码是否存在的异步操作
	class VerifyCodeTask extends AsyncTask<String, Void, Integer>{
		
		@Override
		protected Integer doInBackground(String... params) {
			return requestVerify(params);
		}
		
		/**
		 * Returns -1 when the reply can't be parsed, lacks "code", or the connection times out,
		 * which leads to the default toast.
		 */
		protected Integer requestVerify(String... params){
			String result;
			Integer code = -1;;
			HttpPostClient hpc = new HttpPostClient();
			try
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Weixue-Version", "ARD 1.0.1");
				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json");
				
				JSONObject params_json = new JSONObject();
				params_json.put("phone", params[0]);
				params_json.put("vid", params[1]);
				params_json.put("vcode", params[2]);
				
				result = hpc.post("https://api.studyapp.example/v2/users/verify", null, headers, params_json.toString());

				JSONObject jsonResult = new JSONObject(result);
				System.out.println(params_json.toString());
				System.out.println(jsonResult.toString());
				code = jsonResult.getInt("code");
			}
			catch (JSONException e){
				e.printStackTrace();
			}
			catch (ConnectTimeoutException e)
			{
				e.printStackTrace();
			}
			return code;
		}
		
		@Override
		protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
			showVerifyResult(code);
		}
		
		/**
		 * The phone is read from the input again at result time, so any edit made while the
		 * request ran is what goes forward. ResetPasswdActivity parses the vid extra back with
		 * Integer.parseInt.
		 */
		protected void showVerifyResult(Integer code){
			switch(code){
		    case 10000:
		    	//验证成功，转到重置密码页面
		    	Intent resetPasswd = new Intent(ResetVerifyCodeActivity.this, ResetPasswdActivity.class);
		    	resetPasswd.putExtra("phone", phoneInput.getText().toString());
		    	resetPasswd.putExtra("vid", vid + "");
		    	startActivity(resetPasswd);
		    	ResetVerifyCodeActivity.this.finish();
		    	break;
		    // A wrong code only shows a toast, and the screen stays open for another try.
		    case 12901:
		    	Toast.makeText(ResetVerifyCodeActivity.this, "验证码错误，请重新验证。", Toast.LENGTH_SHORT).show();
		    	break;
		    default:
		    	//异常时的Toast提示
		    	Toast.makeText(ResetVerifyCodeActivity.this, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
		    	break;
			}
			
		}
	}
	
	//发送确认验证码URL的异步操作
	class SendCodeTask extends AsyncTask<Void, Void, Integer>{	
		String url;
		/**
		 * The URL is built on the UI thread and passed in here because doInBackground takes no
		 * arguments.
		 */
		public SendCodeTask(String url) {
			super();
			this.url = url;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			return requestSendCode(params);
		}		
		//请求发送找回密码的验证码
		protected Integer requestSendCode(Void... params){
			JSONObject result;
			Integer code = -1;
			HttpGetClient hpc = new HttpGetClient();
			
			try
			{	
				result = new JSONObject(hpc.get(url, ""));
				Log.e("找回密码", "" + result);
				code = result.getInt("code");				
				System.out.println(result.toString());
				//成功时保存验证码的ID
				if (code == 10000)
				{
					// getJSONObject throws JSONException if "data" is missing. By then code is
					// already 10000, so the success toast still appears while vid stays unchanged.
					JSONObject data_json = result.getJSONObject("data");
					//获得验证码的ID
					vid = data_json.getInt("vid");
					
				}
			}
			catch (JSONException e){
				e.printStackTrace();
			}
			catch (ConnectTimeoutException e)
			{
				e.printStackTrace();
			}
			return code;
		}
		
		@Override
		protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
			showSendResult(code);
		}
		
		protected void showSendResult(Integer code){
			// 12801 and 12802 are specific phone errors. Every other code, including -1, falls to
			// the generic failure toast.
			switch(code){
		    case 10000:
		    	//操作成功，提示验证码已经发送
		    	Toast.makeText(ResetVerifyCodeActivity.this, "短信验证码已经发送，请注意查收。", Toast.LENGTH_SHORT).show();
		    	break;
		    case 12801:
		    	Toast.makeText(ResetVerifyCodeActivity.this, "手机号码错误，请输入正确手机号。", Toast.LENGTH_SHORT).show();
		    	break;
		    case 12802:
		    	Toast.makeText(ResetVerifyCodeActivity.this, "该手机号还未注册过，请先注册。", Toast.LENGTH_SHORT).show();
		    	break;
		    default:
		    	//异常时的Toast提示
		    	Toast.makeText(ResetVerifyCodeActivity.this, "操作失败，未知错误！", Toast.LENGTH_SHORT).show();
		    	break;
			}
			
		}
	}
	
	/**
	 * The constructor itself disables the resend button, so the grey state appears as soon as the
	 * timer object is created, before start() runs.
	 */
	class CodeCountdownTimer extends CountDownTimer {
        
        public CodeCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            //获得校验码获取按钮被点击发送验证码后的操作
            setResendButtonState(false);
        }

        @Override
        public void onFinish() {
            setResendButtonState(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 59999 ms shows 59. Any remaining time under 1000 ms
            // gives 0, which re-enables the button on the last tick before onFinish does it again.
            long m = millisUntilFinished / 1000;
            if (m == 0) {
                setResendButtonState(true);
            } else {
                sendCodeButton.setText(m + "s后重新发送");
            }
        }
    }

}
