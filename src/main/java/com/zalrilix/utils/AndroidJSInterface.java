/*
 * Bridges a WebView page and native screens: the page calls the @JavascriptInterface methods to
 * read the shared resource array, to reveal itself once rendered, and to open an item by its
 * index. appendRes grows that array and pushes the new items into the page's own appendRes
 * function, so both sides use the same indexes. Opening an item posts to the main looper, then
 * either starts the content screen directly or runs ResourceLoadTask, whose result code picks a
 * screen, a purchase dialog or an error toast. The purchase path ends in PayResultCallback once an
 * order has been created.
 */
package com.zalrilix.utils;

import app.book.BookManager;
import app.book.CreateOrderTask;
import app.book.HttpGetClient;
import app.book.OrderCreatedListener;
import app.book.TipBuyDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalrilix.activity.BaseActivity;
import com.zalrilix.activity.ResourceActivity;
import com.zalrilix.activity.TipsToBindActivity;
import com.zalrilix.v2.QDContentActivity;
import com.zalrilix.v21.VideoPlayActivity;
import com.zalrilix.v22.PayForRespkgActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJSInterface extends BaseActivity {
	protected Context mContext;
	/**
	 * Shared list read by the page; each appended item also carries its position here in its
	 * "index" field, which the page passes back to goToRecActivity.
	 */
	public JSONArray resJsonArray;
	WebView webView;
	Dialog refreshDialog;

	/**
	 * The view is cast to WebView, so callers must pass one; the dialog is the loading dialog that
	 * showView dismisses.
	 */
	public AndroidJSInterface(Context c, JSONArray jsonResource, View view,
			Dialog dialog) {
		this.mContext = c;
		resJsonArray = jsonResource;
		webView = (WebView) view;
		this.refreshDialog = dialog;
	}

	// 追加资源
	public void appendRes(JSONArray jsonArray) {
		// Numbering continues after the items already held: with 5 items held and 3 appended, the
		// new ones get index 5, 6 and 7.
		int index = resJsonArray.length();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				jsonObject.put("index", index + i);
				resJsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The objects in jsonArray were changed in place above, so the page receives them with
		// their index fields. evaluateJavascript has to run on the UI thread, so appendRes must be
		// called from it.
		webView.evaluateJavascript("appendRes(" + jsonArray.toString() + ")",
				null);
	}

	@JavascriptInterface
	public int getArrayLength() {
		return resJsonArray.length();
	}

	@JavascriptInterface
	public String getJsonArray() {
		return resJsonArray.toString();
	}

	@JavascriptInterface
	public void goToRecActivity(String idx) {
		// Parsing happens before the post and outside the try below, so a non-numeric idx is not
		// handled by its toast.
		final int index = Integer.parseInt(idx);
		// Bridge methods are called on a WebView background thread; posting to the main looper
		// lets this code start activities and show toasts.
		new Handler(mContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject;
				try {
					jsonObject = resJsonArray.getJSONObject(index);
					// Items without a "type" open the content screen directly by dis_id with
					// status 10; typed items need a server lookup first.
					if (jsonObject.isNull("type")) {
						Intent intent = new Intent(mContext,
								QDContentActivity.class);
						intent.putExtra("dis_id", jsonObject.getInt("dis_id"));
						intent.putExtra("status", 10);
						mContext.startActivity(intent);
					} else {
						int type = jsonObject.getInt("type");
						int resId = jsonObject.getInt("res_id");
						new ResourceLoadTask(resId, type).execute();
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "数据异常，请稍后再试。",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@JavascriptInterface
	public void showResult() {
		Toast.makeText(mContext, "js", Toast.LENGTH_LONG).show();
	}

	@JavascriptInterface
	public void showView() {
		new Handler(mContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The page calls showView once it has rendered; the loading dialog is closed and
				// the hidden WebView shown.
				if (refreshDialog.isShowing()) {
					refreshDialog.dismiss();
				}
				webView.setVisibility(View.VISIBLE);
			}
		});
	}

	@JavascriptInterface
	public String setItemJson(String id) {
		// The id is ignored; the whole array is returned, as in getJsonArray.
		return resJsonArray.toString();
	}

	// ---------------------------------
	// 资源加载相关数据和操作
	// ---------------------------------
	@JavascriptInterface
	public String getInterface() {
		// showPurchaseDialog compares against this value, so its buttons are added only while this
		// string is returned.
		return "android_js_interface";
	}

	/**
	 * Fetches one resource with the user's access token and turns the response code into the case
	 * that onPostExecute switches on.
	 */
	public class ResourceLoadTask extends AsyncTask<Void, Void, Integer> {

		private String url;
		private int type;
		JSONObject resultData;

		public ResourceLoadTask(int resId, int type) {
			url = "https://api.bookserver.example/v2/resource?res_id=" + resId;
			this.type = type;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			HttpGetClient client = new HttpGetClient();
			try {
				System.out.println("133::::" + url);
				String response = client.get(url,BookManager.INSTANCE.getAccessToken());
				JSONObject json = new JSONObject(response);
				System.out.println(json.toString());
				int code = json.getInt("code");
				resultData = json.getJSONObject("data");
				// On success (10000) the type is subtracted so each type gets its own case: type 1
				// gives 9999, type 2 gives 9998, type 3 gives 9997. Other codes pass unchanged.
				// Any exception, including a response without a data object, yields -1 and so the
				// default toast.
				return code == 10000 ? code - type : code;

			} catch (Exception e) {
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer code) {
			super.onPostExecute(code);
			String resUrl = null;
			String videoTitle = null;

			// Cases 9999 and 9997 both hand the data object's JSON text to ResourceActivity under
			// "url".
			switch (code) {
			case 9999:
				Intent intent = new Intent(mContext, ResourceActivity.class);
				intent.putExtra("url", resultData.toString());
				mContext.startActivity(intent);
				break;
			case 9998:
				// The url is read before the title, so a missing title still leaves resUrl set;
				// the video screen starts either way.
				try {
					resUrl = resultData.getString("url");
					videoTitle = resultData.getString("title");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intentVideo = new Intent(mContext,
						VideoPlayActivity.class);

				intentVideo.putExtra("title", videoTitle);
				intentVideo.putExtra("video_url", resUrl);
				mContext.startActivity(intentVideo);
				break;
			case 9997:
				Intent htmlIntent = new Intent(mContext, ResourceActivity.class);
				htmlIntent.putExtra("url", resultData.toString());
				mContext.startActivity(htmlIntent);
				break;
			case 12501: // 未绑定用户，跳到绑定页
				Intent intentTips = new Intent(mContext,
						TipsToBindActivity.class);
				mContext.startActivity(intentTips);
				break;
			case 12502:
				// The opt getters fall back to defaults instead of throwing, so the dialog opens
				// even with fields absent.
				int pid = resultData.optInt("pid");
				int price = resultData.optInt("price");
				String pkgName = resultData.optString("package_name");
				showPurchaseDialog(pkgName, pid, price);
				break;
			case 10004:
				exitAppDialog(mContext);
				break;
			default:
				Toast.makeText(mContext, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
				break;
			}
		}

		/**
		 * The "查看详情" button starts the implicit respkg action with the pid; "立即购买" runs
		 * CreateOrderTask with pid and price, whose result reaches PayResultCallback.
		 */
		private void showPurchaseDialog(final String packageName,
				final int pid, final int price) {

			TipBuyDialog.Builder builder = new TipBuyDialog.Builder(mContext);
			if ("android_js_interface".equals(getInterface())) {

				builder.setPositiveButton("查看详情",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.putExtra("pid", pid);
								intent.setAction("com.zalrilix.respkg.nobought");
								mContext.startActivity(intent);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("立即购买",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new CreateOrderTask(new PayResultCallback(
										packageName, pid, price)).execute(pid,
										price);
								dialog.dismiss();
							}
						});
			}
			Dialog dialog = builder.create();
			// With cancel and outside touch both off, the dialog closes only through a button.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

	}

	/**
	 * Carries the package name, pid and price from the purchase dialog so onOrderCreated can
	 * forward them to the payment screen.
	 */
	class PayResultCallback implements OrderCreatedListener {
		int pid; // 产品ID
		int price; // 价格
		String packageName; // 包名

		public PayResultCallback(String packageName, int pid, int price) {
			super();
			this.packageName = packageName;
			this.pid = pid;
			this.price = price;
		}

		@Override
		public void onOrderCreated(JSONObject data) {
			try {
				// A missing code reads as 0 and falls to the failure toast; 10004 leads to
				// exitAppDialog, as in ResourceLoadTask.
				int code = data.optInt("code");
				if (code == 10000) { // 创建订单成功
					// A missing data object or out_trade_no throws and ends in the catch toast
					// below.
					String orderNo = data.getJSONObject("data").getString(
							"out_trade_no");

					Bundle bundle = new Bundle();
					bundle.putString("out_trade_no", orderNo);
					bundle.putString("pkg_name", packageName); // 包名
					bundle.putInt("pid", pid); // 包ID
					bundle.putInt("fen", price); // 包价格
					System.out.println("订单号：：：：：" + orderNo);
					Intent intent = new Intent(mContext,
							PayForRespkgActivity.class);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				} else if (code == 10004) {
					exitAppDialog(mContext);
				} else {
					Toast.makeText(mContext, "对不起，操作失败，请重试！",
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(mContext, "对不起，操作失败，请重试！", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
