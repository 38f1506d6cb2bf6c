/*
 * Exposes a preview text to script in a WebView. The page can read the text with getPreViewString,
 * replace it with setPreView and ask for a "js" toast. getInterface returns a fixed name string
 * for this bridge.
 */
package app.book;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class PreviewJsInterface {
    private Context mContext;
    private String previewText;
    private View view;

    public PreviewJsInterface(Context context, String message, View v){
        mContext = context;
        previewText = message;
        view = v;
    }

    @JavascriptInterface
    public String getInterface(){
        return "preview_js_interface";
    }

    @JavascriptInterface
    public String getPreViewString(){
        return previewText;
    }

    @JavascriptInterface
    public void setPreView(String message){
        previewText = message;
    }

    @JavascriptInterface
    public void showResult(){
        Toast.makeText(mContext,"js",Toast.LENGTH_LONG).show();
    }

}
