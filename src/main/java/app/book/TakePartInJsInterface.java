/*
 * Links a WebView page listing items the user took part in with native code through one shared
 * JSONArray. The page reads the array and its length. Native code adds batches with
 * appendTakePartIn, which numbers the items and passes them to the page's appendTpi function, and
 * getLastTimeStamp reads the last item's time. The page can also dismiss the refresh dialog,
 * scroll the view and open the content screen for an item by its position.
 */
package app.book;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalrilix.v2.QDContentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakePartInJsInterface {
    private Context mContext;
    private JSONArray resJsonArray;
    private WebView webView;
    private Dialog refreshDialog;

    public TakePartInJsInterface(Context context, JSONArray jsonArray, View v, Dialog dialog){
        mContext = context;
        resJsonArray = jsonArray;
        webView = (WebView)v;
        refreshDialog = dialog;
    }

    @JavascriptInterface
    public void showView(){
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshDialog.isShowing()) {
                    refreshDialog.dismiss();
                }
            }
        });
    }

    @JavascriptInterface
    public String getInterface(){
        return "tpi_js_interface";
    }

    @JavascriptInterface
    public String setItemJson(String message){
        return resJsonArray.toString();
    }

    @JavascriptInterface
    public String getJsonArray(){
        return resJsonArray.toString();
    }

    @JavascriptInterface
    public int getArrayLength(){
        return resJsonArray.length();
    }

    @JavascriptInterface
    public void scrollTo(String pos) {
        // Parsed on the bridge thread. scrollBy moves relative to the current position, so "120"
        // scrolls 120 pixels further down and "-120" back up.
        final int offset = Integer.parseInt(pos);
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.scrollBy(0, offset);
            }
        });
    }

    @JavascriptInterface
    public void goToContentActivity(String pos) {
        // pos is the zero-based position in the shared array. A non-numeric pos throws here,
        // before anything is posted. An item without an integer dis_id or status ends in the catch
        // below and opens nothing.
        final int index = Integer.parseInt(pos);
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject item = resJsonArray.getJSONObject(index);
                    int disId = item.getInt("dis_id");
                    int status = item.getInt("status");
                    Intent intent = new Intent(mContext, QDContentActivity.class);
                    intent.putExtra("dis_id", disId);
                    intent.putExtra("status", status);
                    mContext.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void showResult(){
        Toast.makeText(mContext,"js",Toast.LENGTH_LONG).show();
    }

    public JSONArray getSourceArray() {
        return resJsonArray;
    }

    public void appendTakePartIn(JSONArray tpi) {
        // With 4 items held, a batch of 3 gets index 4, 5 and 6, its positions in the array.
        int index = resJsonArray.length();
        for (int i = 0; i < tpi.length(); i++) {
            try {
                JSONObject item = tpi.getJSONObject(i);
                item.put("index", index + i);
                resJsonArray.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        webView.evaluateJavascript("appendTpi(" + tpi.toString() + ")", null);
    }

    public long getLastTimeStamp() {
        // On an empty array the position is -1, so optJSONObject returns null and the next line
        // throws.
        JSONObject last = resJsonArray.optJSONObject(getArrayLength() - 1);
        // The cast needs time to be held as an Integer; one held as a Long or Double throws
        // ClassCastException. The int is then widened to long.
        return (int)last.opt("time");
    }

}
