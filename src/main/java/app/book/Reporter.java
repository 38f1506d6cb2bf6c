package app.book;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's reporter (its server is not rebuilt here): it keeps the app,
 * key and configuration it is created for and sends nothing.
 */
class Reporter {

    final Context context;
    final String appKey;
    final Object config;

    private Reporter(Context context, String appKey, Object config) {
        this.context = context;
        this.appKey = appKey;
        this.config = config;
    }

    static Reporter create(Context context, String appKey, Object config) {
        return new Reporter(context, appKey, config);
    }
}
