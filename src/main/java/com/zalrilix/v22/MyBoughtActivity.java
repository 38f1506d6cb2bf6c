/*
 * Shows the user's purchase list and lets rows be opened or orders cancelled. onCreate builds the
 * views and starts an OrderTask with a BoughtListCallback, whose onBoughtLoaded stores the data
 * array in boughtList and passes it to showBoughtList. The handler is given to the PayListAdapter;
 * its messages either open PayForRespkgActivity or start a CancelOrderTask, which on success
 * removes the cancelled row from boughtList by index and refreshes the adapter.
 */
package com.zalrilix.v22;

import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.OrderTask;
import app.book.PayListAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class MyBoughtActivity extends BaseActivity {
	private PullToRefreshListView listView;
	public ImageView emptyView;
	public ViewGroup titleBar;
	public boolean isLoading = false;
	private JSONArray boughtList;
	private PayListAdapter adapter;
	/**
	 * Created with the activity on the main thread, so messages are handled there. what 703
	 * forwards the message's bundle unchanged as extras to PayForRespkgActivity; what 110 reads
	 * out_trade_no (empty if absent) and the row index pos and starts a cancel request; other
	 * values are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 703: {// 跳转到支付页面
				Bundle bundle = msg.getData();
				Intent intent = new Intent(MyBoughtActivity.this, PayForRespkgActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			}
			case 110: {// 取消订单
				String outTradeNo = msg.getData().getString("out_trade_no", "");
				int pos = msg.getData().getInt("pos");
				new CancelOrderTask(pos).execute(new String[]{outTradeNo});
			}
			}
		}
	};

	public class BoughtListCallback {
		/**
		 * Code 10000 with rows shows the list, while with no rows only a toast appears and the
		 * screen stays open; 10004 calls exitAppDialog; a null object, any other code or a parse
		 * error shows a failure toast and closes the activity.
		 */
		public void onBoughtLoaded(JSONObject jObject) {
			try {
				if (jObject != null) {
					int code = jObject.getInt("code");
					if (code == 10000) {
						boughtList = jObject.getJSONArray("data");
						if (boughtList.length() != 0) {
							showBoughtList(boughtList);
						} else {
							Toast.makeText(MyBoughtActivity.this, "暂无购买，快去购买资源包吧。", Toast.LENGTH_SHORT).show();
						}
					} else if (code == 10004) {
						exitAppDialog(MyBoughtActivity.this);
					} else {
						Toast.makeText(MyBoughtActivity.this, "操作失败，请重试", Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					Toast.makeText(MyBoughtActivity.this, "操作失败，请重试", Toast.LENGTH_SHORT).show();
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MyBoughtActivity.this, "操作失败，请重试", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Each call builds a new PayListAdapter over j, giving it the handler that serves the 703 and
	 * 110 messages.
	 */
	void showBoughtList(final JSONArray j) {
		isLoading = false;
		listView.setVisibility(View.VISIBLE);
		final ListView tmpListView = listView.getRefreshableView();
		registerForContextMenu(tmpListView);
		adapter = new PayListAdapter(j, handler, this);
		tmpListView.setAdapter(adapter);

		tmpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 资源包名Id
				int pid = j.optJSONObject(position - 1).optInt("pid");
				int status = j.optJSONObject(position - 1).optInt("status");
				boolean b1 = (status == 1);
				Intent intent = new Intent();
				// status为1时进入已购买页面，其余进入未购买页面
				if (b1) {
					intent.setAction("com.zalrilix.respkg.bought");
				} else {
					intent.setAction("com.zalrilix.respkg.nobought");
				}
				intent.putExtra("pid", pid);
				startActivity(intent);
			}
		});
	}

	void initViews() {
		titleBar = (LinearLayout) findViewById(R.id.pay_list_title);
		emptyView = (ImageView) findViewById(R.id.pay_no_data_id);
		listView = (PullToRefreshListView) findViewById(R.id.pay_list_id);
		emptyView.setVisibility(View.GONE);
		setTitleBar(titleBar, "我的购买", false);
		// Refresh is off and both callbacks are empty, so the list loads only once, from onCreate.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v22_pay_list);
		initViews();
		new OrderTask(new BoughtListCallback()).execute(new Void[0]);
	}

	/**
	 * Holds the list index of the order being cancelled so its row can be removed once the server
	 * answers.
	 */
	class CancelOrderTask extends AsyncTask {
		int pos;

		public CancelOrderTask(int pos) {
			this.pos = pos;
		}

		/**
		 * GETs the cancel address for one trade number with the access token; a response without a
		 * data object, like any network or parse error, comes back as null.
		 */
		protected JSONObject cancelOrder(String... params) {
			String url = "https://api.bookservice.example/v2/cancel?out_trade_no=" + params[0];
			HttpGetClient client = new HttpGetClient();
			JSONObject jObject = null;
			try {
				String title = BookManager.INSTANCE.getAccessToken();
				jObject = new JSONObject(client.doGet(url, title));
				jObject.getJSONObject("data");
			} catch (Exception e) {
				jObject = null;
			}
			return jObject;
		}

		/**
		 * Removes the row from boughtList, the array given to showBoughtList, then tells the
		 * adapter its data changed.
		 */
		void removeAt(int index) {
			boughtList.remove(index);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			String[] strings = (String[]) params;
			return cancelOrder(strings);
		}

		/**
		 * A null result fails at getInt and ends in the failure toast. Only code 10000 with
		 * data.result exactly SUCCESS removes the row at pos; another result gives the
		 * cancel-failed toast, 10004 calls exitAppDialog and other codes the generic failure
		 * toast.
		 */
		protected void handleCancelResult(JSONObject result) {
			super.onPostExecute(result);
			try {
				int code = result.getInt("code");
				if (code == 10000) {
					JSONObject dataObject = result.getJSONObject("data");
					String res = dataObject.getString("result");
					if (res.equals("SUCCESS")) {
						removeAt(pos);
					} else {
						Toast.makeText(MyBoughtActivity.this, "订单取消失败，请稍后再试。", Toast.LENGTH_LONG).show();
					}
				} else if (code == 10004) {
					exitAppDialog(MyBoughtActivity.this);
				} else {
					Toast.makeText(MyBoughtActivity.this, "操作失败，请重试。", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(MyBoughtActivity.this, "操作失败，请重试。", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleCancelResult((JSONObject) result);
		}
	}
}
