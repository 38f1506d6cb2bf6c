/*
 * Shows the contents of a resource package in a WebView page. onCreate binds the views, reads pid
 * from the intent and calls loadContent. Id -1 shows the not-found dialog at once; any other id
 * runs PackageTask with ContentCallback. The callback stores the package's "resources" array in a
 * field and passes it to loadWebView, which loads a bundled HTML page and exposes the array
 * through RespkgJSInterface. Missing data or a parse error also leads to the not-found dialog,
 * which closes the screen.
 */
package com.zalrilix.v22;

import app.book.ConfirmDialog;
import app.book.CustomDialog;
import app.book.PackageCallback;
import app.book.PackageTask;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class RespkgContentActivity extends BaseActivity {
	int pid;
	JSONArray resources;
	ViewGroup titleBar;
	WebView webView;

	/**
	 * The dialog cannot be cancelled, so its only way out is the button, which finishes the
	 * activity.
	 */
	private void showNotFoundDialog() {
		ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(
				RespkgContentActivity.this);
		builder.setMessage("对不起，未找到对应的资源包！");
		builder.setTitle("提示");
		builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RespkgContentActivity.this.finish();
			}
		});
		CustomDialog customDialog = builder.create();
		customDialog.setCancelable(false);
		customDialog.show();
	}

	class ContentCallback implements PackageCallback {
		@Override
		public void onPackageLoaded(JSONObject packageJo) {
			try {
				JSONObject dataJo = packageJo.optJSONObject("data");
				System.out.println(dataJo.toString());
				// A missing or empty "data" object shows the not-found dialog. A missing
				// "resources" key makes getJSONArray throw, which the catch turns into the same
				// dialog.
				if (dataJo != null && dataJo.length() != 0) {
					resources = dataJo.getJSONArray("resources");
					loadWebView(webView, resources);
				} else
					showNotFoundDialog();
			} catch (Exception e) {
				showNotFoundDialog();
			}
		}
	}

	/**
	 * -1 is the default onCreate uses when the intent has no "pid", so it is treated as not found
	 * without any request.
	 */
	void loadContent(int id) {
		if (id == -1) {
			showNotFoundDialog();
		} else
			new PackageTask(new ContentCallback()).execute(id);
	}

	/**
	 * The page load is requested first, and JavaScript, UTF-8 text and no caching are set right
	 * after. The bridge is registered under the name its getInterface() returns.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@JavascriptInterface
	private void loadWebView(WebView view, JSONArray array) {
		view.loadUrl("file:///android_asset/respkg_list.html");// 调用android
																// assets文件夹下的respkg_list.html文件
		WebSettings webSettings = view.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		// 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Unlike the new-resource list, no loading dialog is handed over; the bridge keeps an unshown one.
		RespkgJSInterface jsI = new RespkgJSInterface(
				RespkgContentActivity.this, array, view);
		view.addJavascriptInterface(jsI, jsI.getInterface());
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true; // 强制长按不产生效果，如不这样设置，则长按会有反白效果和选择一个词语的选择框效果
			}
		});
	}

	void bindViews() {
		titleBar = (LinearLayout) findViewById(R.id.respkg_content_title);
		webView = (WebView) findViewById(R.id.respkg_content_webview_id);
		setTitleBar(titleBar, "资源包详情", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v22_respkg_content);
		// Must run before loadContent, because the callback passes the webView field to
		// loadWebView.
		bindViews();
		Intent intent = getIntent();
		pid = intent.getIntExtra("pid", -1);
		System.out.println("pid++++++" + pid);
		loadContent(pid);
	}

}
