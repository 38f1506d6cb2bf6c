/*
 * Prompt screen with a custom title bar whose bind button opens MainActivity with tab_page set to
 * 2; the activity does not finish, so Back returns to it.
 */
package com.zalrilix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalrilix.R;

public class TipsToBindActivity extends BaseActivity {
	private Button bindButton;
	private ViewGroup titleBar;// 定制标题栏

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tips_to_bind);
		bindButton = (Button) findViewById(R.id.bind_btn_id);
		// The view with id tips_title must be a LinearLayout, or this cast fails.
		titleBar = (LinearLayout) findViewById(R.id.tips_title);
		setTitleBar(titleBar, "绑定用户", false);
		bindButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(TipsToBindActivity.this,
						MainActivity.class);
				intent.putExtra("tab_page", 2);
				startActivity(intent);
			}
		});
	}
}
