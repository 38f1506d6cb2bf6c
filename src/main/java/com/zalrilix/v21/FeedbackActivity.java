/*
 * Lets the user pick a feedback type from a wheel popup, write text and attach up to three images,
 * then posts them all as one multipart form to the feedback endpoint. Tapping an image slot opens
 * a system picker whose request code encodes the slot. onActivityResult then saves a copy of the
 * picked bitmap through ImageUtils, shows it, reveals the next slot and records the saved path in
 * imagePaths by slot index. A long press on a slot removes its path, and refreshImageSlots redraws
 * the slots from the list. Submit checks the type label and the text, then FeedbackUploadTask runs
 * submitFeedback off the main thread and turns the returned code into a toast, finish or exit
 * dialog, reading the shared selectedTypeIndex and imagePaths.
 */
package com.zalrilix.v21;

import app.book.BookManager;
import app.book.ImageUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	private View typePopupView;
	/**
	 * Index chosen on the wheel, set only by the popup's confirm button; it starts at 0, and
	 * submitFeedback turns it into the posted type number.
	 */
	private int selectedTypeIndex;
	private LinearLayout titleLayout;
	private RelativeLayout selectTypeLayout;
	private TextView feedbackTypeText;
	private ImageView openIcon;
	private PopupWindow typePopup;
	private EditText contentEdit;
	private Button submitButton;
	private WheelView wheelView;
	private ImageView feedImage1;
	private ImageView feedImage2;
	private ImageView feedImage3;
    /**
     * Loaded in onCreate after initViews, so only the popup, which opens later on a click, reads
     * it.
     */
    private String[] feedbackTypes;
    /**
     * Saved copies of the picked images, where index i holds the image for slot i+1;
     * submitFeedback uploads every entry.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();

	/**
	 * Saves a copy of the picked image through ImageUtils.saveFeedbackBitmap and shows that copy
	 * in imageSlot. It makes nextSlot visible unless it is -1, which the third slot passes because
	 * it has no successor. Returns the saved path for keepImagePath to store.
	 */
	private String loadImageSlot(String imagePath, int imageSlot, int nextSlot) {
		ImageView image = (ImageView) findViewById(imageSlot);
		String savedPath = ImageUtils.saveFeedbackBitmap(ImageUtils
				.loadBitmap(imagePath));
		System.out.println("efwef===========" + savedPath);
		image.setImageBitmap(ImageUtils.loadBitmap(savedPath));
		if (nextSlot != -1) {
			findViewById(nextSlot).setVisibility(View.VISIBLE);
		}
		return savedPath;
	}

	/**
	 * A slot picked again replaces its image, so imagePaths stays in slot order.
	 */
	private void keepImagePath(int slot, String path) {
		if (slot < imagePaths.size()) {
			imagePaths.set(slot, path);
		} else {
			imagePaths.add(path);
		}
	}

	/**
	 * Redraws a slot from an already saved path; refreshImageSlots uses it after a removal.
	 */
	private void showImageSlot(String imagePath, int imageSlot) {
		Bitmap bitmap = ImageUtils.loadBitmap(imagePath);
		ImageView image = (ImageView) findViewById(imageSlot);
		image.setImageBitmap(bitmap);
	}
	
	/**
	 * Builds a multipart/form-data POST by hand with the fixed boundary "******": a type part, a
	 * UTF-8 content part, then one part per image. Returns the "code" field of the first response
	 * line parsed as JSON. Any exception gives -1, such as a network error, an error status thrown
	 * by getInputStream or a missing code. Runs on the AsyncTask worker thread.
	 */
	private int submitFeedback(String feedbackText) {
		HttpURLConnection connection = null;
        try {
            // 类型编号从 1 开始，超出范围时回到 0
            int typeNum =selectedTypeIndex+1;
            if(typeNum >= 4)
               typeNum = 0;
            URL url = new URL("https://api.service.example/v2/users/feedback");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            // Chunked mode streams the body without a known length, so the image sizes need not be
            // added up first.
            connection.setChunkedStreamingMode(128*1024);// 128K
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Weixue_Version", "ARD2");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization",
                    "Bearer " + BookManager.INSTANCE.getAccessToken());
 
            connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + "******");

            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            
            request.writeBytes("--" + "******" + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"type\""+ "\r\n");
            request.writeBytes("\r\n");
            // DataOutputStream.writeBytes keeps only the low byte of each char, which is enough
            // for the digits of typeNum.
            request.writeBytes(typeNum+"\r\n");
            
            
            request.writeBytes("--" + "******" + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"content\""+"\r\n");
            request.writeBytes("\r\n");
            // Encoded to UTF-8 explicitly because writeBytes would drop the high byte of each char
            // in non-ASCII text.
            request.write((feedbackText+"\r\n").getBytes("UTF-8"));
           
            // Writes one part per saved image, in imagePaths order, then the closing delimiter. An
            // empty list sends only the type and content parts.
            for (String imagePath : imagePaths) {
				request.writeBytes("--" + "******" + "\r\n");
				// Each image part uses the same field name ending in [] and the same filename, so
				// the parts go out as one array in list order.
				request.writeBytes("Content-Disposition: form-data; name=\"imagefiles[]\"; filename="+"\"feedbackImages\"" +"\r\n"); 
				request.writeBytes("\r\n");
				FileInputStream fStream = new FileInputStream(imagePath); 
				int bufferSize = 8192;  
		        byte[] buffer = new byte[bufferSize];   
				int length = -1;   
				try {
					while((length = fStream.read(buffer)) != -1){   
				           request.write(buffer, 0, length);     
					} 
				} finally {
				    fStream.close();
				}
			    request.writeBytes("\r\n"); 
			}
			// The closing delimiter adds "--" after the boundary to end the multipart body.
			request.writeBytes("--" + "******" + "--" +"\r\n");
			request.flush();
            request.close() ; 
            
            InputStream input = connection.getInputStream();
            InputStreamReader inputReader = new InputStreamReader(input, "utf-8");
            BufferedReader buffreader = new BufferedReader(inputReader); 
            // Only the first line is parsed, so a JSON body spread over several lines makes
            // JSONObject throw and the method returns -1.
            String resultData = buffreader.readLine();
            
            JSONObject jsonResult = new JSONObject(resultData);
            System.out.println(resultData);
          
            input.close() ;
            int code = jsonResult.getInt("code");
            return code;
        } catch (Exception e) 
        {   
            e.printStackTrace();
            return -1;
        } 
        finally {
            // Runs on both the success and the failure path, so the connection is released either
            // way.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
	/**
	 * Reads the EditText in doInBackground and handles the code in onPostExecute, which runs on
	 * the UI thread.
	 */
	class FeedbackUploadTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			String content = contentEdit.getText().toString();
			return submitFeedback(content);
		}
		@Override
		protected void onPostExecute(Integer code) {
			super.onPostExecute(code);
			// 10000 shows a success toast and closes the screen; 10004 opens BaseActivity's exit
			// dialog; 13201 says at most three screenshots may be uploaded. Any other code,
			// including -1, shows a retry toast.
			if (code == 10000) {
				Toast.makeText(FeedbackActivity.this, "您的反馈已提交成功，感谢您的支持！",
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (code == 10004) {
				exitAppDialog(FeedbackActivity.this);
			} else if(code == 13201){
				Toast.makeText(FeedbackActivity.this, "最多上传三张截图，请重新上传。",
						Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(FeedbackActivity.this, "操作失败，请重试！",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Removing an index shifts later paths left: removing slot 2 of three moves the old third path
	 * to index 1, and refreshImageSlots redraws from the shorter list. A long press on a slot with
	 * no path leaves the list unchanged but still refreshes.
	 */
	class ImageRemoveListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			int count = imagePaths.size();
			switch (v.getId()) {
			case R.id.feed1_id:
				if (count <= 0)
					break;
				imagePaths.remove(0);
				break;
			case R.id.feed2_id:
				if (count <= 1)
					break;
				imagePaths.remove(1);
				break;
			case R.id.feed3_id:
				if (count <= 2)
					break;
				imagePaths.remove(2);
				break;
			}
			refreshImageSlots();
			return true;
		}
	}

	/**
	 * Shows the first count slots with their images, resets the next slot to the placeholder while
	 * leaving it visible, and hides the rest. For count 1: slot 3 is hidden, slot 2 shows the
	 * placeholder, and slot 1 shows imagePaths[0]. Counts above 2 leave the slots as they are.
	 */
	private void refreshImageSlots() {
		int count = imagePaths.size();

		if (count == 0) {
			resetImageSlot(R.id.feed3_id, true);
			resetImageSlot(R.id.feed2_id, true);
			resetImageSlot(R.id.feed1_id, false);
		} else if (count == 1) {
			resetImageSlot(R.id.feed3_id, true);
			resetImageSlot(R.id.feed2_id, false);
			showImageSlot(imagePaths.get(0), R.id.feed1_id);
		} else if (count == 2) {
			resetImageSlot(R.id.feed3_id, false);
			showImageSlot(imagePaths.get(1), R.id.feed2_id);
			showImageSlot(imagePaths.get(0), R.id.feed1_id);
		}
	}

	/**
	 * Binds the views, registers long-press removal on all three slots, and wires the type
	 * selector and the submit button.
	 */
	private void initViews() {
		selectTypeLayout = (RelativeLayout) findViewById(R.id.select_type_id);
		titleLayout = (LinearLayout) findViewById(R.id.feedback_title_id);
		contentEdit = (EditText) findViewById(R.id.feed_edit_id);
		submitButton = (Button) findViewById(R.id.submit_feedback_id);
		feedbackTypeText = (TextView) selectTypeLayout
				.findViewById(R.id.feedback_type_id);
		openIcon = (ImageView) findViewById(R.id.feedback_open_icon_id);

		feedImage1 = (ImageView) findViewById(R.id.feed1_id);
		feedImage2 = (ImageView) findViewById(R.id.feed2_id);
		feedImage3 = (ImageView) findViewById(R.id.feed3_id);
		// 图片长按删除
		feedImage1.setOnLongClickListener(new ImageRemoveListener());
		feedImage2.setOnLongClickListener(new ImageRemoveListener());
		feedImage3.setOnLongClickListener(new ImageRemoveListener());

		setTitleBar(titleLayout, "意见反馈", false);
		selectTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int popWidth = v.getWidth();
				startRotateAnimation(openIcon, R.anim.rotate_180);
				showTypePopup(feedbackTypeText, popWidth);
				// The selector is made unclickable while the popup is open, so a second tap cannot
				// reopen it; the popup's cancel and confirm buttons make it clickable again.
				selectTypeLayout.setClickable(false);
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String type = feedbackTypeText.getText().toString();
				String feedbackText = contentEdit.getText().toString();
				// The type label keeps this placeholder text until a type is confirmed, so
				// matching it means no type has been chosen.
				if (type.equals("请选择反馈问题类型")) {
					Toast.makeText(FeedbackActivity.this, "请选择反馈问题类型",
							Toast.LENGTH_SHORT).show();
				} else if (feedbackText.equals("")) {
					Toast.makeText(FeedbackActivity.this, "请填写反馈内容",
							Toast.LENGTH_SHORT).show();
				} else {
					// A new cached thread pool is created for each submission.
					new FeedbackUploadTask().executeOnExecutor(Executors.newCachedThreadPool());
				}
			}
		});
	}

	/**
	 * Sets the placeholder drawable. With disable true the view is hidden but keeps its space
	 * (INVISIBLE, not GONE); with false its visibility is left as it was.
	 */
	private void resetImageSlot(int resId, boolean disable) {
		ImageView image = (ImageView) findViewById(resId);
		image.setImageResource(R.drawable.feedback_image);
		if (disable)
			image.setVisibility(View.INVISIBLE);
	}

	@SuppressWarnings("deprecation")
	private void showTypePopup(View v, int width) {
		// The popup and its wheel are built only on the first open and reused afterwards; later
		// opens just reapply the settings below and show it again.
		if (typePopup == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			typePopupView = inflater.inflate(R.layout.v21_select_feedback_type_layout,
					null);
			wheelView = (WheelView) typePopupView.findViewById(R.id.wheel_select_id);
			Button cancelBtn = (Button) typePopupView.findViewById(R.id.cancelButton);
			Button enterBtn = (Button) typePopupView.findViewById(R.id.enterButton);
			wheelView.setOffset(2);
			wheelView.setItems(Arrays.asList(feedbackTypes));
			wheelView.setSeletion(1);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startRotateAnimation(openIcon, R.anim.rotate_180_de);
					if (typePopup != null) {
						typePopup.dismiss();
					}
					selectTypeLayout.setClickable(true);
				}
			});
			enterBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stores the wheel's index and shows the matching type label, which the submit
					// check then treats as a real selection.
					int index = wheelView.getSeletedIndex();
					selectedTypeIndex = index;
					startRotateAnimation(openIcon, R.anim.rotate_180_de);
					if (typePopup != null) {
						typePopup.dismiss();
					}
					feedbackTypeText.setText(feedbackTypes[index]);
					selectTypeLayout.setClickable(true);
				}
			});
			typePopup = new PopupWindow(typePopupView, width, LayoutParams.WRAP_CONTENT);
		}
		typePopup.setFocusable(false);
		typePopup.setAnimationStyle(R.style.PopupAnimation);
		typePopup.setOutsideTouchable(false);
		// Anchored below the type text and shifted up 10 pixels, with the width of the selector
		// layout that was clicked.
		typePopup.showAsDropDown(v, 0, -10);
	}

	/**
	 * 箭头转动动画
	 */
	void startRotateAnimation(View v, int resId) {
		// Clearing first lets a new rotation start even while the previous one is still running.
		v.clearAnimation();
		Animation animation = AnimationUtils
				.loadAnimation(this, resId);
		v.startAnimation(animation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent, as when the picker is cancelled, leaves the slots and imagePaths
		// untouched.
		if (data != null) {
			String imagePath = ImageUtils.getPathFromUri(this, data.getData());
			System.out.println(imagePath + "***********");
			// requestCode 是被点击图片的 view id 的低 16 位
			switch (requestCode) {
			// Filling slot 1 reveals slot 2, and filling slot 2 reveals slot 3. Each case stores
			// the saved path at its own index through keepImagePath.
			case R.id.feed1_id & 0xffff:
			    String path = loadImageSlot(imagePath, R.id.feed1_id,R.id.feed2_id);
				keepImagePath(0, path);
				 Log.e("++++++++++",requestCode+"");
				break;
			case R.id.feed2_id & 0xffff:
			    String path2 = loadImageSlot(imagePath, R.id.feed2_id,
						R.id.feed3_id);
				keepImagePath(1, path2);
				break;
			case R.id.feed3_id & 0xffff:
			    String path3 = loadImageSlot(imagePath, R.id.feed3_id, -1);
				keepImagePath(2, path3);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v21_feedback_layout);
		initViews();
		feedbackTypes = getResources().getStringArray(R.array.feedbacke_xceptions);
	}

	/**
	 * The low 16 bits of the clicked view's id are used as the request code (FragmentActivity
	 * refuses larger codes), and onActivityResult uses them to pick the slot to fill.
	 */
	public void onSelectImageBtnClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		// Below KitKat the picker uses ACTION_GET_CONTENT; from KitKat on it uses
		// ACTION_OPEN_DOCUMENT. Both are limited to openable images.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		}
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(intent, id & 0xffff);
		} catch (Exception e) {
			Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
			Log.e("1111111", "" + e);
		}
	     Log.e("1111111",""+id);
	}
}
