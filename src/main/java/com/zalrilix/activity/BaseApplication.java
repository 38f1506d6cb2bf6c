/*
 * Sets up TCAgent with the application context when the process starts and turns off its
 * uncaught-exception reporting.
 */
package com.zalrilix.activity;

import android.app.Application;

import com.tendcloud.tenddata.TCAgent;

public class BaseApplication extends Application {

	public void onCreate() {
		super.onCreate();
		TCAgent.init(getApplicationContext());
		TCAgent.setReportUncaughtExceptions(false);
	}
}
