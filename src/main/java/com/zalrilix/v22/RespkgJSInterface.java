/*
 * Gives a WebView's JavaScript a way to open one resource from the list held by the base class,
 * under the name returned by getInterface. goToRecActivity turns the text index into a number,
 * looks up that entry on the main thread and starts a ResourceLoadTask with its res_id and type.
 */
package com.zalrilix.v22;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.zalrilix.utils.AndroidJSInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class RespkgJSInterface extends AndroidJSInterface {

    public RespkgJSInterface(Context context, JSONArray resJsonArray, View loadingView) {
        super(context, resJsonArray, loadingView, new Dialog(context));
    }

    @Override
    @JavascriptInterface
    public String getInterface() {
        return "respkg_js_interface";
    }

    @Override
    @JavascriptInterface
    public void goToRecActivity(String id) {
        // Parsing happens on the calling thread before the post and outside the try, so a
        // non-numeric id throws here instead of showing the toast.
        final int index = Integer.parseInt(id);
        // JavaScript bridge calls arrive off the main thread, so the lookup, task start and toast
        // are posted to the main looper.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resource = resJsonArray.getJSONObject(index);

                    // An entry with no type or a null type is skipped without a message; an index
                    // out of range or a missing res_id shows the toast.
                    if (!resource.isNull("type")) {
                        int type = resource.getInt("type");

                        int res_id = resource.getInt("res_id");

                        new ResourceLoadTask(res_id, type).execute();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "数据异常，请稍后再试。", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
