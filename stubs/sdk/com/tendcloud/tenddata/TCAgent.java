package com.tendcloud.tenddata;

import android.content.Context;

/**
 * Stand-in for the TalkingData analytics SDK (not available here): it records the calls the app
 * makes and reports nothing anywhere.
 */
public class TCAgent {

    public static boolean ENABLE_MULTI_PROCESS_POST = false;

    static Context context;
    static boolean reportUncaughtExceptions = true;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void setReportUncaughtExceptions(boolean report) {
        reportUncaughtExceptions = report;
    }
}
