/*
 * Downloads the update package named by BookManager's version info, checks that it is signed like
 * the installed app, and opens the system installer. onStartCommand reads the URL and version,
 * resolves the target file under external storage, posts the start notification and runs
 * DownloadTask. The task writes the file on a background thread, reports percentages to
 * updateProgress, verifies the signature in doInBackground, and in handleResult either launches
 * the installer or shows a failure before stopping the service. Every notification uses id 0, so
 * each call replaces the previous one. showStartNotification must run first, because it creates
 * the manager and builder that the other methods reuse.
 */
package com.zalrilix.v21;

import app.book.BookManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import com.zalrilix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateService extends Service {

	/**
	 * Result codes returned by DownloadTask's background work and switched on in handleResult.
	 */
	static final int RESULT_SUCCEED = 0;

	static final int RESULT_FAIL = 1;

	private File apkDir = null;

	private File apkFile = null;

	private NotificationManager notificationManager = null;

	private Notification.Builder notificationBuilder;

	/**
	 * Built once when the service object is constructed, so it follows the storage root at that
	 * moment.
	 */
	private String apkDirPath = Environment.getExternalStorageDirectory()
			+ "/zalrilix/apk/";

	private String currentVersion = "V2.00000";

	private Intent startIntent = null;

	private PendingIntent pendingIntent = null;

	String downloadUrl;

	String versionName = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * check that the downloaded package is signed with the same
	 * certificates as the running application
	 */
	private boolean hasMatchingSignature(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
					PackageManager.GET_SIGNATURES);
			// A file that cannot be parsed as a package, or that carries no signatures, counts as
			// a mismatch.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0)
				return false;
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element in order, so the archive must carry the
			// same signatures as the installed app, in the same order; any exception, such as a
			// lookup failure, also yields false.
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Both values are read on each start, so a restart uses whatever version info BookManager
		// holds at that time.
		downloadUrl = BookManager.INSTANCE.getVersionInfo().getUpdateUrl();
		versionName = BookManager.INSTANCE.getVersionInfo().getServerVersion();
		// When external storage is not mounted, apkDir and apkFile stay null and the download
		// fails at its first file check.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			apkDir = new File(apkDirPath);
			// For a server version V2.1 the file is ZalrilixV2.1.apk, so downloading the same
			// version again reuses and overwrites that file.
			apkFile = new File(apkDir.getPath(), "Zalrilix" + versionName + ".apk");
		}

		showStartNotification("书伴 " + versionName);

		// The task starts only after the start notification exists, since onPreExecute immediately
		// calls updateProgress on the builder.
		new DownloadTask().execute(downloadUrl);

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * show notification about version information
	 * 
	 * @param versionName
	 *            notification title
	 */
	void showStartNotification(String versionName) {
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setContentTitle(versionName);
		notificationBuilder.setContentText("开始升级。");
		notificationBuilder.setAutoCancel(true);
		// Ongoing keeps the notification from being swiped away during the download;
		// showDownloadFailed clears the flag again.
		notificationBuilder.setOngoing(true);
		notificationBuilder.setPriority(Notification.PRIORITY_MAX);
		Notification notification = notificationBuilder.build();
		notificationManager.notify(0, notification);
	}

	/**
	 * update download progress
	 * 
	 * @param progress
	 *            percentage downloaded
	 */
	void updateProgress(int progress) {
		// A maximum of 100 with determinate mode makes the value a percentage from 0 to 100.
		notificationBuilder.setProgress(100, progress, false);
		notificationBuilder.setContentText(progress + "%");
		notificationManager.notify(0, notificationBuilder.build());
	}

	/**
	 * show download failure
	 */
	void showDownloadFailed() {
		// setProgress(0, 0, false) removes the progress bar left on the reused builder.
		notificationBuilder.setProgress(0, 0, false);
		notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
		notificationBuilder.setContentText("下载失败!");
		notificationBuilder.setOngoing(false);
		Notification notification = notificationBuilder.build();
		notification.vibrate = new long[] { 0, 500 };
		notificationManager.notify(0, notification);
	}

	/**
	 * show download info when success
	 */
	void showDownloadComplete() {
		notificationBuilder.setProgress(0, 0, false);
		notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
		notificationBuilder.setContentText("下载成功，点击安装。");
		Uri uri = Uri.fromFile(apkFile);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		// Tapping the notification opens the installer for the same file again, even after the
		// service has stopped.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 1, installIntent, 1);
		Notification notification = notificationBuilder.build();
		notification.contentIntent = pendingIntent;
		notification.vibrate = new long[] { 0, 300, 300, 300 };
		notificationManager.notify(0, notification);
	}

	class DownloadTask extends AsyncTask<String, Integer, Integer> {

		protected void onPreExecute() {
			super.onPreExecute();
			updateProgress(0);
		}

		protected Integer download(String... params) {
			// create directory if not exist
			try {
				// If storage was not mounted, apkDir is null here, and the resulting exception is
				// caught below and returns RESULT_FAIL.
				if (!apkDir.exists())
					apkDir.mkdirs();
				if (!apkFile.exists())
					apkFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				return RESULT_FAIL;
			}

			InputStream input = null;
			FileOutputStream output = null;
			HttpURLConnection connection = null;
			URL url;

			// do download
			try {
				try {
					url = new URL(params[0]);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestProperty("User-Agent",
							"PacificHttpClient");
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);
					// getContentLength returns -1 when the server sends no length; the download
					// still continues, but no progress is published.
					int fileLength = connection.getContentLength();
					// a 404 means there is no file to save
					if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
						return RESULT_FAIL;

					// Other error statuses make getInputStream throw, and the outer catch turns
					// that into RESULT_FAIL.
					input = connection.getInputStream();
					// Passing false truncates any earlier content, including a partial file left
					// by a failed run.
					output = new FileOutputStream(apkFile, false);

					byte data[] = new byte[4096];
					long total = 0;
					int count;
					while ((count = input.read(data)) > 0) {
						total += count;
						output.write(data, 0, count);
						if (fileLength > 0)
							publishProgress((int) ((float) total / fileLength * 100));
					}

					// An empty body counts as failure even when the status was not 404.
					return (total > 0) ? RESULT_SUCCEED : RESULT_FAIL;
				} finally {
					if (connection != null)
						connection.disconnect();
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return RESULT_FAIL;
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer result = download(params);
			// The signature check also runs on the background thread, and only after a successful
			// download; a mismatch turns success into RESULT_FAIL, so handleResult does not launch
			// the installer for that file.
			if (result == RESULT_SUCCEED && !hasMatchingSignature(apkFile))
				return RESULT_FAIL;
			return result;
		}

		protected void handleProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			updateProgress(progress[0]);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			handleProgress(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleResult(result);
		}

		protected void handleResult(Integer result) {
			super.onPostExecute(result);
			// RESULT_FAIL shows the failure notification and then falls through to default, so
			// every outcome stops the service.
			switch (result) {
			case RESULT_SUCCEED:
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				// FLAG_ACTIVITY_NEW_TASK is needed because the installer is started from a service
				// context, not from an activity.
				startActivity(intent);
				showDownloadComplete();
				UpdateService.this.stopSelf();
				break;
			case RESULT_FAIL:
				showDownloadFailed();
			default:
				UpdateService.this.stopSelf();
				break;
			}
		}
	}
}
