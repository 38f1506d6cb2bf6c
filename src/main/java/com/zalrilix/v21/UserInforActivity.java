/*
 * Lets the user edit profile fields and replace the avatar, sending both changes to the server.
 * initViews fills the six edit fields from BookManager's student info before attaching the shared
 * text watcher, which sets infoChanged. The title bar's save action builds a StudentInfo, checks
 * isComplete and posts it through SaveUserInfoTask, copying it into the shared info only on code
 * 10000. The avatar flow is chained through request codes: the popup starts the camera (2) or the
 * gallery (1), both results go to cropImage (3), and the cropped image is shown and then uploaded
 * on a worker thread whose outcome reaches handler on the main thread.
 */
package com.zalrilix.v21;

import app.book.PhotoPickPopup;
import app.book.BookManager;
import app.book.StudentInfo;
import app.book.WebTool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;
import com.zalrilix.v2.view.CircleImageView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInforActivity extends BaseActivity {

	private LinearLayout titleBarLayout;

	private Uri photoUri;

	PhotoPickPopup headIconPopup;

	Bitmap headBitmap;

	private EditText realNameEdit, schoolEdit, departmentEdit, studentIdEdit,
			professionEdit, nicknameEdit;

	/**
	 * The camera is told to write this file, and request code 2 reads it back from the same
	 * directory.
	 */
	private String photoFileName = "WeixueNewIcon.jpg";
	
	private String headIconDir = Environment.getExternalStorageDirectory()
			.getPath() + "/zalrilix/headIcon/";

	/**
	 * Evaluated when the activity is constructed; for example, uid 42 gives 42.jpg. The crop
	 * output and the upload both use this path.
	 */
	private String headIconFileName = BookManager.INSTANCE.getUid() + ".jpg";

	private CircleImageView headIconView;

	/**
	 * Set by the text watcher on any edit and cleared only after a save returns code 10000, so a
	 * field edited back to its old text still counts as a change.
	 */
	boolean infoChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v21_user_infor_layout);
		initViews();
		// cropImage writes its output into this directory, so the directory is created up front.
		File file = new File(headIconDir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * fill student information
	 */
	void fillUserInfo() {
		StudentInfo info = BookManager.INSTANCE.getStudentInfo();
		if (info != null) {
			realNameEdit.setText(info.getRealname());
			schoolEdit.setText(info.getSchool());
			studentIdEdit.setText(info.getSId());
			departmentEdit.setText(info.getDepartment());
			professionEdit.setText(info.getProfession());
			nicknameEdit.setText(info.getNickname());
		}
	}

	/**
	 * initialize layouts and layout elements
	 */
	void initViews() {
		realNameEdit = (EditText) findViewById(R.id.realname_id);
		schoolEdit = (EditText) findViewById(R.id.school_id);
		departmentEdit = (EditText) findViewById(R.id.department_id);
		studentIdEdit = (EditText) findViewById(R.id.s_id);
		professionEdit = (EditText) findViewById(R.id.profession_id);
		nicknameEdit = (EditText) findViewById(R.id.nickname_id);
		headIconView = (CircleImageView) findViewById(R.id.head_icon);

		titleBarLayout = (LinearLayout) findViewById(R.id.user_infor_title_id);

		multiFunctionTitleBarInLinearLayout(titleBarLayout, "编辑资料",
				R.drawable.done, new SaveClickListener());

		// The fields are filled before the watcher is attached, so the initial setText calls do
		// not mark the form as changed.
		fillUserInfo();

		headIconView.setImageBitmap(BookManager.INSTANCE.getStudentInfo().getImageBitmap());
		
		realNameEdit.addTextChangedListener(textWatcher);
		schoolEdit.addTextChangedListener(textWatcher);
		departmentEdit.addTextChangedListener(textWatcher);
		studentIdEdit.addTextChangedListener(textWatcher);
		professionEdit.addTextChangedListener(textWatcher);
		nicknameEdit.addTextChangedListener(textWatcher);
	}

	/**
	 * listen to the edittext change
	 */
	TextWatcher textWatcher = new TextWatcher() {

		// Holds the field's text as captured in beforeTextChanged; one watcher serves all six
		// fields, and each edit calls before and after in turn on the same field.
		String textBefore;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			textBefore = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			String textAfter = s.toString();
			if (!textBefore.equals(textAfter)) {
				infoChanged = true;
			}
		}
	};

	/**
	 * User Information Save Click Listener
	 */
	class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// No request is sent without a change, and with a change isComplete must pass before
			// the task starts.
			if (infoChanged) {
				StudentInfo info = buildUserInfo();
				if (info.isComplete()) {
					new SaveUserInfoTask(info).execute();
				} else {
					Toast.makeText(UserInforActivity.this, "请完善用户信息后再提交！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(UserInforActivity.this, "信息未修改", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * build and return the fields of the userinformation
	 */
	private StudentInfo buildUserInfo() {
		StudentInfo info = new StudentInfo();
		info.setRealname(realNameEdit.getText().toString());
		info.setNickname(nicknameEdit.getText().toString());
		info.setSchool(schoolEdit.getText().toString());
		info.setSId(studentIdEdit.getText().toString());
		info.setDepartment(departmentEdit.getText().toString());
		info.setProfession(professionEdit.getText().toString());
		// The integral name has no edit field, so it is carried over from the current info and the
		// copy made on success keeps it.
		info.setIntegralName(BookManager.INSTANCE.getStudentInfo().getIntegralName());
		return info;
	}

	/**
	 * save user information
	 */
	class SaveUserInfoTask extends AsyncTask<Void, Integer, Integer> {

		StudentInfo info;

		public SaveUserInfoTask(StudentInfo i) {
			info = i;
		}

		protected Integer saveInfo(Void... params) {

			WebTool webtool = new WebTool();
			// Any failure, including an unparsable response or a missing code key, becomes -1,
			// which handleSaveResult shows as a generic failure.
			Integer result = null;
			try {

				String responseString;
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Weixue-Version", "ARD 1.0.1");
				headers.put("Content-Type", "application/json;charset=utf-8");
				headers.put("Accept", "application/json");
				headers.put("Authorization", "Bearer "
						+ BookManager.INSTANCE.getAccessToken());

				String url = "https://api.service.example/v2/users/" + BookManager.INSTANCE.getUid();

				System.out.println(info.toJson());
				responseString = webtool.request(url, null, headers,
						info.toJson());
				JSONObject object = new JSONObject(responseString);
				System.out.println(object.toString());
				result = object.getInt("code");
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			}
			return result;
		}

		protected void handleSaveResult(Integer result) {
			super.onPostExecute(result);
			// Only 10000 clears infoChanged and copies the submitted values into the shared info;
			// 10004 calls exitAppDialog, 10902 asks for missing details, and every other code
			// shows a retry message.
			switch (result) {
			case 10000:
				infoChanged = false;
				BookManager.INSTANCE.getStudentInfo().copyFrom(info);
				Toast.makeText(UserInforActivity.this, "信息保存成功。", Toast.LENGTH_SHORT)
						.show();
				break;
			case 10902:
				Toast.makeText(UserInforActivity.this, "用户信息不完整,请修改后重新提交。",
						Toast.LENGTH_SHORT).show();
				break;
			case 10004:
				exitAppDialog(UserInforActivity.this);
				break;
			default:
				Toast.makeText(UserInforActivity.this, "操作失败，请重试！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return saveInfo(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleSaveResult(result);
		}
	}

	public void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 1:1 aspect and a 150 by 150 output give a square avatar image.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		// The crop writes to headIconDir plus headIconFileName, the same file uploadHeadIcon later
		// reads; keeping the URI in photoUri lets request code 3 find it.
		photoUri = Uri.parse("file:///" + headIconDir + headIconFileName);
		System.out.println(photoUri.getPath());
		intent.putExtra("output", photoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				// A gallery pick returns the chosen image's URI in the result intent.
				cropImage(imageReturnedIntent.getData());
				break;
			case 2:
				// The camera wrote to the fixed file passed as EXTRA_OUTPUT, so the image is read
				// from that file rather than from the result intent.
				cropImage(Uri.fromFile(new File(Environment
						.getExternalStorageDirectory() + "/zalrilix/camera/",
						photoFileName)));
				break;
			case 3:
				if (imageReturnedIntent != null) {
					try {
						// The image is read from photoUri, the crop output file, not from the
						// returned intent.
						InputStream in = getContentResolver().openInputStream(photoUri);
						headBitmap = BitmapFactory.decodeStream(in);
						in.close();
						// The upload runs on its own thread because network calls are not allowed
						// on the main thread; it reports back through handler.
						new Thread(new Runnable() {

							@Override
							public void run() {
								uploadHeadIcon();
							}
						}).start();

					} catch (IOException e) {
						e.printStackTrace();
					}
					headIconView.setImageBitmap(headBitmap);
					// headIconPopup stays open through the camera or gallery step and the crop
					// step, and is dismissed only here.
					headIconPopup.dismiss();
				}
				break;
			}
		}
	}

	/**
	 * Sends the uid and the cropped avatar file as a multipart POST and passes the first response
	 * line to handler; it returns true in every case, and the outcome travels in msg.what, 1 when
	 * a response was read and -1 on any exception.
	 */
	private boolean uploadHeadIcon() {
		Message msg = new Message();

		HttpURLConnection conn = null;
		try {
			URL url = new URL("https://api.service.example/v2/image");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			// Chunked mode streams the body in 128 KB chunks instead of buffering it to compute a
			// length.
			conn.setChunkedStreamingMode(128 * 1024);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST"); // Post方式
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Weixue_Version", "ARD2.0.1");

			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization",
					"Bearer " + BookManager.INSTANCE.getAccessToken());

			// Content-Type:multipart/form-data; boundary=
			String BOUNDARY = "******"; // 定义数据分隔线
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + BOUNDARY);

			// 首先组拼文本类型的参数
			StringBuilder sb = new StringBuilder();
			// Each part starts with -- plus the boundary and CRLF, followed by its headers, a
			// blank line and the content; this first part carries the uid as plain text.
			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"uid\""
					+ "\r\n");
			sb.append("\r\n");
			sb.append(BookManager.INSTANCE.getUid() + "\r\n");

			sb.append("--");
			sb.append(BOUNDARY);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"imagefile\"; filename=\""
					+ headIconDir + headIconFileName + "\"\r\n");
			sb.append("\r\n");

			DataOutputStream outStream = new DataOutputStream(
					conn.getOutputStream());
			outStream.writeBytes(sb.toString());

			// 原始数据

			FileInputStream fis = new FileInputStream(headIconDir
					+ headIconFileName);
			byte[] buffer = new byte[8192]; // 8k
			int count = 0;
			try {
				while ((count = fis.read(buffer)) != -1) {
					outStream.write(buffer, 0, count);
				}
			} finally {
				fis.close();
			}

			outStream.writeBytes("\r\n");
			// The closing delimiter is the boundary followed by --, which ends the multipart body.
			outStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");
			outStream.flush();
			outStream.close();

			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			// Only the first line of the response is read, so the JSON reply has to fit on one
			// line.
			String result = br.readLine();

			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			msg.setData(bundle);

			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			msg.what = -1;
		} finally {
			if (conn != null)
				conn.disconnect();
			// Sent from finally, so handler gets a message on both success and failure.
			handler.sendMessage(msg);
		}

		return true;
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can show toasts.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject json = null;
			try {
				if (msg.what == 1) {
					String result = msg.getData().getString("result");
					json = new JSONObject(result);
					// Code 10000 stores the avatar URL returned in data, 10004 calls
					// exitAppDialog, and other codes and failed uploads show the retry message,
					// while a JSON parse error shows nothing.
					switch (json.getInt("code")) {
					case 10000:
						
						// modify user profile
						String headIcon = json.getString("data");

						BookManager.INSTANCE.getStudentInfo().setAvatarUrl(headIcon);
						Toast.makeText(UserInforActivity.this, "头像上传成功！",
								Toast.LENGTH_SHORT).show();
						break;

					case 10004:
						exitAppDialog(UserInforActivity.this);
						break;

					default:
						Toast.makeText(UserInforActivity.this, "操作失败，请重试！",
								Toast.LENGTH_SHORT).show();
						break;
					}

				} else {
					Toast.makeText(UserInforActivity.this, "操作失败，请重试！",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 头像被单击
	 */
	public void onClickHeadIcon(View v) {
		HideKeyboard(v);

		switch (v.getId()) {
		case R.id.head_icon:

			// A new popup is created on each tap and kept in headIconPopup, so onActivityResult
			// can dismiss it after cropping.
			headIconPopup = new PhotoPickPopup(this);
			headIconPopup
					.showAtLocation((View) findViewById(R.id.head_icon),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
							0, 0); // 设置layout在PopupWindow中显示的位置
			headIconPopup.setClickListener(new PhotoPickPopup.ClickListener() {

				@Override
				public void onPhotoChosen(View v) {
					switch (v.getId()) {
					case R.id.btn_take_photo:
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera directory is created before launch because the camera writes
						// directly to the EXTRA_OUTPUT file.
						String path = Environment.getExternalStorageDirectory()
								+ "/zalrilix/camera/";
						File file = new File(path);
						if (!file.exists()) {
							file.mkdirs();
						}
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(path, photoFileName)));
						startActivityForResult(intent, 2);
						break;

					case R.id.btn_pick_photo:
						Intent pickIntent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						pickIntent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						// Falls through to default, which only breaks.
						startActivityForResult(pickIntent, 1);

					default:
						break;
					}
				}
			});

			headIconPopup.setCancelListener(new PhotoPickPopup.CancelListener() {

				@Override
				public void onCancelled(View v) {
					headIconPopup.dismiss();
				}

			});
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity itself, rather than being consumed by a child view, call
		// HideKeyboard before the default handling.
		HideKeyboard(realNameEdit);
		return super.onTouchEvent(event);
	}
}
