/*
 * Signs a user in with a phone number and password, then loads that user's profile in the
 * background. A click on the login button checks the fields. A plain thread then posts the
 * credentials as JSON, stores the returned uid and access token in BookManager and in local
 * storage, and sends one status code to the handler. The handler runs on the thread that built the
 * activity. On code 200 it opens MainActivity, starts UserInfoTask and finishes; any other code
 * shows a toast and turns the button back on. UserInfoTask fills the shared user field and passes
 * the avatar URL to AvatarLoadTask, which completes that same object.
 */
package com.zalrilix.activity;

import app.book.BitmapLoader;
import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.HttpPostClient;
import app.book.StudentInfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.v21.ResetVerifyCodeActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/** 登录界面，如果登录失败，那么显示登录失败的原因，同时允许注册和重置密码 */
public class LoginActivity extends BaseActivity{
	/**
	 * Points at the most recently created login screen; it is set in onCreate and never cleared
	 * here.
	 */
	public static LoginActivity instance = null;
    private EditText phoneEdit, passwordEdit;
    private Button loginButton, registerButton;
    private Button previewPswButton;
    /**
     * Shared by UserInfoTask, which creates and fills it, and AvatarLoadTask, which adds the
     * bitmap to it later.
     */
    StudentInfo user;
    JSONObject loginResponse;
    /**
     * True while the password field masks its text; the preview button flips it.
     */
    boolean passwordHidden = true;

	private ViewGroup titleBar;
	
	/**
	 * Status codes from the login thread: 200 success, 201 connect timeout, 202 a reply that could
	 * not be parsed or lacked a required field, -1 the server reported failure. Any other value
	 * only dismisses the dialog.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			refreshDialog.dismiss();
			Log.e("pppppppppppp", msg.what + "");
			switch(msg.what){
			case 200:
				closeRefreshDialog();
				Toast.makeText(LoginActivity.this,
						"登录成功,欢迎使用书伴！", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				// The profile URL uses the uid that the login thread stored just before it sent
				// 200, so this must run after that store.
				new Thread(new UserInfoTask("https://api.service.example/v3/users/info/" + BookManager.INSTANCE.getUid())).start();
				LoginActivity.this.finish();
				break;
			case 201://连接超时
				Toast.makeText(LoginActivity.this,
						"连接超时，请联系客服", Toast.LENGTH_LONG).show();
				loginButton.setEnabled(true);
				break;
			case 202:
				Toast.makeText(LoginActivity.this,
						"登录错误，请联系客服", Toast.LENGTH_LONG).show();
				loginButton.setEnabled(true);
				break;
			case -1:
				Toast.makeText(LoginActivity.this,
						"登录失败，请检查手机号和密码", Toast.LENGTH_LONG).show();
				loginButton.setEnabled(true);
				break;
			}
		}
		
	};
	
	private void initViews(){
		titleBar = (LinearLayout) findViewById(R.id.login_title);
		previewPswButton = (Button) findViewById(R.id.activity_login_previewpsw);
		registerButton = (Button) findViewById(R.id.title_action);
		registerButton.setVisibility(View.VISIBLE);
		registerButton.setText("注册");
		setTitleBar(titleBar, "登录", true);
		phoneEdit = (EditText) findViewById(R.id.phone);
		passwordEdit = (EditText) findViewById(R.id.psd);
		loginButton = (Button) findViewById(R.id.login);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		instance = this;
		initViews();
		//登录按钮的事件监听
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields must be non-empty, and the phone number must be exactly 11
				// characters. A 10-character entry gets the second toast and sends no request.
				if (passwordEdit.getText().length() <= 0 || phoneEdit.getText().length() <= 0) {
					Toast.makeText(LoginActivity.this, "用户名和手机都不能为空", Toast.LENGTH_LONG).show();
				} else if(phoneEdit.getText().length()!=11) {
					Toast.makeText(LoginActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
				} else {
					// Disabled so a second request can't start while one is running. Each failure
					// path below and in the handler turns it back on; success finishes the
					// activity instead.
					loginButton.setEnabled(false);
					if(!checkNetwork()) {
						loginButton.setEnabled(true);
						return;
					}
					createRefreshDialog(LoginActivity.this);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							String phone = phoneEdit.getText().toString();
				        	String password = passwordEdit.getText().toString();
				        	
				        	HttpPostClient httpPostClient = new HttpPostClient();
				        	Message msg = new Message();
							try {
								Map<String, String> headerMap = new HashMap<String, String>();
								headerMap.put("Weixue-Version", "ARD 1.0.1");
								headerMap.put("Content-Type", "application/json");
								headerMap.put("Accept", "application/json");
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("phone", phone);
								jsonObject.put("password", password);
								// A reply that is not JSON text raises JSONException and ends as
								// code 202.
								loginResponse = new JSONObject(httpPostClient.post("https://api.service.example/v2/users/login", null, headerMap, jsonObject.toString()));
								Log.e("login", "success=" + loginResponse.optString("success"));
								// getString also returns "true" when the value is a JSON boolean,
								// so a boolean or a string true both count as success and anything
								// else gives -1. A missing key throws and gives 202.
								if (loginResponse.getString("success").equals("true")) {
									// Both data.access_token and data.uid are required. If either
									// is missing the request ends as 202 and nothing is stored,
									// because the stores come after these reads.
									String accessToken = loginResponse.getJSONObject("data").getString("access_token");
									int uid = loginResponse.getJSONObject("data").getInt("uid");
									BookManager.INSTANCE.setUid(uid);
									// The access token is kept through setAccessToken, and
									// UserInfoTask reads it back with getAccessToken for its
									// request.
									BookManager.INSTANCE.setAccessToken(accessToken);
									// Also saved under the BaseActivity keys, with the uid written
									// as its decimal text.
									saveLocalShare(BaseActivity.accessTokenKey, accessToken, LoginActivity.this);
									saveLocalShare(BaseActivity.uidKey, uid+"", LoginActivity.this);
									msg.what = 200;
								}else{
									msg.what = -1;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								msg.what = 202;
							} catch (ConnectTimeoutException e) {
								e.printStackTrace();
								msg.what = 201;//连接超时
							}
				        	// Sent once per request, whichever branch set the code.
				        	handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});
		
		previewPswButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first click reveals the text, because the field starts out masked.
				if (passwordHidden) {
					passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					previewPswButton.setBackgroundResource(R.drawable.passwordpreview);
				} else {
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					previewPswButton.setBackgroundResource(R.drawable.passwordhide);
				}
				passwordHidden = ! passwordHidden;
				passwordEdit.postInvalidate();
				// The caret is put at the end of the text, so with a six-character password it
				// sits after the sixth character.
				CharSequence txt = passwordEdit.getText();
				if (txt instanceof Spannable) {
					Spannable spt = (Spannable)txt;
					Selection.setSelection(spt, txt.length());
				}
			}
		});
	
	}

	/**
	 * Chooses the screen by the clicked view's id; any id other than these two is ignored.
	 */
	public void onResetClick(View v){
		switch(v.getId()){
		case R.id.reg_id:
			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			break;
		case R.id.reset_id:
			startActivity(new Intent(LoginActivity.this, ResetVerifyCodeActivity.class));
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false, so the touch is not reported as consumed once the keyboard is hidden.
		HideKeyboard(titleBar);
		return false;
	}

	/**
	 * Loads the avatar off the main thread. onPostExecute attaches it to the shared user and
	 * stores the student info again.
	 */
	class AvatarLoadTask extends AsyncTask<String, Integer, Bitmap> {
		protected Bitmap doInBackground(String...params) {
			// Only the first argument, the image URL, is used.
			return BitmapLoader.loadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			user.setImageBitmap(result);
			// Stored again so the shared info now carries the bitmap set on the line above.
			BookManager.INSTANCE.setStudentInfo(user);
		}
	}

	/**
	 * Fetches the profile with the stored token. Errors and a false success are only logged,
	 * leaving the student info unchanged.
	 */
	class UserInfoTask implements Runnable{
		String url;
		public UserInfoTask(String url){
			this.url = url;
		}

		@Override
		public void run() {
			HttpGetClient httpGetClient = new HttpGetClient();
			try {
				// The GET carries the token saved at login.
				JSONObject response = new JSONObject(httpGetClient.get(url, BookManager.INSTANCE.getAccessToken()));
				int code = response.getInt("code");
				// getBoolean accepts a JSON boolean or the strings true and false; any other value
				// throws and is only logged.
				boolean success = response.getBoolean("success");
				if (success){
					// optJSONObject gives null when data is absent or not an object, which takes
					// the default-avatar branch below.
					JSONObject data = response.optJSONObject("data");
					if (data != null) {
						user = new StudentInfo();
						// Each of these keys is required. A missing one throws before
						// setStudentInfo, so the shared info is not replaced.
						user.setRealname(data.getString("realname"));
						user.setDepartment(data.getString("department"));
						user.setSId(data.getString("s_id"));
						user.setNickname(data.getString("nickname"));
						user.setProfession(data.getString("profession"));
						user.setSchool(data.getString("school"));
						user.setIntegralName(data.getString("integral_name"));

						String headImageUrl = data.getString("image_url");
						// An empty image_url falls back to the default head image.
						if (headImageUrl.equals("")) {
							headImageUrl = "http://download.assets.example/headimage/moren.png";
						}
						user.setAvatarUrl(headImageUrl);
						// The info is published right away without a bitmap, so its text fields
						// are available before the avatar finishes loading.
						new AvatarLoadTask().executeOnExecutor(Executors.newCachedThreadPool(), headImageUrl);
						BookManager.INSTANCE.setStudentInfo(user);
					} else {
						// Without data only the default avatar URL is set; the text fields are
						// left unset.
						user = new StudentInfo();
						user.setAvatarUrl("http://download.assets.example/headimage/moren.png");
						new AvatarLoadTask().executeOnExecutor(Executors.newCachedThreadPool(), "http://download.assets.example/headimage/moren.png");
						BookManager.INSTANCE.setStudentInfo(user);
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
