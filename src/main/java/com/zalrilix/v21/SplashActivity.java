/*
 * Shows a four-page intro pager, with four indicator images marking the current page. onCreate
 * binds the indicators, registers this activity as the page listener, fills the pager from a fixed
 * list of inflated views, and highlights page 0. Each page change resets all four indicators and
 * then highlights only the selected one. The layout's buttons call into, which opens the register
 * or login screen and closes this one.
 */
package com.zalrilix.v21;

import app.book.ConfigPrefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrilix.R;
import com.zalrilix.activity.LoginActivity;
import com.zalrilix.activity.RegisterActivity;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	/**
	 * The list index equals the page position. The same View objects are reused, so
	 * instantiateItem and destroyItem add and remove identical instances.
	 */
	private List<View> pageViews = new ArrayList<View>();
	private ImageView indicator1, indicator2, indicator3, indicator4;
	
	//标记用户已经看过splah一次
	private void markSplashShown(){
		// Stores the "splash" flag as true in ConfigPrefs on every onCreate, that is, as soon as
		// the pager is shown rather than when the user leaves it.
		ConfigPrefs.saveBoolean(this, "splash", true);
	}
	//初始化以后的几张页面
	private void initPages() {
		//获得布局填充器
		LayoutInflater inflater = LayoutInflater.from(this);
		//填充布局
		View view1 = inflater.inflate(R.layout.pic01_layout, null);
		View view2 = inflater.inflate(R.layout.pic02_layout, null);
		View view3 = inflater.inflate(R.layout.pic03_layout, null);
		View view4 = inflater.inflate(R.layout.pic04_layout, null);
		pageViews.add(view1);
		pageViews.add(view2);
		pageViews.add(view3);
		pageViews.add(view4);

		// 绑定适配器
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// An identity check is enough here because instantiateItem returns the page View
				// itself as its key.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// The view is removed from the container but kept in pageViews, so it can be added
				// back when the user swipes to that page again.
				container.removeView(pageViews.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = pageViews.get(position);
				container.addView(view);
				return view;
			}
		});

	}

	/**
	 * Sets all four indicators to their inactive images before one is highlighted, so at most one
	 * shows as active.
	 */
	private void resetIndicators() {
		indicator1.setImageResource(R.drawable.p1_no);
		indicator2.setImageResource(R.drawable.p2_no);
		indicator3.setImageResource(R.drawable.p3_no);
		indicator4.setImageResource(R.drawable.p4_no);
	}
	
	//绑定指示器控件
	private void bindViews() {
		indicator1 = (ImageView) findViewById(R.id.img_01);
		indicator2 = (ImageView) findViewById(R.id.img_02);
		indicator3 = (ImageView) findViewById(R.id.img_03);
		indicator4 = (ImageView) findViewById(R.id.img_04);
	}

	//点击注册和登陆两个按钮后跳转到相应的页面
	public void into(View v) {
		// Taps from views with other ids fall through and leave the splash screen open.
		switch (v.getId()) {
		case R.id.navi_reg_id:
			Intent intent_reg = new Intent(SplashActivity.this, RegisterActivity.class);
			startActivity(intent_reg);
			finish();
			break;
		case R.id.navi_login_id:
			Intent intent_login = new Intent(SplashActivity.this, LoginActivity.class);
			startActivity(intent_login);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 closes the splash. Any other result leaves it showing.
		if (resultCode == 1) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_splash);
		//绑定控件
		bindViews();
		// 获得对象
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		//调用Pager对象监听
		viewPager.setOnPageChangeListener(this);
		// 初始化后几页
		initPages();
		// Page 0 is highlighted directly here, since the listener only reacts to page changes.
		viewPager.setCurrentItem(0);
		indicator1.setImageResource(R.drawable.p1_yes);
		markSplashShown();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Runs on every scroll step while a page is being dragged.
		viewPager.setScrollContainer(true);
	}

	@Override
	public void onPageSelected(int arg0) {
		viewPager.getCurrentItem();
		resetIndicators();
		// Positions 0 to 3 map to indicators 1 to 4. Any other position leaves every indicator
		// inactive after the reset.
		switch (arg0) {
		case 0:
			indicator1.setImageResource(R.drawable.p1_yes);
			break;
		case 1:
			indicator2.setImageResource(R.drawable.p2_yes);
			break;
		case 2:
			indicator3.setImageResource(R.drawable.p3_yes);
			break;
		case 3:
			indicator4.setImageResource(R.drawable.p4_yes);
			break;
		}
	}
}
