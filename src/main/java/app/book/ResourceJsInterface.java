/*
 * Gives a WebView page a JSON string fixed at construction, read through getJson, and lets the
 * page make the view visible through showView. getInterface returns a fixed name string for this
 * bridge.
 */
package app.book;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class ResourceJsInterface {
    private Context mContext;
    private String json;
    private View view;
    private Dialog refreshDialog;

    public ResourceJsInterface(Context context, String message, View v, Dialog dialog){
        mContext = context;
        json = message;
        view = v;
        refreshDialog = dialog;
    }

    @JavascriptInterface
    public void showView(){
        // Bridge calls arrive off the UI thread, so the visibility change is posted to the main
        // looper.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    @JavascriptInterface
    public String getInterface(){
        return "resource_js_interface";
    }

    @JavascriptInterface
    public String getJson(){
        return json;
    }

    @JavascriptInterface
    public void showResult(){
        Toast.makeText(mContext,"js",Toast.LENGTH_LONG).show();
    }

}
