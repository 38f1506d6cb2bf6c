/*
 * Shows a book's newly added resources and discussions in a WebView page. onCreate reads the book
 * id and name from the intent, binds the views, creates the refresh dialog and starts NewsTask
 * with the book id. ResourcesCallback receives the JSON reply, merges its two arrays through
 * BookParser and hands the result to loadWebView, which loads a bundled HTML page and exposes the
 * data to it through NewResListJsInterface. The refresh dialog is shared: the callback closes it
 * and the bridge is given it as well.
 */
package com.zalrilix.v22;

import app.book.BookParser;
import app.book.NewsTask;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewResListActivity extends BaseActivity {
	ViewGroup titleBar;
	String bookId, bookName;
	WebView webView;

	/**
	 * NewsTask passes its reply to handleResponse. The dialog is closed first, so it goes away on
	 * every path, including a parse failure. Code 10000 reads data; 10004 opens exitAppDialog; any
	 * other code, or any missing key that throws, shows the same retry toast.
	 */
	public class ResourcesCallback {
		public void handleResponse(JSONObject resJo) {
			closeRefreshDialog();
			try {
				int code = resJo.getInt("code");
				if (code == 10000) {
					System.out.println("aaa" +resJo.toString());
					JSONObject dataJo = resJo.getJSONObject("data");
					JSONArray resources = dataJo.getJSONArray("resources");
					JSONArray discusses = dataJo.getJSONArray("discusses");
					// The merged array holds the "resources" entries together with the "discusses"
					// entries; when it is empty the page is not loaded and a "no new resources
					// yet" toast is shown instead.
					JSONArray newsArray = BookParser.INSTANCE.mergeJsonArrays(
							resources, discusses);
					if (newsArray.length() != 0)
						loadWebView(webView, newsArray);
					else
						Toast.makeText(NewResListActivity.this,
								"暂无新资源更新，敬请期待。", Toast.LENGTH_SHORT).show();
				} else if (code == 10004) {
					exitAppDialog(NewResListActivity.this);
				} else {
					Toast.makeText(NewResListActivity.this, "操作失败，请重试。",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(NewResListActivity.this, "操作失败，请重试。",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * The page load is requested first, and JavaScript, UTF-8 text and no caching are set right
	 * after. The bridge gets the data array, the WebView and the refresh dialog, and is registered
	 * under the name its getInterface() returns.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@JavascriptInterface
	private void loadWebView(WebView view, JSONArray array) {
		view.loadUrl("file:///android_asset/new_res_list.html");// 调用android
																// assets文件夹下的new_res_list.html文件
		WebSettings webSettings = view.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		// 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		NewResListJsInterface jsI = new NewResListJsInterface(
				NewResListActivity.this, array, view, refreshDialog);
		view.addJavascriptInterface(jsI, jsI.getInterface());
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true; // 强制长按不产生效果，如不这样设置，则长按会有反白效果和选择一个词语的选择框效果
			}
		});
	}

	/**
	 * The title is built from bookName, so readIntentExtras must run first; a name "X" gives the
	 * title "X-新资源".
	 */
	void bindViews() {
		titleBar = (LinearLayout) findViewById(R.id.new_res_title);
		webView = (WebView) findViewById(R.id.new_res_webview_id);
		setTitleBar(titleBar, bookName + "-" + "新资源", false);
	}

	void readIntentExtras() {
		Intent intent = getIntent();
		bookId = intent.getStringExtra("book_id");
		bookName = intent.getStringExtra("book_name");
		// An empty id only shows a "failed to get book info" toast; onCreate still goes on and
		// starts the task with that id.
		if (bookId.equals("")) {
			Toast.makeText(NewResListActivity.this, "获取图书信息失败，请重试。",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v22_new_res);
		readIntentExtras();
		bindViews();
		// The dialog must exist before the task starts, because both the callback and loadWebView
		// use refreshDialog.
		createRefreshDialog(this);
		new NewsTask(new ResourcesCallback()).execute(bookId);
	}

}
