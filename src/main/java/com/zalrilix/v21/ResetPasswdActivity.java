/*
 * Handles the final step of a password reset. The user types a new password twice, and the submit
 * button becomes clickable only once both fields are non-empty. On submit, the two values are
 * compared, and if they match, a background task posts the phone, the verification id and the
 * password as JSON. The phone and vid arrive as string extras named "phone" and "vid", which
 * ResetVerifyCodeActivity puts into its Intent. The numeric "code" in the reply picks the toast
 * that is shown and decides whether the screen closes.
 */
package com.zalrilix.v21;

import app.book.HttpPostClient;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class ResetPasswdActivity extends BaseActivity {
	/**
	 * One watcher is shared by both inputs, and each time it reads both fields, so the button
	 * state always reflects the pair. The new-password field is checked first, so when both are
	 * empty the tip asks for the new password.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {		}

		@Override
		public void afterTextChanged(Editable s) {
			//获得对应的数据
			String newPasswd = newPasswordInput.getText().toString();
			String repeatPasswd = repeatPasswordInput.getText().toString();
			//判断数据的合法性，并显示提示
			if(newPasswd.equals("")){
				showTip("请输入新密码");
			}else if(repeatPasswd.equals("")){
				showTip("请再次输入新密码");
			}else{
				enableSubmit();
			}
		}
		
	};
	
	/**
	 * Sets the tip text and greys out the submit button with setClickable(false), so taps do
	 * nothing until enableSubmit runs.
	 */
	void showTip(String msg){
		tipView.setText(msg);
		submitButton.setBackground(getResources().getDrawable(R.drawable.fill_text_before));
		submitButton.setTextColor(getResources().getColor(R.color.app_main_666));
		submitButton.setClickable(false);	
	}
	
	/**
	 * Clears any tip and restores the active look and clickability of the submit button.
	 */
	void enableSubmit(){
		tipView.setText("");
		submitButton.setBackground(getResources().getDrawable(R.drawable.fill_text_after));
		submitButton.setTextColor(getResources().getColor(R.color.white));
		submitButton.setClickable(true);
	}
	
	/**
	 * Must run after setContentView, because every findViewById here looks up views in that
	 * layout.
	 */
	void bindViews(){
		//获取编辑框
		newPasswordInput = (EditText) findViewById(R.id.new_pd_id);
		repeatPasswordInput = (EditText) findViewById(R.id.repeat_pd_id);
		//修改密码按钮
		submitButton = (Button) findViewById(R.id.reset_pd_id);
		tipView = (TextView) findViewById(R.id.tip_id);
		titleBar = (LinearLayout) findViewById(R.id.reset_title3_id);
		setTitleBar(titleBar, "重置密码", false);
		//对两次输入的框进行监听，是否输入了新密码
		newPasswordInput.addTextChangedListener(textWatcher);
		repeatPasswordInput.addTextChangedListener(textWatcher);
		//获得上一个活动传入的手机号码和验证码id
		Intent intent = getIntent();
		// getStringExtra returns null if the extra is absent. The vid stays a string here and is
		// parsed to an int only when the request is built.
		phone = intent.getStringExtra("phone");
		vid = intent.getStringExtra("vid");
	}
	
	private EditText newPasswordInput;
	private EditText repeatPasswordInput;
	private Button submitButton; //修改密码按钮
	private TextView tipView; //提示
	private ViewGroup titleBar;
	
	private String phone;
	private String vid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v21_reset_passwd_step3);
		//绑定控件
		bindViews();
	}

	//点击提交密码的按钮
	public void onSubmitPasswdClick(View v) {
		//获取到两次密码的值
		String passwd1 = newPasswordInput.getText().toString();
		String passwd2 = repeatPasswordInput.getText().toString();		
		//判断两个输入框的密码是否相同，相同的话就提交到后台
		if(passwd1.equals(passwd2)){
			tipView.setText("");
			//向后台提交新密码,以异步方式执行
			new SubmitPasswordTask().execute(phone, vid, passwd1);
		}else{
			tipView.setText("两次输入的新密码不同");
		}
		
	}
	
	//以异步方式Post到API接口
	class  SubmitPasswordTask extends AsyncTask<String, Void, Integer>{
		//提交网络请求是在后台
		@Override
		protected Integer doInBackground(String... params) {
			return submitNewPassword(params);
		}
		//提交网络请求，返回错误码
		protected Integer submitNewPassword(String... params) {
			String result;
			int code = -1;
			HttpPostClient hpc = new HttpPostClient();
			try
			{
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Weixue-Version", "ARD 1.0.1");
				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json");
				
				JSONObject params_json = new JSONObject();
				params_json.put("phone", params[0]);
				// The vid is sent as a JSON number, so an extra of "42" becomes 42 in the body.
				params_json.put("vid", Integer.parseInt(params[1]));
				params_json.put("password", params[2]);
				
				result = hpc.post("https://api.studyapp.example/v2/users/findpw", null, headers, params_json.toString());

				JSONObject jsonResult = new JSONObject(result);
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
		//在前台UI上显示提交密码返回的结果
		@Override
		protected void onPostExecute(Integer code) {
            // onPostExecute runs on the UI thread, which is why showResult may show toasts and
            // finish the activity.
            super.onPostExecute(code);		
			showResult(code);
		}
		
		protected void showResult(Integer code){
			switch(code){
			// On success the activity finishes. Any other code leaves the screen open so the user
			// can retry.
			case 10000:
				//修改密码成功
				Toast.makeText(ResetPasswdActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
				ResetPasswdActivity.this.finish();
				break;
			case 13001:
				//密码格式错误
				Toast.makeText(ResetPasswdActivity.this, "密码格式错误，请输入六位以上数字、字母、符号组合。", Toast.LENGTH_SHORT).show();
				break;
			default:
				//请求异常
				Toast.makeText(ResetPasswdActivity.this, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	}
}
