/*
 * Hosts five activity tabs under one TabHost and keeps a row of five radio buttons in step with
 * them. The tab tags ONE to FIVE and the tabButtons array share one index order, so index 2 is
 * both the third tab and radio_button2. Checking a button selects its tab by tag, and onNewIntent
 * selects a tab by index from the "tab_page" extra. Leaving takes two back presses within two
 * seconds. Window transitions are overridden on every resume, and also on pause when BookManager
 * holds a pending pair.
 */
package com.zalrilix.activity;

import app.book.BookManager;
import app.book.ConfigPrefs;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.tallalix.zxing.activity.CaptureActivity;
import com.zalrilix.R;
import com.zalrilix.v2.DiscussActivity;
import com.zalrilix.v2.FollowListActivity;
import com.zalrilix.v23.PromptActivity;

/** 程序的主界面，由底部单选按钮切换的几个tab组成 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * 0 until the first back press, then 1 until BackPressTimer resets it.
	 */
	protected int backPressed = 0;
	private TabHost tabHost;
	/**
	 * Filled in onCreate in the same order as the tabs; each loop over it needs all five slots
	 * set.
	 */
	RadioButton[] tabButtons = new RadioButton[5];

	private void styleTabButtons(RadioButton[] buttons) {
		for (RadioButton radioButton : buttons) {
			// Index 1 of the compound drawables is the top one, so each button must have a top
			// drawable.
			Drawable[] drawables = radioButton.getCompoundDrawables();
			// Shrinks the top icon to three fifths of its minimum size, so 100 by 100 becomes 60
			// by 60. The scan button is then reset to half size, 50 by 50.
			Rect rect = new Rect(0, 0, drawables[1].getMinimumWidth() * 3 / 5, drawables[1].getMinimumHeight() * 3 / 5);
			drawables[1].setBounds(rect);
			if(radioButton.getId() == R.id.radio_button2){
				Rect rect1 = new Rect(0, 0, drawables[1].getMinimumWidth() * 1 / 2, drawables[1].getMinimumHeight()*1 / 2);
				drawables[1].setBounds(rect1);
			}
			// Only the top drawable is kept; left, right and bottom are cleared.
			radioButton.setCompoundDrawables(null, drawables[1], null, null);

		}
	}

	private void showPromptIfNeeded() {
		// The prompt screen opens whenever the stored "prompt" flag is false, which is also the
		// value when it has never been saved.
		if (!ConfigPrefs.loadBoolean(this, "prompt", false)) {
			startActivity(new Intent(this, PromptActivity.class));
		}
	}

	private void uncheckAllTabs() {
		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setChecked(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Example: a press at 0 s shows the toast and a second press at 1.5 s exits. A second
		// press at 2.5 s comes after the reset, so it only shows the toast again.
		if (backPressed == 0) {
			new BackPressTimer(2000, 2000).start();
			backPressed++;
			Toast.makeText(this, "再次点击返回键退出！", Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}

	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		// Unchecking the other buttons fires their own callbacks with isChecked false, which this
		// guard ignores, so only the newly checked button selects a tab.
		if (isChecked) {
			uncheckAllTabs();
			// Checked again because the loop above unchecked it too.
			buttonView.setChecked(true);
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				tabHost.setCurrentTabByTag("ONE");
				break;
			case R.id.radio_button1:
				tabHost.setCurrentTabByTag("TWO");
				break;
				case R.id.radio_button2:// 扫描二维码
					tabHost.setCurrentTabByTag("THREE");
					break;
			case R.id.radio_button3:// 我的关注
				tabHost.setCurrentTabByTag("FOUR");
				break;
			case R.id.radio_button4:// 个人中心
				tabHost.setCurrentTabByTag("FIVE");
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintabs);
		showPromptIfNeeded();
		tabHost = this.getTabHost();
		tabHost.addTab(tabHost.newTabSpec("ONE").setIndicator("ONE").setContent(new Intent(this,WeixueActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("TWO").setIndicator("TWO").setContent(new Intent(this,DiscussActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("THREE").setIndicator("THREE").setContent(new Intent(this,CaptureActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("FOUR").setIndicator("FOUR").setContent(new Intent(this,FollowListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("FIVE").setIndicator("FIVE").setContent(new Intent(this,MeActivity.class)));
		tabHost.setCurrentTab(0);

		tabButtons[0] = (RadioButton) findViewById(R.id.radio_button0);
		tabButtons[1] = (RadioButton) findViewById(R.id.radio_button1);
		tabButtons[2] = (RadioButton) findViewById(R.id.radio_button2);
		tabButtons[3] = (RadioButton) findViewById(R.id.radio_button3);
		tabButtons[4] = (RadioButton) findViewById(R.id.radio_button4);

		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setOnCheckedChangeListener(this);
		}
		// The listener is already attached, so this check also selects tab ONE through
		// onCheckedChanged.
		tabButtons[0].setChecked(true);
		styleTabButtons(tabButtons);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The extra is used directly as an index into both the tabs and tabButtons, so it must be
		// 0 to 4; when it is absent, tab 0 is shown.
		int intExtra = intent.getIntExtra("tab_page", 0);
		tabHost.setCurrentTab(intExtra);
		tabButtons[intExtra].setChecked(true);
	}

	@Override
	protected void onPause() {
		// A pending pair is applied only when both ids are non-zero, and it is then cleared so it
		// is used once.
		if(BookManager.pendingEnterAnim!=0 && BookManager.pendingExitAnim!=0){
			super.overridePendingTransition(BookManager.pendingEnterAnim, BookManager.pendingExitAnim);
			BookManager.clearPendingTransition();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Each resume, including a return from another screen, uses this fixed pair.
		super.overridePendingTransition(R.anim.left_in_anim, R.anim.right_out_anim);
		super.onResume();
	}

	class BackPressTimer extends CountDownTimer {

		public BackPressTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Ends the two-second window, so the next back press starts a new one.
			backPressed = 0;
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}
}
