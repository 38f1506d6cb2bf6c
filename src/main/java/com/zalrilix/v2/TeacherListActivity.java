/*
 * Lists the teachers for one book, given by the "book_id" string extra, and opens
 * TeacherInforActivity for the teacher tapped. onCreate binds the views and runs TeacherListTask
 * for that book. The task turns each teacher in the response into a map stored in the shared
 * teacherList field. onPostExecute shows the list on code 10000, opens the exit dialog on 10004
 * and otherwise shows a toast.
 */
package com.zalrilix.v2;

import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.TeacherOfBookAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教师列表
 */
public class TeacherListActivity extends BaseActivity {
	private ViewGroup titleBar;
	private ListView teacherListView;
	private String bookId;
	/**
	 * Filled on the background thread in doInBackground and read on the UI thread only after
	 * onPostExecute sees 10000.
	 */
	List<Map<String, Object>> teacherList;
	
	private void initViews(){
		titleBar = (ViewGroup) findViewById(R.id.teacher_list_title);
		setTitleBar(titleBar, "教师列表", false);
		teacherListView = (ListView)findViewById(R.id.teache_list_teacherlist);
	}
	
	public void showTeachers(){
		TeacherOfBookAdapter teacherAdapter = 
				new TeacherOfBookAdapter(this, teacherList);
		teacherListView.setAdapter(teacherAdapter);
		teacherListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view,int position, long id) {
				// The position indexes teacherList directly. The cast needs the JSON "uid" to
				// parse as an Integer, and it becomes the int extra that TeacherInforActivity
				// reads.
				if (id >= 0) {
					int uid = (Integer) teacherList.get(position).get("uid");
					Intent intent = new Intent(TeacherListActivity.this,
							TeacherInforActivity.class);
					intent.putExtra("uid", uid);
					startActivity(intent);
				}
			}
			
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_list);
		initViews();
		// getExtras() must be non-null, so this activity must be started with a "book_id" extra.
		bookId = getIntent().getExtras().getString("book_id");
		String teacherUrl = "https://api.service.example/v2/teacher?book_id=" + bookId;
		new TeacherListTask().execute(teacherUrl);
	}

	class TeacherListTask extends AsyncTask<String, Integer ,Integer>{
		@Override
		protected Integer doInBackground(String... params) {
			HttpGetClient httpClient = new HttpGetClient();
			int code;
			JSONObject jsonResult = null;
			JSONArray teachers = null;
			try {
				jsonResult = new JSONObject(
						httpClient.get(params[0], BookManager.INSTANCE.getAccessToken()));
				code = jsonResult.getInt("code");
				boolean isSuccess = jsonResult.getBoolean("success");
				if(isSuccess){
					Map<String, Object> teacherMap = null;
					teachers = jsonResult.getJSONArray("data");
					teacherList = new ArrayList<Map<String,Object>>();
					for(int i=0;i<teachers.length();i++){
						teacherMap = new HashMap<String, Object>();
						teacherMap.put("name", teachers.getJSONObject(i).get("name"));
						teacherMap.put("tid", teachers.getJSONObject(i).get("tid"));
						teacherMap.put("school", teachers.getJSONObject(i).get("school"));
						teacherMap.put("image_url", teachers.getJSONObject(i).get("image_url"));
						teacherMap.put("uid", teachers.getJSONObject(i).get("uid"));
						teacherList.add(teacherMap);
					}
					return code;
				}
				return code;
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch(result){
			case 10000:
				showTeachers();
				break;
			case 10004:
				exitAppDialog(TeacherListActivity.this);
				break;
			default:
				Toast.makeText(TeacherListActivity.this,
						"操作失败，请重试！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
}
