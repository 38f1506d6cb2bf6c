/*
 * Shows a book page's resources and discussions, fetched as JSON from a web API by worker threads
 * and rendered in a local HTML page inside a pull-to-refresh WebView. The tasks parse each reply,
 * store page state (book name and id, page id, navigation links) in activity fields, then post a
 * Message whose what value the main-thread Handler switches on to update the web view, buttons and
 * title. Pulling down reloads the page from offset 0, and pulling up appends more discussions
 * through the JavaScript bridge, which exists only after a first load returned entries. The
 * previous and next buttons use the ids in pageLinks, so they do nothing until a load has set it.
 * The two side frames slide out of view a moment after each touch ends and come back on the next
 * touch.
 */
package com.zalrilix.activity;

import app.book.BookManager;
import app.book.BookParser;
import app.book.ConfirmDialog;
import app.book.CustomDialog;
import app.book.HttpGetClient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.zalrilix.R;
import com.zalrilix.utils.AndroidJSInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageResActivity extends BaseActivity {
	List<JSONArray> resourceLists;
	private ViewGroup titleLayout;
	private FrameLayout prevFrame, nextFrame;
	private PullToRefreshWebView refreshWebView;
	private String bookName;
	String pageUrl, baseUrl, appendUrl;
	private Button prevButton, nextButton;
	/**
	 * pageId stays -1 while the page is known only by its code; the load tasks overwrite it with
	 * the page_id from each reply, and bookId is filled the same way.
	 */
	private int pageId = -1, bookId;
	private String pageCode = "";
	private String action;
	WebView webView;
	/**
	 * Navigation map from BookParser; the code reads its self, pre and next ids and page numbers
	 * as Integer, and -1 means there is no neighbour.
	 */
	private Map<String, Object> pageLinks;
	private JSONArray resources, discusses;
	AndroidJSInterface jsInterface;
	/**
	 * Number of raw resources in the last full load (discussions not counted), used to work out
	 * the append offset.
	 */
	int resSize = 0;
	StringBuilder urlBuilder;
	/**
	 * Last parsed reply; both load tasks write it from their worker threads.
	 */
	JSONObject rp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_res);
		initViews();
		resourceLists = new ArrayList<JSONArray>();
		Intent intent = this.getIntent();
		action = intent.getAction();
		// The page is opened either by a scanned page code, which is sent URL-encoded, or by a
		// numeric page_id extra; with neither, nothing is loaded.
		if ("com.zalrilix.utils.action.pcode".equals(action)) {
			pageCode = intent.getStringExtra("page_code");
			pageUrl = "https://api.pagehub.example/v2/pages" + "?pcode=" + Uri.encode(pageCode)
					+ "&offset=0&limit=10";
			Log.e("55555555", pageUrl);
			new Thread(new PageResActivity.PageLoadTask(pageUrl)).start();
			createRefreshDialog(this);
		} else {
			pageId = intent.getIntExtra("page_id", -1);
			if (pageId != -1) {
				loadPage(pageId);
			}
		}
		// baseUrl is used only to build append requests, so it is set here even though the first
		// load has already started.
		baseUrl = "https://api.pagehub.example/v2/pages" + "?page_id=";
		urlBuilder = new StringBuilder(baseUrl);
		// The title starts out empty, and the page number stays hidden until a load reports
		// self_page_no.
		initTitleBar(titleLayout);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			Log.e("6666666", String.valueOf(msg.what));
			// Codes 10010, 10020, -1, -2 and -3 are set by the load tasks; the others come from the
			// server's "code" field, and unlisted ones show the server message and close the
			// activity.
			switch (msg.what) {
			// Server code 10004: the wait ends and the base class's exitAppDialog is shown.
			case 10004:
				refreshWebView.onRefreshComplete();
				closeRefreshDialog();
				exitAppDialog(PageResActivity.this);
				break;
			// Both lists came back empty on a full load: a toast is shown and the activity closes.
			case -1:
				Log.v("PageRes", "code=-1");
				closeRefreshDialog();
				refreshWebView.onRefreshComplete();
				Toast.makeText(PageResActivity.this, "此页无资源！", Toast.LENGTH_SHORT)
						.show();
				finish();
				break;

			// An append returned no new discussions; the current page and its list stay as they
			// are.
			case -2:
				Log.v("PageRes", "code=-2");
				closeRefreshDialog();
				refreshWebView.onRefreshComplete();
				Toast.makeText(PageResActivity.this, "没有更多资源了",
						Toast.LENGTH_SHORT).show();
				break;
			// A request that failed or a reply that could not be read: the wait ends and the page
			// stays for another pull.
			case -3:
				closeRefreshDialog();
				refreshWebView.onRefreshComplete();
				Toast.makeText(PageResActivity.this, "操作失败，请重试！",
						Toast.LENGTH_SHORT).show();
				break;
			// Server code 11203: a dialog explains that the scanned code is not a supported book
			// page, and its button closes the activity.
			case 11203:
				refreshWebView.onRefreshComplete();
				closeRefreshDialog();
				showNoPageDialog(PageResActivity.this);
				break;
			// List index 0 holds the merged array, which becomes the web view content, and index 1
			// the raw discussions; res_size is the raw resource count set by PageLoadTask.
			case 10010:
				Log.v("PageRes", "code=1000010");
				resources = (JSONArray) data.getParcelableArrayList("list")
						.get(0);
				discusses = (JSONArray) data.getParcelableArrayList("list")
						.get(1);

				resSize = data.getInt("res_size");
				loadWebView(webView, resources);
				// Page numbers come from pageLinks, which the task wrote before posting this
				// message; a -1 neighbour gets a placeholder label instead of a number.
				String topPageNo = (Integer) pageLinks.get("self_page_no") + "";
				if ((Integer) pageLinks.get("pre_page_no") != -1) {
					prevButton
							.setText(pageLinks.get("pre_page_no") + "");
				} else {
					prevButton.setText("无");
				}
				if ((Integer) pageLinks.get("next_page_no") != -1) {
					nextButton
							.setText(pageLinks.get("next_page_no") + "");
				} else {
					nextButton.setText("无");
				}
				// The navigation frames are shown again and slide out after the delay set in
				// createSlideAnimation.
				startAnimations();
				setupTitle(titleLayout, bookName, topPageNo, false);
				refreshWebView.onRefreshComplete();

				break;
			// Only AppendPageTask sends 10020, and it is started only when jsInterface is
			// non-null, so the bridge exists here.
			case 10020:
				Log.v("PageRes", "code=1000020");
				JSONArray rlist = (JSONArray) data.getParcelableArrayList(
						"list").get(0);
				jsInterface.appendRes(rlist);
				refreshWebView.onRefreshComplete();
				break;
			// The page exists but has nothing to show: the navigation and title are updated from
			// the links the task read, while the web view keeps its earlier content.
			case 11201:
				closeRefreshDialog();
				String topPageNo2 = (Integer) pageLinks.get("self_page_no") + "";
				if ((Integer) pageLinks.get("pre_page_no") != -1) {
					prevButton
							.setText(pageLinks.get("pre_page_no") + "");
				} else {
					prevButton.setText("无");
				}
				if ((Integer) pageLinks.get("next_page_no") != -1) {
					nextButton
							.setText(pageLinks.get("next_page_no") + "");
				} else {
					nextButton.setText("无");
				}
				setupTitle(titleLayout, bookName, topPageNo2, false);
				refreshWebView.onRefreshComplete();
				Toast.makeText(PageResActivity.this, "此页没有资源！",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				Log.v("PageRes", "code=" + msg.what);
				closeRefreshDialog();
				refreshWebView.onRefreshComplete();
				Toast.makeText(PageResActivity.this, data.getString("message"),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};

	/**
	 * num is the end X offset as a fraction of the view's own width, so 1.0f moves a frame one
	 * width to the right and -1.0f one width to the left. The slide waits 2000 ms, runs for 2000
	 * ms with deceleration, and fillAfter keeps the frame off-screen, so it disappears about 4 s
	 * after starting.
	 */
	private TranslateAnimation createSlideAnimation(float num) {
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, num, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(2000);
		animation.setStartOffset(2000);
		animation.setFillAfter(true);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}

	// -255 goes to the previous page, 255 to the next one
	private void turnPage(int direction) {
		// pageLinks is set only by a finished load; until a page has arrived a tap does nothing.
		if (pageLinks == null) {
			return;
		}
		int curPageId = (Integer) pageLinks.get("self_page_id");
		int prevPageId = (Integer) pageLinks.get("pre_page_id");
		int nextPageId = (Integer) pageLinks.get("next_page_id");
		switch (direction) {
		case -255:
			if (-1 == prevPageId) {
				Toast.makeText(this, "已经是第一页了！", Toast.LENGTH_SHORT).show();
			} else {
				loadPage(prevPageId);
			}
			break;
		case 255:
			if (-1 == nextPageId) {
				Toast.makeText(this, "已经是最后一页了！", Toast.LENGTH_SHORT).show();
			} else {
				loadPage(nextPageId);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Always loads from offset 0 with a limit of 10; used for an id-based start and for page
	 * turns, while pull-down builds its own URL.
	 */
	private void loadPage(int pageId) {
		String url = "https://api.pagehub.example/v2/pages" + "?page_id=" + pageId
				+ "&offset=0&limit=10";
		createRefreshDialog(this);
		new Thread(new PageResActivity.PageLoadTask(url)).start();
	}

	/**
	 * Worker-thread load of a whole page; its result reaches the UI only through the handler
	 * message.
	 */
	class PageLoadTask implements Runnable {
		private String pageUrl;

		public PageLoadTask(String pageUrl) {
			this.pageUrl = pageUrl;
		}

		@Override
		public void run() {
			HttpGetClient httpClient = new HttpGetClient();

			try {

				// The access token is passed along with every request.
				rp = new JSONObject(httpClient.doGet(pageUrl, BookManager.INSTANCE.getAccessToken()));

				Log.v("PageRes", "response112==>" + rp.toString());
				// code is read before success is checked, so a reply without it goes to the
				// JSONException path.
				int code = rp.getInt("code");
				Message message = new Message();
				Bundle data = new Bundle();
				if (rp.getBoolean("success")) {
					System.out.println(rp.toString());
					JSONObject res = rp.getJSONObject("data");
					JSONArray resources = res.getJSONArray("resources");
					JSONArray discusses = res.getJSONArray("discusses");
					if (resources.length() == 0 && discusses.length() == 0) {
						message.what = -1;
					} else {
						int resSize = resources.length();
						// Resources and discussions are merged by BookParser using the "is_top"
						// key; the raw resource count is taken first because the merged array has
						// both kinds in it.
						JSONArray merged = BookParser.INSTANCE.mergeFlaggedFirst(resources,
					    discusses, "is_top"); 
						// The handler reads this list by position, so the order merged, then
						// discussions, must be kept.
						ArrayList list = new ArrayList();
						list.add(merged);
						list.add(discusses);
						
						data.putParcelableArrayList("list", list);

						data.putInt("res_size", resSize);
						// These fields are written before sendMessage, so the handler sees this
						// page's values when it handles 10010.
						bookName = res.getJSONObject("book").getString("name");
						pageId = res.getInt("page_id");
						bookId = res.getJSONObject("book").getInt("book_id");
						JSONObject links = res.getJSONObject("links");
						pageLinks = BookParser.INSTANCE.parsePageNav(links);
						message.what = 10010;
						Log.v("PageRes", "what=" + message.what);
					}
				} else if (code == 11201) {
					// page exists but has no resources: still read its book and navigation links
					JSONObject res = rp.getJSONObject("data");
					bookName = res.getJSONObject("book").getString("name");
					pageId = res.getInt("page_id");
					bookId = res.getJSONObject("book").getInt("book_id");
					JSONObject links = res.getJSONObject("links");
					pageLinks = BookParser.INSTANCE.parsePageNav(links);
					message.what = code;
					data.putString("message",
							rp.getString("message"));
				} else {
					message.what = code;
					data.putString("message",
							rp.getString("message"));
				}
				message.setData(data);
				handler.sendMessage(message);

			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-3);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-3);
			}
		}
	}

	private void clearAnimations() {
		prevFrame.clearAnimation();
		nextFrame.clearAnimation();
	}

	private void startAnimations() {
		nextFrame.startAnimation(createSlideAnimation(1.0f));
		prevFrame.startAnimation(createSlideAnimation(-1.0f));
	}

	/**
	 * Mode.BOTH turns on pulling from the top and from the bottom; the WebView used everywhere
	 * else is the one inside the pull-to-refresh wrapper.
	 */
	private void initViews() {
		titleLayout = (LinearLayout) findViewById(R.id.title);
		prevButton = (Button) findViewById(R.id.previous_page_id);
		nextButton = (Button) findViewById(R.id.next_page_id);
		refreshWebView = (PullToRefreshWebView) findViewById(R.id.page_res_pulltowebview);
		refreshWebView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshWebView.setPullToRefreshOverScrollEnabled(false);
		webView = refreshWebView.getRefreshableView();
		refreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				// Pulling from the top reloads the current page from offset 0, by code if no
				// page_id has been learned yet, otherwise by page_id.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					refreshWebView.getLoadingLayoutProxy().setPullLabel(
							"下拉刷新...");
					refreshWebView.getLoadingLayoutProxy().setRefreshingLabel(
							"正在加载");
					refreshWebView.getLoadingLayoutProxy().setReleaseLabel(
							"放开以后刷新...");
					pageUrl = "";
					if (pageId == -1) {
						pageUrl = "https://api.pagehub.example/v2/pages" + "?pcode=" + Uri.encode(pageCode) +"&offset=0&limit=10";
								
					} else {
						pageUrl = "https://api.pagehub.example/v2/pages" + "?page_id="
								+ pageId + "&offset=0&limit=10";
					}
					createRefreshDialog(PageResActivity.this);
					new Thread(new PageResActivity.PageLoadTask(pageUrl))
							.start();
				} else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					refreshWebView.getLoadingLayoutProxy().setPullLabel(
							"上拉加载更多...");
					refreshWebView.getLoadingLayoutProxy().setRefreshingLabel(
							"正在加载");
					refreshWebView.getLoadingLayoutProxy().setReleaseLabel(
							"放开以后加载...");
					if (jsInterface != null) {
						// Starts from baseUrl on every pull; appending to the old builder would
						// chain a second page_id and offset. The offset skips the resources that
						// were loaded with the first page.
						urlBuilder = new StringBuilder(baseUrl);
						// The offset is the bridge's array length minus resSize; for example, with
						// 14 entries in the bridge and resSize 4, the request asks for
						// offset=10&limit=10.
						appendUrl = urlBuilder.append(pageId)
								.append("&offset=")
								.append(jsInterface.getArrayLength()
										- resSize)
								.append("&limit=10").toString();
						new Thread(new PageResActivity.AppendPageTask(appendUrl))
								.start();
					} else {
						refreshWebView.onRefreshComplete();
						Toast.makeText(PageResActivity.this, "本页暂无资源！",
								Toast.LENGTH_SHORT).show();

					}
				}
			}
		});

		nextFrame = (FrameLayout) findViewById(R.id.page_res_nextframe);
		prevFrame = (FrameLayout) findViewById(R.id.page_res_preframe);
	}

	/**
	 * Worker-thread fetch of further discussions for the current page; resources in the reply are
	 * not read.
	 */
	class AppendPageTask implements Runnable {
		private String pageUrl;

		public AppendPageTask(String pageUrl) {
			this.pageUrl = pageUrl;
		}

		@Override
		public void run() {
			HttpGetClient httpClient = new HttpGetClient();
			try {
				rp = new JSONObject(httpClient.doGet(pageUrl, BookManager.INSTANCE.getAccessToken()));
				int code = rp.getInt("code");
				Message message = new Message();
				message.what = code;
				Bundle data = new Bundle();
				// An empty discussions array becomes -2 and leaves all fields alone; a non-empty
				// one also refreshes book, page and link fields before sending 10020.
				if (rp.getBoolean("success")) {
					JSONObject res = rp.getJSONObject("data");
					JSONArray newDiscusses = res.getJSONArray("discusses");
					if (newDiscusses.length() != 0) {
						ArrayList list = new ArrayList();
						list.add(newDiscusses);
						data.putParcelableArrayList("list", list);
						bookName = res.getJSONObject("book").getString("name");
						pageId = res.getInt("page_id");
						bookId = res.getJSONObject("book").getInt("book_id");
						JSONObject links = res.getJSONObject("links");
						pageLinks = BookParser.INSTANCE.parsePageNav(links);
						message.what = 10020;
					} else {
						message.what = -2;
					}
				} else {
					message.what = code;
					data.putString("message",
							rp.getString("message"));
				}
				message.setData(data);
				handler.sendMessage(message);

			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-3);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-3);
			}
		}
	}

	/**
	 * Shows an empty title and no page number until the first load, and connects the back button
	 * and the new-discussion icon.
	 */
	private void initTitleBar(ViewGroup group) {
		setupTitle(titleLayout, "", "", false);
		ImageButton backButton = (ImageButton) group.findViewById(R.id.top_btn);
		ImageView newDiscussIcon = (ImageView) group
				.findViewById(R.id.title_action_image);
		TextView titleTv = (TextView) group.findViewById(R.id.textTile);
		newDiscussIcon.setVisibility(View.VISIBLE);
		newDiscussIcon.setImageResource(R.drawable.new_dis_title);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		newDiscussIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Until a page opened by code has loaded, a new discussion goes by that code;
				// otherwise by bookId and pageId of the page shown.
				if (pageId == -1) {

					// Opened by an implicit action, so whichever activity handles that action
					// receives the page code as the "pcode" extra.
					Intent pcodeDiscussIntent = new Intent();
					pcodeDiscussIntent.putExtra("pcode", pageCode);
					pcodeDiscussIntent
							.setAction("com.zalrilix.utils.action.newdiscuss.pcode");

					startActivity(pcodeDiscussIntent);
				} else {
					Intent addDiscussIntent = new Intent();
					addDiscussIntent.putExtra("book_id", bookId);
					addDiscussIntent.putExtra("page_id", pageId);
					addDiscussIntent
							.setAction("com.zalrilix.utils.action.newdiscuss.pageid");

					startActivity(addDiscussIntent);
				}

			}
		});
	}

	/**
	 * Every full load loads the bundled asset page again and registers a new bridge built from the
	 * merged array and refreshDialog, so appends work against the most recent load.
	 */
	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void loadWebView(WebView webView, JSONArray allRes) {
		webView.loadUrl("file:///android_asset/resource_list.html");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		jsInterface = new AndroidJSInterface(this, allRes, webView,
				refreshDialog);
		webView.addJavascriptInterface(jsInterface, jsInterface.getInterface());

	}

	/**
	 * A null title leaves the existing text; a null pageNo would throw at the equals check.
	 */
	void setupTitle(ViewGroup viewgroup, String title, String pageNo,
			boolean hideBackBtn) {
		ImageButton backB = (ImageButton) viewgroup.findViewById(R.id.top_btn);
		TextView titleView = (TextView) viewgroup
				.findViewById(R.id.imageTextTile);
		TextView pageNoView = (TextView) viewgroup
				.findViewById(R.id.title_page);
		if (title != null) {
			titleView.setText(title);
		}
		if (hideBackBtn) {
			backB.setVisibility(View.INVISIBLE);
		} else {
			backB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// pageNo must not be null; an empty string hides the page-number view.
		if (pageNo.equals("")) {
			pageNoView.setVisibility(View.GONE);
		} else {
			pageNoView.setVisibility(View.VISIBLE);
			pageNoView.setText(pageNo);
		}
		setImmerseLayout(viewgroup);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:

			break;
		case MotionEvent.ACTION_DOWN:
			clearAnimations();
			break;
		case MotionEvent.ACTION_UP:
			startAnimations();
			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Maps the two button ids to turnPage directions, then restarts the frames' slide-out
	 * whichever view was clicked.
	 */
	public void onClickPageButton(View v) {
		switch (v.getId()) {
		case R.id.previous_page_id:
			turnPage(-255);
			break;
		case R.id.next_page_id:
			turnPage(255);
			break;
		}
		startAnimations();
		refreshWebView.clearAnimation();
	}

	/**
	 * The dialog cannot be cancelled, so its single button is the only way out, and that button
	 * also closes the activity.
	 */
	public void showNoPageDialog(Context context) {

		ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(
				context);
		builder.setMessage("亲，您扫描的二维码并不是墨页支持的图书页码，只有扫描墨页图书页码才能获取图书资源呦。");
		builder.setTitle("提示");
		builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				PageResActivity.this.finish();
			}
		});

		CustomDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
}
