/*
 * Startup screen that restores the saved uid and access token into BookManager and then, when the
 * network is up, checks the app version and fetches the user's profile before moving on.
 * VersionCheckTask runs first, and its onPostExecute either shows a forced update dialog or starts
 * UserInfoFetcher. The fetcher fills the shared userInfo, starts AvatarLoadTask, and a second
 * later posts 1 or -1 to handler. handler then opens MainActivity, LoginActivity or SplashActivity
 * and finishes. Without a network, nothing in this class moves away from the screen.
 */
package com.zalrilix.activity;

import app.book.ConfigPrefs;
import app.book.BitmapLoader;
import app.book.BookManager;
import app.book.HttpGetClient;
import app.book.StudentInfo;
import app.book.AppVersionInfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalrilix.R;
import com.zalrilix.v21.SplashActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StartActivity extends BaseActivity {

	@Bind(R.id.start_textview)
	TextView startTextview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// ButterKnife.bind must come after setContentView so that start_textview exists to be
		// found.
		ButterKnife.bind(this);

		/*
		 * 检查版本更新
		 */
		String versionName = "";
		try {
			// It stays "" if the lookup fails.
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}


		/* 加载已存储的设置 */
		loadLocalSettings();
		// The version check starts only when checkNetwork() is true. Running it on a cached pool
		// gives it its own thread rather than the default AsyncTask executor.
		if (checkNetwork()) {
			VersionCheckTask cv = new VersionCheckTask(versionName);
			ExecutorService executor = Executors.newCachedThreadPool();
			cv.executeOnExecutor(executor);
		}

	}

	/* 加载本地保存的用户信息 */
	private void loadLocalSettings() {
		// The stored uid must parse as an int, or parseInt throws. The access token is kept via
		// setAccessToken and later sent with each request.
		String accessToken = getLocalShare(BaseActivity.accessTokenKey,
				StartActivity.this);
		int uid = Integer.parseInt(getLocalShare(BaseActivity.uidKey,
				StartActivity.this));
		BookManager.INSTANCE.setUid(uid);
		BookManager.INSTANCE.setAccessToken(accessToken);

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only UserInfoFetcher posts here, always with 1 or -1.
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(StartActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
				break;
			// With the splash flag saved as true, -1 goes to LoginActivity; with it false or
			// absent, control falls through into default.
			case -1:
				boolean showSplash = ConfigPrefs.loadBoolean(
						StartActivity.this, "splash", false);
				if (showSplash) {
					/* 直接登录 */
					Intent i = new Intent(StartActivity.this,
							LoginActivity.class);
					startActivity(i);
					finish();
					break;
				}
			default:

				startActivity(new Intent(StartActivity.this,
						SplashActivity.class));
				// This fallback saves "0" as the stored token and resets BookManager before
				// SplashActivity takes over.
				saveLocalShare(BaseActivity.accessTokenKey,"0",StartActivity.this);
				BookManager.INSTANCE.resetState();
				finish();
				break;
			}
			finish();
		}

	};

	/**
	 * Both are written on the UserInfoFetcher thread, and userInfo is updated again by
	 * AvatarLoadTask on the main thread.
	 */
	String avatarUrl;
	StudentInfo userInfo;

	/* 用户信息拉取线程 */
	class UserInfoFetcher implements Runnable {
		String infoUrl = "";
		Message message;

		public UserInfoFetcher(String infoUrl) {
			this.infoUrl = infoUrl;
		}

		@Override
		public void run() {
			HttpGetClient client = new HttpGetClient();
			// Each run replaces the shared userInfo with a fresh object.
			userInfo = new StudentInfo();

			// The message is created before the try, so the finally block always has one to post
			// 1000 ms later; every path sets what to 1 or -1.
			message = new Message();
			try {
				JSONObject response = new JSONObject(client.get(infoUrl,
						BookManager.INSTANCE.getAccessToken()));
				Log.e("称号", "" + response);
				int code = response.getInt("code");
				if (response.getBoolean("success")) {
					// If data is missing or not an object, the empty object gets blank fields and
					// the default avatar, so the reads below succeed. A data object lacking any of
					// these keys still throws below and yields -1.
					JSONObject data = new JSONObject();
					try {
						data = response.getJSONObject("data");
						Log.e("称号data", "" + data);
						System.out.println(data.toString());
					} catch (Exception e) {
						data.put("realname", "");
						data.put("department", "");
						data.put("s_id", "");
						data.put("nickname", "");
						data.put("profession", "");
						data.put("school", "");
						data.put("image_url",
								"http://static.readerapp.example/headimage/moren.png");
						data.put("integral_name", "");
					}

					userInfo.setRealname(data.getString("realname"));
					userInfo.setDepartment(data.getString("department"));
					userInfo.setSId(data.getString("s_id"));
					userInfo.setNickname(data.getString("nickname"));
					userInfo.setProfession(data.getString("profession"));
					userInfo.setSchool(data.getString("school"));
					userInfo.setIntegralName(data.getString("integral_name"));
					avatarUrl = data.getString("image_url");
					// An empty image_url falls back to the default avatar, so AvatarLoadTask
					// always gets a non-empty URL.
					if (avatarUrl.equals("")) {
						avatarUrl = "http://static.readerapp.example/headimage/moren.png";
					}
					userInfo.setAvatarUrl(avatarUrl);
					/* 在另一个线程中拉取用户头像 */
					AvatarLoadTask alt = new AvatarLoadTask();
					// The avatar loads on its own pool, so the delayed jump does not wait for it;
					// AvatarLoadTask stores userInfo again when it finishes.
					ExecutorService executor = Executors.newCachedThreadPool();
					alt.executeOnExecutor(
							executor,
							avatarUrl);
					BookManager.INSTANCE.setStudentInfo(userInfo);
					message.what = 1;
				} else {
					message.what = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = -1;
			} finally {
				/* 做页面转跳 */
				handler.sendMessageDelayed(message, 1000);
			}
		}

	}

	/* 头像拉取 */
	class AvatarLoadTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {

			return BitmapLoader.loadBitmap(params[0]);


		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the main thread and sets the bitmap on the same userInfo the fetcher stored,
			// then stores it again.
			userInfo.setImageBitmap(result);
			BookManager.INSTANCE.setStudentInfo(userInfo);
		}
	}

	/*
	 * 版本检查线程
	 */
	class VersionCheckTask extends AsyncTask<Void, Void, Void> {
		String appVersion = "";

		public VersionCheckTask(String version) {
			appVersion = version;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			HttpGetClient client = new HttpGetClient();
			try {
				// The version request sends an empty token. Only code 10000 stores an
				// AppVersionInfo parsed against the installed version name; any exception is only
				// logged.
				JSONObject responseJson = new JSONObject(
						client.get(
								"https://api.readerapp.example/v2/users/version",
								""));
				System.out.println(responseJson.toString());
				int code = responseJson.getInt("code");
				/* 拉取版本信息成功，检查版本 */
				if (code == 10000) {
					JSONObject data = responseJson.getJSONObject("data");
					AppVersionInfo versionData = new AppVersionInfo();
					versionData.parse(data, appVersion);
					BookManager.INSTANCE.setVersionInfo(versionData);
					System.out.println(BookManager.INSTANCE.getVersionInfo()
							.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				/* 会走到postExecute */
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Every path except a forced update starts UserInfoFetcher for the stored uid; a
			// forced update shows showUpdateDialog instead.
			super.onPostExecute(result);
			/* 版本信息对象有问题 */
			if (BookManager.INSTANCE.getVersionInfo() == null) {
				/* 执行拉取用户信息线程 */
				new Thread(
						new UserInfoFetcher(
								"https://api.readerapp.example/v3/users/info/"
										+ BookManager.INSTANCE.getUid()))
						.start();
				return;
			}
			// An empty current version is treated like matching versions and skips the update
			// prompt.
			String currentVersion = BookManager.INSTANCE.getVersionInfo()
					.getCurrentVersion();
			String serverVersion = BookManager.INSTANCE.getVersionInfo()
					.getServerVersion();
			/* 网络失败或者版本一致 */
			if (currentVersion.equals("")
					|| currentVersion.equals(serverVersion)) {
				/* 执行拉取用户信息线程 */
				new Thread(
						new UserInfoFetcher(
								"https://api.readerapp.example/v3/users/info/"
										+ BookManager.INSTANCE.getUid()))
						.start();
				return;
			}
			/* 版本不一致 */
			int forceUpdate = BookManager.INSTANCE.getVersionInfo()
					.getForceUpdate();
			// Any forceUpdate other than 0, such as 1 or 2, counts as forced.
			boolean forced = true;
			/* 0: 可跳过升级 */
			if (forceUpdate == 0) {
				forced = false;
			}
			if (forced) {
				showUpdateDialog(StartActivity.this, forced, "是否从"
						+ currentVersion + "版升级到" + serverVersion + "版？");
			} else {
				/* 执行拉取用户信息线程 */
				new Thread(
						new UserInfoFetcher(
								"https://api.readerapp.example/v3/users/info/"
										+ BookManager.INSTANCE.getUid()))
						.start();
			}
			return;
		}

	}

}
