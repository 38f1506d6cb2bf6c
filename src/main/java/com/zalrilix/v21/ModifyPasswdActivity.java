/*
 * Collects the old, new and repeated passwords and keeps the submit button disabled, with a tip,
 * while any of them is empty. On submit it checks that the new fields match and differ from the
 * old password. PasswordChangeTask then posts both passwords as JSON through NetworkClient with a
 * bearer token and turns the returned code into a toast or the exit dialog.
 */
package com.zalrilix.v21;

import app.book.BookManager;
import app.NetworkClient;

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

public class ModifyPasswdActivity extends BaseActivity {
	private TextView wrongTipText;
	private EditText oldPasswdEdit;
	private EditText newPasswdEdit;
	private EditText repeatPasswdEdit;
	private ViewGroup titleLayout;
	private Button submitButton;

	/**
	 * One watcher is shared by all three fields, so any edit re-checks all of them. The first
	 * empty field, in the order old, new, repeat, sets the tip.
	 */
	TextWatcher passwordWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String old = oldPasswdEdit.getText().toString();
			String pwd1 = newPasswdEdit.getText().toString();
			String pwd2 = repeatPasswdEdit.getText().toString();
			if (old.equals("")) {
				showErrorTip("请输入旧密码");
			} else if (pwd1.equals("")) {
				showErrorTip("请输入新密码");
			} else if (pwd2.equals("")) {
				showErrorTip("请再次输入新密码");
			} else {
				enableSubmit();
			}
		}
	};
	/**
	 * Sets the tip, greys the button and makes it unclickable; enableSubmit undoes each of these
	 * steps.
	 */
	void showErrorTip(String tip) {
		wrongTipText.setText(tip);
		submitButton.setBackground(getResources().getDrawable(
				R.drawable.fill_text_before));
		submitButton.setTextColor(getResources().getColor(R.color.app_main_666));
		submitButton.setClickable(false);
	}

	void enableSubmit() {
		wrongTipText.setText("");
		submitButton.setBackground(getResources().getDrawable(
				R.drawable.fill_text_after));
		submitButton
				.setTextColor(getResources().getColor(R.color.white));
		submitButton.setClickable(true);
	}


	/**
	 * params[0] is the old password and params[1] the new one, matching execute(old, pwd1).
	 */
	class PasswordChangeTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			NetworkClient client = new NetworkClient();
			try {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Weixue-Version", "ARD 1.0.1");
				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json");
				headers.put("Authorization",
						"Bearer " + BookManager.INSTANCE.getAccessToken());
				JSONObject postObj = new JSONObject();
				postObj.put("old_password", params[0]);
				postObj.put("new_password", params[1]);
				String url = "https://api.service.example/v2/users/updatepw";
				String result = client.post(url, null, headers,
						postObj.toString());
				JSONObject obj = new JSONObject(result);
				System.out.println(obj.toString());
				// Returns the server's code. A JSON parse failure or a connect timeout returns -1,
				// which falls to the default retry toast.
				return obj.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// 10000 reports success but keeps the screen open; 12701 means a wrong old password;
			// 12702 means the new password's format was rejected; 10004 opens the exit dialog.
			switch (result) {
			case 10000:
				Toast.makeText(ModifyPasswdActivity.this, "修改密码成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 12701:
				Toast.makeText(ModifyPasswdActivity.this, "旧密码输入错误，请重新输入。",
						Toast.LENGTH_SHORT).show();
				break;
			case 12702:
				Toast.makeText(ModifyPasswdActivity.this,
						"密码格式错误，请输入六位以上数字、字母、符号组合。",
						Toast.LENGTH_SHORT).show();
				break;
			case 10004:
                exitAppDialog(ModifyPasswdActivity.this);
				break;
			default:
				Toast.makeText(ModifyPasswdActivity.this, "操作失败，请重试！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	void initViews() {
		oldPasswdEdit = (EditText) findViewById(R.id.old_passwd_id);
		newPasswdEdit = (EditText) findViewById(R.id.new_passwd_id);
		repeatPasswdEdit = (EditText) findViewById(R.id.repeat_passwd_id);
		submitButton = (Button) findViewById(R.id.submit_id);
		wrongTipText = (TextView) findViewById(R.id.wrong_tip_id);
		titleLayout = (LinearLayout)findViewById(R.id.passwd_title_id);
		setTitleBar(titleLayout, "修改密码", false);
		oldPasswdEdit.addTextChangedListener(passwordWatcher);
		newPasswdEdit.addTextChangedListener(passwordWatcher);
		repeatPasswdEdit.addTextChangedListener(passwordWatcher);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v21_modify_passwd_layout);
		initViews();
	}

	/**
	 * The checks run in order: if the two new fields differ, a tip is shown and nothing is sent;
	 * if the new password equals the old one, a toast is shown and nothing is sent; otherwise the
	 * task starts. The watcher disables the button while any field is empty.
	 */
	public void onSubmitBtnClick(View view) {
		String old = oldPasswdEdit.getText().toString();
		String pwd1 = newPasswdEdit.getText().toString();
		String pwd2 = repeatPasswdEdit.getText().toString();
		if (!pwd1.equals(pwd2)) {
			wrongTipText.setText("两次输入的新密码不同");
			return;
		}
		wrongTipText.setText("");
		if (old.equals(pwd1)) {
			Toast.makeText(this, "新密码不能和旧密码相同，请重新输入。", Toast.LENGTH_SHORT).show();
			return;
		} 
		new PasswordChangeTask().execute(old,pwd1);
	}
}
