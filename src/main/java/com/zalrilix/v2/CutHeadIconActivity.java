/*
 * Lets the user replace their head icon by taking a photo or picking one from the gallery,
 * square-cropping it into a file named after the uid in external storage, showing it and uploading
 * it. onCutPicClick starts the camera (request 2) or the gallery (request 1); onActivityResult
 * sends either image to cropImage (request 3), and the crop result is decoded into headBitmap and
 * posted by uploadIcon on a new thread. headBitmap starts as the "head" extra and goes back to the
 * caller as "NewIcon" when the title button or back is pressed.
 */
package com.zalrilix.v2;

import app.book.BookManager;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CutHeadIconActivity extends BaseActivity {

	/**
	 * Current icon, or null when none was passed in and none has been cropped yet; returned to the
	 * caller by buildResultIntent.
	 */
	Bitmap headBitmap;
	private ImageView iconView;
	private Uri outputUri;

	private LinearLayout cameraButton;
	private LinearLayout photoButton;

	private ViewGroup titleBar;
	private Dialog dialog;

	private String[] options = { "拍照", "从相册选择" };
	private String newIconName = "NewHeadIcon.jpg";
	/**
	 * storageDir plus fileName is the one path that cropImage writes and uploadIcon reads;
	 * fileName takes the uid when the activity is constructed.
	 */
	private String storageDir = Environment.getExternalStorageDirectory()
			.getPath() + "/"; // 头像原始存放的sd卡目录
	private String fileName = BookManager.INSTANCE.getUid() + ".jpg"; // 头像在sd卡的存放名字

	private Intent buildResultIntent() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable("NewIcon", headBitmap);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * 上传头像文件
	 */
	private boolean uploadIcon() {
		HttpURLConnection conn = null;
		try {
			URL url = new URL("https://api.bookserver.example/v2/image");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			// Chunked streaming sends the body without a known length and without buffering the
			// whole file first.
			conn.setChunkedStreamingMode(128 * 1024);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Weixue_Version", "ARD2.0.1");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization", "Bearer "+BookManager.INSTANCE.getAccessToken());
			// 设置一些请求的头文件
			String BOUNDARY = "******"; // 边界标识
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + BOUNDARY);
			// 输出流构造请求formData
			DataOutputStream dos = new DataOutputStream(
					conn.getOutputStream());
			// uid参数值
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"uid\"" + "\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(BookManager.INSTANCE.getUid()+"\r\n");
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"imagefile\"; filename=\"" + storageDir + fileName + "\"" + "\r\n");
			dos.writeBytes("\r\n");
			FileInputStream fis = new FileInputStream(storageDir + fileName);
			int count = 0;
			byte[] buffer = new byte[8192]; //每次最大读取8k
			try {
				while ((count = fis.read(buffer)) != -1) {
					dos.write(buffer, 0, count);
				}
			} finally {
				fis.close();
			}
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");
			dos.flush();
			// getInputStream completes the request and waits for the response; for an HTTP error
			// status it throws, so the method returns false.
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			br.readLine();
			dos.close();
			is.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void initViews() {
		titleBar = (LinearLayout) findViewById(R.id.cut_icon_title);
		iconView = (ImageView) findViewById(R.id.icon_id);
		cameraButton = (LinearLayout) findViewById(R.id.camera_cut_id);
		photoButton = (LinearLayout) findViewById(R.id.photo_cut_id);

		setupTitleBar(titleBar, "设置头像");

		if (headBitmap == null) {
			iconView.setImageResource(R.drawable.user_down);
		} else {
			iconView.setImageBitmap(headBitmap);
		}
	}

	/**
	 * Asks the crop activity for a 1:1, 150 by 150 JPEG written to outputUri; the answer comes
	 * back as request 3.
	 */
	public void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);

		// Kept in a field because case 3 of onActivityResult reads the cropped image from this
		// uri.
		outputUri = Uri.parse("file:///" + storageDir + fileName);

		intent.putExtra("output", outputUri);//将剪切的图片保存到目标Uri中

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 3);
	}

	public void setupTitleBar(ViewGroup titleBarView, String title) {
		ImageButton topButton = (ImageButton) titleBarView
				.findViewById(R.id.top_btn);
		TextView textTileView = (TextView) titleBarView
				.findViewById(R.id.textTile);

		if (title != null) {
			textTileView.setText(title);
		}

		topButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns whatever headBitmap holds, which is null if nothing was passed in or
				// chosen.
				setResult(RESULT_OK, buildResultIntent());
				finish();
			}
		});
	}

	// 从调用来的intent里取出头像
	Bitmap getHeadFromIntent() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Expects the starting intent to carry extras; an absent "head" entry yields null.
		return (Bitmap) bundle.getParcelable("head");
	}

	// 接收activity返回结果的回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled result returns before data is touched; any other result code goes on.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		case 1: // 调用系统相册-选择图片
		{
			Uri uri = data.getData();
			cropImage(uri);
		}
			break;
		case 2: // 调用相机拍照
		{
			// The camera wrote to the file named in EXTRA_OUTPUT in onCutPicClick, so this path
			// must match that one; data is not read here.
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/" + newIconName);
			Uri uri = Uri.fromFile(temp);
			cropImage(uri);
		}
			break;
		case 3: // 取得裁剪后的图片
		{
			if (data != null) {
				try {
					// The image is read from outputUri rather than from data, since the crop
					// activity wrote it to that file.
					InputStream in = getContentResolver().openInputStream(outputUri);
					headBitmap = BitmapFactory.decodeStream(in);
					in.close();
					new Thread(new Runnable() {
						@Override
						public void run() {
							uploadIcon();
						}
					}).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The view updates at once; the upload result is not reported back.
				iconView.setImageBitmap(headBitmap);
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or it would not
		// reach the caller.
		setResult(RESULT_OK, buildResultIntent());
		super.onBackPressed();
	}

	public void onClickBookDialog(View view) {
		dialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_cut_icon_layout);

		headBitmap = getHeadFromIntent();

		initViews();
	}

	public void onCutPicClick(View v) {
		switch (v.getId()) {
		// Request codes 2 and 1 here select the camera and gallery cases in onActivityResult.
		case R.id.camera_cut_id:
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(
							Environment.getExternalStorageDirectory() + "/",
							newIconName)));
			startActivityForResult(camera, 2);
			break;
		case R.id.photo_cut_id:
			Intent album = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			album.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(album, 1);
			break;

		default:
			break;
		}
	}

	public void onHeadIconClick(View view) {
		// Shows the tapped image in the same full-screen dialog layout as the book cover; dialog
		// is assigned here for onClickBookDialog to close.
		Drawable drawable = ((ImageView) view).getDrawable();
		View layout = LayoutInflater.from(this).inflate(R.layout.book_dialog,
				null);
		LinearLayout bookLayout = (LinearLayout) layout
				.findViewById(R.id.book_dialog);

		ImageView bookImg = (ImageView) layout.findViewById(R.id.book_img);
		bookImg.setImageDrawable(drawable);

		dialog = new Dialog(this, R.style.book_dialog);
		dialog.setCancelable(true);
		dialog.setContentView(bookLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		dialog.show();
	}

}
