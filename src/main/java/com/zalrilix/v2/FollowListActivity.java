/*
 * Shows the users the current user follows as an alphabetical list with a letter side bar, and
 * opens NewQuestionActivity with that list. onResume fetches the follow list by uid. On code
 * 10000, bindList turns each JSON object into a SortModel, assigns a pinyin sort letter, sorts by
 * PinyinComparator and wires the side bar and row clicks. A row tap or the title action button
 * clears all selections, marks the tapped row for a row tap, and sends the whole list as "TSList".
 * Empty data, failures and 10004 show a state image with the action button unclickable.
 */
package com.zalrilix.v2;

import app.book.CharacterParser;
import app.book.BookManager;
import app.book.FollowListAdapter;
import app.book.HttpGetClient;
import app.book.Md5Util;
import app.book.ActivityStackManager;
import app.book.PinyinComparator;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;
import com.zalrilix.v2.view.SideBar;
import com.zalrilix.v2.view.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注
 * 
 * 
 */
public class FollowListActivity extends BaseActivity {
	// 好友数组
	private ArrayList<SortModel> sortedModels;
	// 汉字转换为拼音类
	private CharacterParser characterParser;
	/**
	 * Letter bubble the side bar shows while a letter is being touched.
	 */
	private TextView letterDialog;
	private PinyinComparator pinyinComparator;
	private SideBar sideBar;
	private FollowListAdapter sortAdapter;
	private ListView listView;
	private ViewGroup titleBar;
	private ImageView titleActionButton;
	private ImageView stateImage;

	/**
	 * SortModel对象赋值
	 */
	private SortModel parseSortModel(JSONObject jsonObj) {
		// Returns null when follow_id is missing or null, so buildSortedModels skips that entry;
		// missing info and image_url become "暂无", a missing role becomes 0, and a missing name
		// becomes "用户" plus Md5Util.hash of the id. If a JSONException is thrown partway, a model
		// is still built from the fields assigned before it.
		SortModel model = null;
		String name = null;
		int id = 0;
		String info = null;
		String imageUrl = null;
		int type = 0;
		try {
			info = jsonObj.isNull("info") ? "暂无" : jsonObj.getString("info");
			imageUrl = jsonObj.isNull("image_url") ? "暂无" : jsonObj.getString("image_url");
			type = jsonObj.isNull("role") ? 0 : jsonObj.getInt("role");
			if (jsonObj.isNull("follow_id")) {
				return model;
			} else {
				id = jsonObj.getInt("follow_id");
			}
			name = jsonObj.isNull("name") ? "用户" + Md5Util.hash(String.valueOf(id)) : jsonObj.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		model = new SortModel(name, type, id, info, imageUrl);
		System.out.println("整理哈殴打" + model.toString());
		return model;
	}

	private void bindList(JSONArray followArray) {
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		letterDialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(letterDialog);

		if (followArray.length() == 0) {
			titleActionButton.setClickable(false);
		}
		sortedModels = buildSortedModels(followArray);
		// 根据拼音集合,排序
		Collections.sort(sortedModels, pinyinComparator);

		// 设置右侧字母触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Only the first character of the touched letter is used; -1 means no row starts
				// with it, so the list is left where it is.
				int position = sortAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clearing first ensures only the tapped row is selected in the list passed on.
				clearSelection();
				sortedModels.get(position).setSelected(true);
				Intent intent = new Intent(FollowListActivity.this, NewQuestionActivity.class);
				// The same list object that backs the adapter goes out as the "TSList" extra.
				intent.putParcelableArrayListExtra("TSList", sortedModels);
				startActivity(intent);
			}
		});
		sortAdapter = new FollowListAdapter(this, sortedModels);
		listView.setAdapter(sortAdapter);
	}

	/**
	 * 根据关注列表，构建SortModel集合
	 */
	private ArrayList<SortModel> buildSortedModels(JSONArray followArray) {
		SortModel model;
		ArrayList<SortModel> modelList = new ArrayList<SortModel>();
		for (int i = 0; i < followArray.length(); i++) {
			try {
				model = parseSortModel(followArray.getJSONObject(i));
				if (model != null) {
					// 汉字转换成拼音
					String pinyin = characterParser.toPinyin(model.getName()).toUpperCase();
					String sortString = pinyin.substring(0, 1).toUpperCase();
					if (sortString.matches("[A-Z]")) {
						model.setSortLetters(sortString.toUpperCase());
						model.setPinyin(pinyin);
					} else {
						model.setSortLetters("#");
						model.setPinyin("#");
					}
					// Every model starts unselected; selection is set only by a row tap.
					model.setSelected(false);
					modelList.add(model);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return modelList;
	}

	private void initTitleBar(ViewGroup top) {
		TextView title = (TextView) top.findViewById(R.id.textTile);
		titleActionButton = (ImageView) top.findViewById(R.id.title_action_image);
		ImageButton leftBtn = (ImageButton) top.findViewById(R.id.top_btn);
		title.setText("关注");
		titleActionButton.setVisibility(View.VISIBLE);
		titleActionButton.setImageResource(R.drawable.new_dis_title);
		leftBtn.setVisibility(View.INVISIBLE);
		titleActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSelection();
				Intent intent = new Intent(FollowListActivity.this, NewQuestionActivity.class);
				intent.putParcelableArrayListExtra("TSList", sortedModels);
				startActivity(intent);
			}
		});
		// setOnClickListener makes the button clickable; it stays off until the list has come.
		titleActionButton.setClickable(false);

		// Called with the title bar after its children are configured.
		setImmerseLayout(top);
	}

	/**
	 * 将所有选中置为false
	 */
	void clearSelection() {
		// Relies on sortedModels already built by bindList; both callers are reachable only after
		// a 10000 result, because the action button stays unclickable and rows exist only after
		// that.
		for (SortModel c : sortedModels) {
			c.setSelected(false);
		}
	}

	@Override
	public void onBackPressed() {
		// 退出应用程序
		if (refreshState == 0) {
			new BaseActivity.TimeoutTimer(2000, 2000).start();
			refreshState = refreshState + 1;
			Toast.makeText(FollowListActivity.this, "再次点击返回键退出！", Toast.LENGTH_SHORT).show();
		} else {
			ActivityStackManager.getInstance().finishAll();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_follow_activity);
		titleBar = (LinearLayout) findViewById(R.id.follow_title);
		stateImage = (ImageView) findViewById(R.id.followlist_back);
		listView = (ListView) findViewById(R.id.country_lvcountry);
		initTitleBar(titleBar);
	}

	@Override
	protected void onResume() {
		// 加载好友列表数据，显示并监听点击
		super.onResume();
		createRefreshDialog(FollowListActivity.this);
		// 追加到URL后面
		String url = "https://api.service.example/v2/followlist?uid=" + BookManager.INSTANCE.getUid();
		// A new cached pool per resume runs the task off the default serial executor, so it is not
		// queued behind other AsyncTasks.
		new FetchFollowListTask().executeOnExecutor(Executors.newCachedThreadPool(), url);
	}

	class FetchFollowListTask extends AsyncTask<String, Void, Integer> {
		JSONArray followArray;

		@Override
		protected Integer doInBackground(String... urls) {
			String url = urls[0];
			int code = -1;
			String result;
			JSONObject resultObj;
			HttpGetClient httpGetClient = new HttpGetClient();
			try {
				result = httpGetClient.get(url, BookManager.INSTANCE.getAccessToken());
				resultObj = new JSONObject(result);
				System.out.println("+++++" + resultObj.toString());
				code = resultObj.getInt("code");
				boolean success = resultObj.getBoolean("success");
				// 返回结果success==true
				if (success) {
					followArray = resultObj.getJSONArray("data");
					if (followArray.length() == 0) {
						return -2;
					} else {
						return code;
					}
				} else {
					if (code == 10004) {
						return 10004;
					}
					return -2;
				}
			} catch (ConnectTimeoutException e) {
				code = -1;
				e.printStackTrace();
			} catch (JSONException e) {
				code = -1;
				e.printStackTrace();
			}
			// Reached only after a caught timeout or parse error, with code set to -1.
			return code;
		}

		@Override
		protected void onPostExecute(Integer code) {
			super.onPostExecute(code);
			// Dismissed for every code, including codes matching none of the branches below, which
			// leave the views unchanged.
			refreshDialog.dismiss();
			if (code == 10000) {
				bindList(followArray);
				listView.setVisibility(View.VISIBLE);
				stateImage.setVisibility(View.GONE);
				// The action button becomes clickable only here, after sortedModels has been
				// built.
				titleActionButton.setClickable(true);
			} else if (code == -1) {
				titleActionButton.setClickable(false);
				listView.setVisibility(View.INVISIBLE);
				stateImage.setVisibility(View.VISIBLE);
				stateImage.setImageResource(R.drawable.network_bad);
				Toast.makeText(FollowListActivity.this, "获取关注列表失败！", Toast.LENGTH_SHORT).show();
			} else if (code == -2) {
				titleActionButton.setClickable(false);
				listView.setVisibility(View.INVISIBLE);
				stateImage.setVisibility(View.VISIBLE);
				// An empty list and a non-10004 failure share the follow-frame image instead of
				// the network image.
				stateImage.setImageResource(R.drawable.follow_frame);
			} else if (code == 10004) {
				titleActionButton.setClickable(false);
				listView.setVisibility(View.INVISIBLE);
				stateImage.setVisibility(View.VISIBLE);
				stateImage.setImageResource(R.drawable.follow_frame);
				// The state is reset like the empty case before the exit dialog opens.
				exitAppDialog(FollowListActivity.this);
			}
		}
	}
}
