/*
 * Shows one teacher's profile, picked by the "uid" int extra, and lets the current user follow
 * that teacher. onCreate reads the uid, binds the views and starts a TeacherInfoTask on a plain
 * thread. That task fetches the profile and posts a Message to the handler, which fills the name,
 * school, info rows, follow button and avatar on the UI thread. The follow button runs a
 * FollowTask, which posts the follow request and sets the button from the returned code. In both
 * paths 10000 means success and 10004 opens the exit dialog; a failed profile load shows a toast
 * and closes the screen.
 */
package com.zalrilix.v2;

import app.book.AsyncImageLoader;
import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.HttpPostClient;
import app.book.InfoItem;
import app.book.RequestHeaders;
import app.book.TeacherInfoAdapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教师信息显示
 */
public class TeacherInforActivity extends BaseActivity {
	private ViewGroup titleBar;
	private ImageView headIcon;
	private TextView nameView;
	private TextView schoolView;
	private ListView infoList;
	private ImageButton focusButton;
	private int uid;
	AsyncImageLoader imageLoader;
	
	/**
	 * Built with the no-argument constructor while the activity is created, so it binds to the UI
	 * thread's looper and may touch views. Any `what` other than 10000, 10004 or 20000, including
	 * the -1 from TeacherInfoTask failures, shows a toast and finishes the activity.
	 */
	Handler
	handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 10000){
				Bundle bundle = msg.getData();
				ArrayList list = bundle.getParcelableArrayList("infor");
				JSONObject jsonObject = (JSONObject) list.get(0);
				try {
					List<InfoItem> infoItems = new ArrayList<InfoItem>();
					// getString throws JSONException when a key is missing, which lands in the
					// catch below and closes the screen.
					nameView.setText(valueOrDefault(jsonObject.getString("name")));
					String school = valueOrDefault(jsonObject.getString("school"));
					String department = valueOrDefault(jsonObject.getString("department"));
					String profession = valueOrDefault(jsonObject.getString("profession"));
					String course = valueOrDefault(jsonObject.getString("course"));
					// Replaces the empty list made above; the rows depend on the four values read
					// just before.
					infoItems = buildInfoItems(school, department, profession, course);
					schoolView.setText(school);
					TeacherInfoAdapter adapter = new  TeacherInfoAdapter(
							TeacherInforActivity.this, infoItems);
					infoList.setAdapter(adapter);
					// A followed teacher gets the "followed" image and a non-clickable button, so
					// a second follow cannot be sent.
					boolean isFollow = jsonObject.getBoolean("isFollowed");
					if(isFollow){
						focusButton.setImageResource(R.drawable.hadfoucs);
						focusButton.setClickable(false);
					}else{
						focusButton.setImageResource(R.drawable.clicktofoucs);
						focusButton.setClickable(true);
					}
					String imageUrl = jsonObject.getString("image_url");
					imageLoader.loadImage(imageUrl,true,
							new AsyncImageLoader.ImageLoadCallback(){
						@Override
						public void onImageLoaded(Bitmap bitmap, String imgUrl) {
							// A null bitmap means the download failed, so the default teacher
							// image is shown instead.
							if(bitmap!=null){
								headIcon.setImageBitmap(bitmap);
				            }else{
				            	Log.v("AsyncImageLoader", "下载失败");
				            	headIcon.setImageResource(R.drawable.default_teacher);
				            }
						};
					});
					// The refresh dialog is closed only here, after every field has been applied.
					closeRefreshDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(TeacherInforActivity.this,
							"操作失败，请重试！", Toast.LENGTH_SHORT).show();
					finish();
				}
			}else if(msg.what == 10004){ 
				exitAppDialog(TeacherInforActivity.this);
			}else if(msg.what == 20000){
				Bundle bundle = msg.getData();
				ArrayList<Bitmap> list = bundle.getParcelableArrayList("bitmapList");
				Bitmap icon = list.get(0);
				headIcon.setImageBitmap(icon);
			}else{
				Toast.makeText(TeacherInforActivity.this,
						"操作失败，请重试！", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	/**
	 * Returns exactly four rows in a fixed order: school, department, profession, then courses
	 * taught. Each row has its own circle icon and a Chinese title.
	 */
	private List<InfoItem> buildInfoItems(String school, String department,
			String profession, String course) {
		List<InfoItem> infoItems = new ArrayList<InfoItem>();
		
		InfoItem sI = new InfoItem();
		sI.setIconRes(R.drawable.school_circle);
		sI.setTitle("学校");
		sI.setContent(school);
		infoItems.add(sI);
		
		InfoItem cI = new InfoItem();
		cI.setIconRes(R.drawable.collage_circle);
		cI.setTitle("院系");
		cI.setContent(department);
		infoItems.add(cI);
		
		InfoItem pI = new InfoItem();
		pI.setIconRes(R.drawable.profession_circle);
		pI.setTitle("专业");
		pI.setContent(profession);
		infoItems.add(pI);
		
		InfoItem cuI = new InfoItem();
		cuI.setIconRes(R.drawable.course_circle);
		cuI.setTitle("所授课程");
		cuI.setContent(course);
		infoItems.add(cuI);
		return ( infoItems);
	}
	
	void loadUid(){
		Intent intent = getIntent();
		uid = intent.getIntExtra("uid", -1);
		// onCreate stops after this when uid is -1.
		if(uid==-1){
			Toast.makeText(TeacherInforActivity.this,
					"操作失败，请重试！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	void initViews(){
		titleBar = (LinearLayout)findViewById(R.id.teacher_infor_title);
		headIcon = (ImageView)findViewById(R.id.t_head_icon);
	    nameView = (TextView)findViewById(R.id.realname_id);
	    schoolView = (TextView)findViewById(R.id.teacherinfo_school);
	    infoList = (ListView)findViewById(R.id.teacher_infor_list);
	    focusButton = (ImageButton)findViewById(R.id.focus_id);
	    setTransparentTitleBar(titleBar, "教师信息", false);
	    // The request body pairs the logged-in user's uid with this teacher's uid as "follow_id".
	    // A JSONException here is only printed, and the task still runs with whatever was put.
	    focusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject requestBody = new JSONObject();
				try {
					requestBody.put("uid", BookManager.INSTANCE.getUid());
					requestBody.put("follow_id", uid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				new FollowTask(requestBody).execute("https://api.service.example/v2/followed");
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_teacher_infor_layout);
		loadUid();
		if (uid == -1) {
			return;
		}
		initViews();
		String url = "https://api.service.example/v2/teacher/info/" + uid;
		// The response cannot be handled before onCreate returns, because the handler runs on this
		// same thread. So the refresh dialog and imageLoader exist before any response is applied.
		new Thread(new TeacherInfoTask(url)).start();
		createRefreshDialog(this);
		imageLoader = new AsyncImageLoader(this);
		imageLoader.setCacheEnabled(true);
		imageLoader.setCacheDir(getCacheDir().getAbsolutePath());
	}

	/**
	 * Only the exact empty string is replaced by "暂无" (none yet); every other value passes through
	 * unchanged.
	 */
	String valueOrDefault(String str){
		if(str.equals("")){
			return "暂无";
		}
		return str;
	}
	
	/**
	 * Sets `what` to the server's code. On success it also wraps the "data" object in a
	 * one-element list under "infor". A timeout or unparsable JSON sets -1, and the finally block
	 * makes sure exactly one message reaches the handler. For example, success=true with
	 * code=10000 fills the screen, while success=true with any other code goes to the handler's
	 * failure branch.
	 */
	class TeacherInfoTask implements Runnable{
		String url;
		public TeacherInfoTask(String url){
			this.url = url;
		}
		public void run() {
			HttpGetClient client = new HttpGetClient();
			Message msg = new Message();
			try {
				JSONObject jsonResult = new JSONObject(
						client.get(url,BookManager.INSTANCE.getAccessToken()));
				int code = jsonResult.getInt("code");
				boolean isSuccess = jsonResult.getBoolean("success");
				if(isSuccess){
					JSONObject data = jsonResult.getJSONObject("data");
					ArrayList list = new ArrayList();
					list.add(data);
					Bundle bundle =new Bundle();
					bundle.putParcelableArrayList("infor", list);
					msg.setData(bundle);
					msg.what = code;
				}else{
					msg.what = code;
				}
			} catch (ConnectTimeoutException e) {
				msg.what = -1;
				e.printStackTrace();
			} catch (JSONException e) {
				msg.what = -1;
				e.printStackTrace();
			}finally{
				handler.sendMessage(msg);
			}
			
		}
	}
	
	/**
	 * Posts followBody to the URL given as the first execute argument, with headers built from the
	 * access token. It returns the response's "code", or -1 on timeout or unparsable JSON.
	 */
	class FollowTask extends AsyncTask<String, Integer, Integer>{
		JSONObject followBody ;
		public FollowTask(JSONObject followBody){
			this.followBody = followBody;
		}
		@Override
		protected Integer doInBackground(String... params) {
			HttpPostClient client = new HttpPostClient();
			int code = -1;
			try {
				Map<String, String> headers = 
						RequestHeaders.createHeaders(BookManager.INSTANCE.getAccessToken());
				JSONObject jsonObject = new JSONObject(
						client.post(params[0], null, headers, 
								followBody.toString()));
				code = jsonObject.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
				code = -1;
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				code = -1;
			}
			return code;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On success, the button takes the followed image and is disabled, the same state a
			// followed profile loads with.
			if(result == 10000){
				focusButton.setImageResource(R.drawable.hadfoucs);
				focusButton.setClickable(false);
				Toast.makeText(TeacherInforActivity.this,
						"关注成功", Toast.LENGTH_SHORT).show();
			}else if(result == 10004){
				exitAppDialog(TeacherInforActivity.this);
			}else{
				Toast.makeText(TeacherInforActivity.this,
						"关注失败，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
