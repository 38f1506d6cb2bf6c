/*
 * Two package-visible static fields that keep the app context and key for the whole process.
 */
package app.book;

import android.content.Context;

/**
 * 统计SDK初始化后保存的应用信息
 */
class SdkState {

    static Context appContext;

    static String appKey;
}
