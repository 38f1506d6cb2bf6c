/*
 * Verifies the book code pair from the starting intent and lets the user bind it. onCreate reads
 * book_id and lcode, opens the refresh dialog and starts LegalInfoFetcher on a plain thread. The
 * fetcher turns the server JSON into a Message whose what is the server code and posts it to
 * handler. On the main thread, handler fills in the book, starts CoverLoadTask for the cover and
 * picks a status view. The bind button runs BindTask with the same pair, and its onResult routes
 * by result code to MainActivity, CompleteInforActivity, an exit dialog or a toast.
 */
package com.zalrilix.activity;

import app.book.BookManager;
import app.book.HttpGetClient;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanLegalActivity extends BaseActivity {
	private TextView bookName, bookAuthor, bookIsbn, bookDate, thanksText,
			legalInfo;
	private ImageView tipImage, bookImage, refreshIcon;
	private Button bindButton;
	/**
	 * Written by the fetcher thread with the last lookup response; in this class it is read only
	 * inside that thread.
	 */
	private JSONObject responseJson;
	private Dialog bookDialog;
	private ViewGroup titleBar;
	/**
	 * Both are read from the intent extras in onCreate and shared by the lookup thread and
	 * BindTask.
	 */
	String legalCode;
	String bookId;
	/* 封面 */
	public void onBookImgClick(View v) {
		// Shows the tapped cover enlarged: v must be an ImageView, and its current drawable is
		// reused in a new cancelable dialog built from book_dialog.
		Drawable drawable = ((ImageView) v).getDrawable();
		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.book_dialog, null);
		LinearLayout dialogLayout = (LinearLayout) dialogView
				.findViewById(R.id.book_dialog);
		ImageView dialogImage = (ImageView) dialogView
				.findViewById(R.id.book_img);
		dialogImage.setImageDrawable(drawable);
		bookDialog = new Dialog(ScanLegalActivity.this, R.style.book_dialog);
		bookDialog.setCancelable(true);
		// -1, -1 are MATCH_PARENT, so the dialog layout fills the dialog window.
		bookDialog.setContentView(dialogLayout, new LinearLayout.LayoutParams(
				-1, -1));
		bookDialog.show();
	}

	/**
	 * Works only after onBookImgClick, because bookDialog is assigned there and is null until
	 * then.
	 */
	public void onClickBookDialog(View v) {
		bookDialog.dismiss();
	}
	/* 封面结束 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_legal);
		Intent intent = getIntent();
		bookId = intent.getStringExtra("book_id");
		legalCode = intent.getStringExtra("lcode");

		tipImage = (ImageView) findViewById(R.id.scan_legal_tip_image);
		bookImage = (ImageView) findViewById(R.id.legal_book_img_id);
		refreshIcon = (ImageView) findViewById(R.id.refresh_book_id);
		bookName = (TextView) findViewById(R.id.legal_book_name_id);
		bookAuthor = (TextView) findViewById(R.id.legal_book_author_id);
		bookIsbn = (TextView) findViewById(R.id.legal_book_ISBN_id);
		bookDate = (TextView) findViewById(R.id.legal_book_date_id);
		thanksText = (TextView) findViewById(R.id.thanks_text_id);
		bindButton = (Button) findViewById(R.id.bind_btn_id);// 绑定用户按钮
		legalInfo = (TextView) findViewById(R.id.legal_info_id);

		titleBar = (LinearLayout) findViewById(R.id.scan_legal_title);
		setTitleBar(titleBar, "验证正版二维码", false);

		// The dialog opened here is closed by handler once the lookup message arrives, whatever
		// its code.
		createRefreshDialog(this);
		// Network work runs off the main thread, and its result comes back only through handler.
		new Thread(new LegalInfoFetcher(bookId, legalCode)).start();
		bindButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click makes a new task and passes the pair as execute arguments; the
				// refresh dialog opened next is dismissed in BindTask.onResult.
				BindTask bindTask = new BindTask();
				bindTask.execute(bookId, legalCode);
				createRefreshDialog(ScanLegalActivity.this);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Runs on the main thread. msg.what carries the server code: 10000 fills in the book, and
		// anything else shows the server message (-1, a failed lookup, shows 通信异常). 10004 also
		// opens the exit dialog.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// Only this success branch makes bindButton clickable; the error branch hides it.
			if (msg.what == 10000) {
				bindButton.setClickable(true);
				bookName.setText("《" + bundle.getString("name") + "》");
				bookAuthor.setText(bundle.getString("author"));
				bookIsbn.setText(bundle.getString("ISBN"));
				// "2015-06-01" becomes "2015版"; a shorter publish is used whole.
				String publish = bundle.getString("publish");
				bookDate.setText((publish.length() >= 4 ? publish.substring(0, 4) : publish)
						+ "版");
				// 加载封面
				refreshIcon.setImageResource(R.drawable.refresh);
				Animation rotate = AnimationUtils.loadAnimation(
						ScanLegalActivity.this, R.anim.rotate);
				refreshIcon.startAnimation(rotate);
				// refreshIcon keeps spinning until CoverLoadTask.onPostExecute clears the
				// animation and hides it.
				CoverLoadTask cltask = new CoverLoadTask();
				cltask.execute(bundle.getString("image"));

				boolean islegal = bundle.getBoolean("is_legal");
				boolean isused = bundle.getBoolean("is_used");
				// is_legal wins over is_used, so a user who already owns the book sees the owner
				// text even if the code is also marked used.
				if (islegal) {
					// 用户已经绑定
					thanksText.setText("恭喜您\n您已经是本书正版用户\n无需再次验证");
					bindButton.setVisibility(View.GONE);
					legalInfo.setVisibility(View.GONE);
				} else if (isused) {
					// 二维码已被使用
					tipImage.setImageResource(R.drawable.tips_to_bind);
					thanksText.setText("很抱歉\n该二维码已被使用");
					bindButton.setVisibility(View.GONE);
					legalInfo.setVisibility(View.GONE);
				} else {
					// 二维码未被使用
					thanksText.setText("感谢购买正版图书！");
					bindButton.setVisibility(View.VISIBLE);
					legalInfo.setVisibility(View.VISIBLE);
				}
			} else {
				refreshDialog.cancel();
				tipImage.setImageResource(R.drawable.tips_to_bind);
				// The message key is set only when the server reported success false. A -1 from a
				// failed lookup, or a success response whose code is not 10000, carries no message
				// and shows the default text.
				thanksText.setText(bundle.getString("message", "通信异常！"));
				thanksText.setVisibility(View.VISIBLE);
				bindButton.setVisibility(View.GONE);
				if (msg.what == 10004) {
					exitAppDialog(ScanLegalActivity.this);
				}
			}
			refreshDialog.cancel();
		};
	};

	/*
	 * 内部类，从服务器拉数据（根据book_id和lcode）
	 */
	class LegalInfoFetcher implements Runnable {
		private String bookId;
		private String legalCode;

		public LegalInfoFetcher(String book_id, String lcode) {
			this.bookId = book_id;
			this.legalCode = lcode;
		}

		@Override
		public void run() {
			// Both values are URL-encoded, so characters such as & or = inside them can't split
			// the query.
			String query = "https://api.readerapp.example/v2/books/legal?lcode="
					+ Uri.encode(legalCode) + "&book_id=" + Uri.encode(bookId);
			HttpGetClient httpGetClient = new HttpGetClient();
			try {
				// The stored access token is sent with the request. A body that is not a JSON
				// object throws JSONException, and the handler then gets -1.
				responseJson = new JSONObject(httpGetClient.get(query,
						BookManager.INSTANCE.getAccessToken()));
				Log.v("PageRes", " response106=" + responseJson.toString());
				int code = responseJson.getInt("code");
				Message msg = new Message();
				// what carries the raw server code whether or not success is true; the handler
				// treats only 10000 as a book.
				msg.what = code;
				Bundle bundle = new Bundle();
				// On success every data field read here is required. A missing one throws
				// JSONException, so the handler gets -1 instead of a partial book.
				if (responseJson.getBoolean("success")) {
					JSONObject data = responseJson.getJSONObject("data");
					bundle.putInt("book_id", data.getInt("book_id"));
					bundle.putString("name", data.getString("name"));
					bundle.putString("author", data.getString("author"));
					bundle.putString("image", data.getString("image"));
					bundle.putString("ISBN", data.getString("ISBN"));
					bundle.putString("publish", data.getString("publish"));
					bundle.putBoolean("is_used", data.getBoolean("is_used"));
					bundle.putBoolean("is_legal", data.getBoolean("is_legal"));

				} else {
					bundle.putString("message",
							responseJson.getString("message"));
				}
				msg.setData(bundle);
				handler.sendMessage(msg);

			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			}

		}

	}

	/**
	 * Downloads the cover URL given as the first execute argument and decodes it on a background
	 * thread.
	 */
	class CoverLoadTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Only the connect step is limited to 5000 ms. Any failure, including a malformed
				// URL, is caught and leaves bitmap null.
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				// Only an HTTP 200 body is decoded; any other status leaves bitmap null.
				if (conn.getResponseCode() == 200) {
					InputStream in = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			refreshIcon.clearAnimation();
			refreshIcon.setVisibility(View.GONE);
			// A null result, from a failed download or undecodable data, shows the frame image and
			// makes the cover unclickable.
			if (result == null) {
				bookImage.setImageResource(R.drawable.book_frame);
				bookImage.setClickable(false);
			} else {
				bookImage.setImageBitmap(result);
			}
		}
	}

	/*
	 * 内部类，绑定用户(异步）
	 */
	class BindTask extends LegalCheckTask {
		/**
		 * Closes the refresh dialog opened by the bind click, then routes by code. Every branch
		 * except 10004 finishes this activity.
		 */
		@Override
		protected void onResult(Integer result) {
			super.onResult(result);
			refreshDialog.dismiss();
			if (result == 10000) {
				Toast.makeText(ScanLegalActivity.this, "绑定成功,请扫页码。",
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(ScanLegalActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			} else if (result == 10704) {
				Intent intent = new Intent(ScanLegalActivity.this,
						CompleteInforActivity.class);
				intent.putExtra("lcode", legalCode);
				intent.putExtra("book_id", "" + bookId);
				startActivity(intent);
				finish();
			} else if (result == -1) {
				Toast.makeText(ScanLegalActivity.this, "通信异常！",
						Toast.LENGTH_LONG).show();
				finish();
			} else if (result == 10004) {
				exitAppDialog(ScanLegalActivity.this);
			} else {
				// Any other code shows message in a toast and closes the activity.
				Toast.makeText(ScanLegalActivity.this, message,
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
