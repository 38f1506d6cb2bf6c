/*
 * Lists the resource packages of one book named by the book_id and book_name extras, and opens a
 * bought or not-bought package screen when a row is tapped. onCreate reads the extras, builds the
 * views with pull-to-refresh turned off, then starts PackageListTask with the book id. The task
 * fetches the list off the main thread, and handleResult, back on the main thread, either fills
 * the list through showPackages or shows a message.
 */
package com.zalrilix.v22;

import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.RespkgListAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookRespkgListActivity extends BaseActivity {
	private JSONArray packages;
	private PullToRefreshListView listView;
	public ImageView emptyView;
	public ViewGroup titleBar;
	String bookId, bookName;
	public boolean isLoading = false;
	private RespkgListAdapter adapter;

	/**
	 * Builds a new adapter over j on each call; rows open screens through implicit intents by
	 * action name, so the target is whatever activity declares that action.
	 */
	void showPackages(final JSONArray j) {
		isLoading = false;
		listView.setVisibility(View.VISIBLE);
		final ListView tmpListView = listView.getRefreshableView();
		registerForContextMenu(tmpListView);
		adapter = new RespkgListAdapter(j, this);
		tmpListView.setAdapter(adapter);

		tmpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The pull-to-refresh list counts its header as row 0, so tapping the first
				// package gives position 1 and index 0.
				JSONObject object = j.optJSONObject(position - 1);
				// 资源包名Id
				int pid = object.optInt("pid");
				int status = object.optInt("type");
				int authority = object.optInt("authority");
				Intent it = new Intent();
				boolean b1 = (status == 1);
				boolean b2 = (authority == 0);
				// type为1且authority为0时进入未购买页面，其余进入已购买页面
				if (b1 & b2) {
					it.setAction("com.zalrilix.respkg.nobought");
				} else {
					it.setAction("com.zalrilix.respkg.bought");
				}
				it.putExtra("pid", pid);
				startActivity(it);
			}
		});
	}

	void initViews() {
		titleBar = (LinearLayout) findViewById(R.id.book_respkg_list_title);
		emptyView = (ImageView) findViewById(R.id.no_respkg_data_id);
		listView = (PullToRefreshListView) findViewById(R.id.book_respkg_listview_id);
		emptyView.setVisibility(View.GONE);
		setTitleBar(titleBar, bookName + "-资源包", false);
		// Refresh gestures are off and both callbacks are empty, so the list loads only once, from
		// onCreate.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});
	}

	void readExtras() {
		Intent it = getIntent();
		this.bookId = it.getStringExtra("book_id");
		this.bookName = it.getStringExtra("book_name");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v22_book_respkg_list);
		readExtras();
		initViews();
		// The String[] is passed as the whole varargs array, so doInBackground's cast to String[]
		// holds; a bare string would be wrapped in an Object[] by the raw execute and the cast
		// would throw.
		new PackageListTask().execute(new String[]{bookId});
	}

	class PackageListTask extends AsyncTask {

		/**
		 * Sends the BookManager access token with a GET for the book id and parses the body as
		 * JSON; any network or parse failure returns null instead of throwing.
		 */
		protected JSONObject fetchPackages(String... params) {
			String url = "https://api.bookservice.example/v2/packagelist?book_id=" + params[0];
			HttpGetClient client = new HttpGetClient();
			JSONObject jObject = null;
			try {
				String title = BookManager.INSTANCE.getAccessToken();
				jObject = new JSONObject(client.doGet(url, title));
				System.out.println(jObject.toString());
				if (jObject.getInt("code") == 10000) {
					jObject.getJSONArray("data");
				}
			} catch (Exception e) {
				jObject = null;
			}
			return jObject;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			String[] strings = (String[]) params;
			return fetchPackages(strings);
		}

		/**
		 * A null result makes getInt throw, landing in the catch and its failure toast. Code 10000
		 * with a non-empty data array fills the list; an empty array or code 14701 shows the
		 * no-packages message; 10004 calls exitAppDialog; any other code shows the failure toast.
		 */
		protected void handleResult(JSONObject result) {
			try {
				int code = result.getInt("code");
				if (code == 10000) {
					packages = result.getJSONArray("data");
					if (packages.length() != 0) {
						showPackages(packages);
					} else {
						Toast.makeText(BookRespkgListActivity.this, "本书暂无资源包，敬请期待。", Toast.LENGTH_LONG).show();
					}
				} else if (code == 10004) {
					exitAppDialog(BookRespkgListActivity.this);
				} else if (code == 14701) {
					Toast.makeText(BookRespkgListActivity.this, "本书暂无资源包，敬请期待。", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(BookRespkgListActivity.this, "操作失败，请重试。", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(BookRespkgListActivity.this, "操作失败，请重试。", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((JSONObject) result);
		}
	}
}
