/*
 * Shows a scan result passed in through the launching intent's extras: the "result" text goes into
 * the text view, and the "barcode_bitmap" bytes are decoded into an image. The image view gets the
 * "width" and "height" extras as its size, plus fixed margins. When the intent has no extras, both
 * views keep their layout defaults.
 */
package com.tallalix.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrilix.R;

public class ResultActivity extends Activity {
	private ImageView resultImage;
	private TextView resultText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		//获取传递过来的参数
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		resultImage = (ImageView)findViewById(R.id.result_image);
		resultText = (TextView)findViewById(R.id.result_text);
		
		if (bundle != null) {
			// Bundle.getInt returns 0 for a missing key, so an absent "width" or "height" gives a
			// zero-sized image view. The values go straight into LayoutParams, so they are taken
			// as pixels.
			int width = bundle.getInt("width");
			int height = bundle.getInt("height");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			// The 30dp top and 20dp side margins are turned into pixels for the current screen; at
			// a density of 2.0 they become 60 and 40 px.
			int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
			int left= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			int right= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			params.topMargin = top;
			params.leftMargin = left;
			params.rightMargin = right;
			resultImage.setLayoutParams(params);
			String codeString = bundle.getString("result"); 
			resultText.setText(codeString);
			Bitmap barcode = null;

			byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");

			// With no "barcode_bitmap" bytes, barcode stays null and setImageBitmap clears the
			// image view.
			if (compressedBitmap != null) {
                barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);

                // Mutable copy:
                barcode = barcode.copy(Bitmap.Config.RGB_565, true);
            }
			resultImage.setImageBitmap(barcode);
		}
	}
}
