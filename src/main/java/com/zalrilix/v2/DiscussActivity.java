/*
 * Shows the user's discussions and questions in a pull-to-refresh WebView that renders a local
 * HTML page. Each onResume and each pull from the start runs FetchDiscussTask on the first-page
 * URL. A 10000 result loads the page with a new JavaScript bridge holding the data and opens both
 * pull directions. Pulling from the end builds a URL from the bridge's last timestamp and
 * pageSize. LoadMoreDiscussTask then hands the fresh items and the bridge's source array to
 * removeSameKey on dis_id and appends the result through the bridge. Other codes show an empty or
 * network image, and 10004 opens the exit dialog.
 */
package com.zalrilix.v2;

import app.book.ActivityStackManager;
import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.JsonArrayUtils;
import app.book.TakePartInJsInterface;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 讨论与提问页面
 * 
 */
public class DiscussActivity extends BaseActivity {

	/**
	 * Assigned only in loadTakePartInWebView, after a fetch returns 10000. Load-more reads its
	 * last timestamp and source array, so pulling from the end is offered only from then on.
	 */
	TakePartInJsInterface takePartInBridge;
	// 无数据或网络错误时显示的图片
	ImageView stateImage;
	// 下拉刷新
	PullToRefreshWebView pullToRefreshView;
	/**
	 * Created in initViews; the shown code never reads it.
	 */
	List<JSONArray> discussPages;
	WebView webView;
	List<Map<String, Object>> loadedItems = new ArrayList<Map<String, Object>>();
	/**
	 * First-page request with time 0 and count 10, reused by every full refresh, so a refresh
	 * always starts over from the newest page rather than from the load-more position.
	 */
	String discussUrl = "https://api.service.example/v2/users/about?" + "time=" + "0" + "&count=" + "10";

	public ViewGroup titleBar;
	// 上拉加载更多时的时间戳
	long time;
	// 拼接字符串变量
	StringBuilder urlBuilder;
	/**
	 * Last load-more URL built in onRefresh, e.g. "...about?time=1500&count=10" for a last
	 * timestamp of 1500 and pageSize 10.
	 */
	String nextUrl;

	// 每次加载的条数，加载更多时按重复时间戳的数量加10
	int pageSize = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_activity_discuss2);
		// Must be looked up before initViews, because setTitleBar there receives this view.
		titleBar = (LinearLayout) findViewById(R.id.dis_que_title2);
		// 初始化控件
		initViews();
		// PULL_FROM_END,上拉加载更多
		urlBuilder = new StringBuilder("https://api.service.example/v2/users/about?time=");
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		setTitleBar(titleBar, "讨论与提问", true);
		stateImage = (ImageView) findViewById(R.id.discuss_back);
		discussPages = new ArrayList<JSONArray>();
		pullToRefreshView = (PullToRefreshWebView) findViewById(R.id.discuss_pulltoweb);
		// Only pull-from-start at first; FetchDiscussTask switches to BOTH after a 10000 result,
		// so the end branch below runs only once takePartInBridge exists.
		pullToRefreshView.setMode(Mode.PULL_FROM_START);
		pullToRefreshView.setPullToRefreshOverScrollEnabled(false);
		// 设置刷新监听器
		pullToRefreshView.setOnRefreshListener(new OnRefreshListener<WebView>() {
			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				if (refreshView.getCurrentMode() == Mode.PULL_FROM_START) {
					DiscussActivity.this.pullToRefreshView.getLoadingLayoutProxy().setPullLabel("下拉刷新...");
					DiscussActivity.this.pullToRefreshView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
					DiscussActivity.this.pullToRefreshView.getLoadingLayoutProxy().setReleaseLabel("放开以后刷新...");
					// On a 10000 result this dialog is not closed in onPostExecute but handed to
					// the new bridge; every other result closes it there.
					createRefreshDialog(DiscussActivity.this);
					new FetchDiscussTask().execute(discussUrl);
				} else if (refreshView.getCurrentMode() == Mode.PULL_FROM_END) {
					DiscussActivity.this.pullToRefreshView.getLoadingLayoutProxy().setPullLabel("上拉加载更多...");
					DiscussActivity.this.pullToRefreshView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
					DiscussActivity.this.pullToRefreshView.getLoadingLayoutProxy().setReleaseLabel("放开以后加载...");

					// Read on the UI thread from the bridge built by the last successful full
					// fetch.
					time = takePartInBridge.getLastTimeStamp();
					// 拼接加载更多的地址
					nextUrl = urlBuilder.append(time).append("&count=").append(pageSize).toString();
					new LoadMoreDiscussTask().execute(nextUrl);
					// StringBuilder.append mutates the builder, so without a fresh one the next
					// load-more would tack a second time/count pair onto the previous URL.
					urlBuilder = new StringBuilder("https://api.service.example/v2/users/about?time=");
				}
			}
		});
	}

	/**
	 * 加载讨论区页面，显示数据
	 */
	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void loadTakePartInWebView(WebView webView, JSONArray discussList) {
		// 让WebView支持JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		// 设置默认编码为"UTF-8"
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		// Single-column layout plus overview mode fit the local page to the WebView width.
		webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);
		// 实例化javascript接口
		takePartInBridge = new TakePartInJsInterface(DiscussActivity.this, discussList, webView, refreshDialog);
		webView.addJavascriptInterface(takePartInBridge, takePartInBridge.getInterface());
		// 加载assets目录下的本地Html文件
		webView.loadUrl("file:///android_asset/take_part_in.html");
	}

	/**
	 * 获取onResume()时，获取最新数据
	 */
	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate, so the list is fetched
		// without a manual pull.
		createRefreshDialog(DiscussActivity.this);
		new FetchDiscussTask().execute(discussUrl);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// 退出应用程序
		if (refreshState == 0) {
			// First press starts a 2000 ms timer, bumps refreshState and shows a hint; a press
			// while refreshState is non-zero finishes every activity through the stack manager.
			new BaseActivity.TimeoutTimer(2000, 2000).start();
			refreshState = refreshState + 1;
			Toast.makeText(this, "再次点击返回键退出！", Toast.LENGTH_SHORT).show();
		} else {
			ActivityStackManager.getInstance().finishAll();
		}
	}

	/**
	 * 异步Task，获取问题数据，填充WebView
	 * 
	 */
	class FetchDiscussTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Written in doInBackground and read in onPostExecute on the UI thread.
		 */
		JSONArray discussList;

		private FetchDiscussTask() {
		}

		@Override
		protected Integer doInBackground(String... params) {
			String url = params[0];
			HttpGetClient httpGetClient = new HttpGetClient();
			// Stays -1 when a timeout or parse error is caught; any server code other than 10000
			// passes through unchanged to onPostExecute.
			int code = -1;
			String result;
			try {
				result = httpGetClient.get(url, BookManager.INSTANCE.getAccessToken());
				JSONObject resultObj = new JSONObject(result);
				code = resultObj.getInt("code");
				if (code == 10000) {
					discussList = resultObj.getJSONArray("data");
					if (discussList.length() == 0) {
						// An empty data array under 10000 becomes -2, so the empty-state image is
						// shown instead of an empty page.
						code = -2;
					}
				}
			} catch (JSONException e) {
				code = -1;
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				code = -1;
				e.printStackTrace();
			}
			return code;
		}

		@Override
		protected void onPostExecute(Integer statusCode) {
			switch (statusCode) {
			case -2:
				// 当用户从未添加任何问题和提问时，也返回json[]
				DiscussActivity.this.stateImage.setImageResource(R.drawable.discuss_empty);
				DiscussActivity.this.stateImage.setVisibility(View.VISIBLE);
				pullToRefreshView.onRefreshComplete();
				closeRefreshDialog();
				break;
			case 10000:
				DiscussActivity.this.stateImage.setVisibility(View.GONE);
				DiscussActivity.this.pullToRefreshView.setVisibility(View.VISIBLE);
				webView = pullToRefreshView.getRefreshableView();
				// 加载讨论区页面
				loadTakePartInWebView(webView, discussList);
				// Opening PULL_FROM_END only here guarantees takePartInBridge is set before any
				// load-more.
				pullToRefreshView.setMode(Mode.BOTH);
				pullToRefreshView.onRefreshComplete();
				break;
			case -1:
				DiscussActivity.this.stateImage.setImageResource(R.drawable.network_bad);
				DiscussActivity.this.stateImage.setVisibility(View.VISIBLE);
				Toast.makeText(DiscussActivity.this, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
				pullToRefreshView.onRefreshComplete();
				closeRefreshDialog();
				break;
			case 10004:
				exitAppDialog(DiscussActivity.this);
				pullToRefreshView.onRefreshComplete();
				closeRefreshDialog();
				break;
			// Any other server code just ends the pull animation and closes the dialog, leaving
			// the current view as it is.
			default:
				pullToRefreshView.onRefreshComplete();
				closeRefreshDialog();
				break;
			}
		}

	}

	/**
	 * 异步Task，上拉加载更多问题数据，填充WebView
	 * 
	 */
	class LoadMoreDiscussTask extends AsyncTask<String, Integer, Integer> {

		JSONArray newItems;

		private LoadMoreDiscussTask() {
		}

		@Override
		protected Integer doInBackground(String... params) {
			HttpGetClient httpGetClient = new HttpGetClient();
			// Exceptions map to -1, which lands in the default branch below together with any
			// unexpected server code.
			int status = -1;
			String result;
			try {
				result = httpGetClient.get(params[0], BookManager.INSTANCE.getAccessToken());
				JSONObject resultObj = new JSONObject(result);
				status = resultObj.getInt("code");
				if (status == 10000) {
					JSONArray freshItems = resultObj.getJSONArray("data");
					// 上拉最多时，返回json[]
					if (freshItems.length() == 0) {
						// 255 marks "no more items" so onPostExecute can tell it apart from a real
						// 10000 page.
						status = 255;
					} else {
						// The next request asks for 10 plus countSameKey's result on the "time"
						// key; e.g. a result of 3 makes the next URL use count=13.
						DiscussActivity.this.pageSize = JsonArrayUtils.countSameKey(freshItems, "time") + 10;
						// The bridge is read from this background thread; it was created on the UI
						// thread before load-more was enabled.
						JSONArray srcItems = takePartInBridge.getSourceArray();
						// Only this result reaches the page; the raw freshItems are not kept.
						newItems = JsonArrayUtils.removeSameKey(srcItems, freshItems, "dis_id");
					}
				}
			} catch (JSONException e) {
				status = -1;
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				status = -1;
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer statusCode) {
			switch (statusCode) {
			// The pull animation ends but no dialog is involved, since load-more never creates
			// one.
			case 255:
				Toast.makeText(DiscussActivity.this, "已显示全部内容！", Toast.LENGTH_SHORT).show();
				pullToRefreshView.onRefreshComplete();
				break;
			// Hides the state image in case an earlier failed load-more had shown the network
			// image.
			case 10000:
				takePartInBridge.appendTakePartIn(newItems);
				DiscussActivity.this.pullToRefreshView.setVisibility(View.VISIBLE);
				pullToRefreshView.onRefreshComplete();
				DiscussActivity.this.stateImage.setVisibility(View.GONE);
				break;
			case 10004:
				exitAppDialog(DiscussActivity.this);
				pullToRefreshView.onRefreshComplete();
				break;
			default:
				DiscussActivity.this.stateImage.setImageResource(R.drawable.network_bad);
				DiscussActivity.this.stateImage.setVisibility(View.VISIBLE);
				Toast.makeText(DiscussActivity.this, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
				pullToRefreshView.onRefreshComplete();
				break;
			}
		}
	}
}
