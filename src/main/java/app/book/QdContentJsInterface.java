/*
 * Links a WebView page listing discussion entries with native code through one shared JSONArray.
 * The page adds entries with setItemJson and reads them with getJsonArray and getArrayLength.
 * Native code adds a batch with appendDiscuss, which numbers the entries and passes them to the
 * page's appendDiscuss function. showView dismisses the refresh dialog and shows the WebView.
 * onItemClick acts on a tapped entry's role, and FollowTask posts a confirmed follow and picks a
 * toast from the result code.
 */
package app.book;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalrilix.v2.TeacherInforActivity;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QdContentJsInterface {
    private Context mContext;
    private JSONArray resJsonArray;
    private WebView webView;
    private Dialog refreshDialog;

    public QdContentJsInterface(Context context, JSONArray jsonArray, View v, Dialog dialog){
        mContext = context;
        resJsonArray = jsonArray;
        webView = (WebView)v;
        refreshDialog = dialog;
    }

    @JavascriptInterface
    public void showView(){
        // Bridge methods run on a WebView background thread, so the dialog and view changes are
        // posted to the main looper.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshDialog.isShowing()) {
                    refreshDialog.dismiss();
                }
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    @JavascriptInterface
    public String getInterface(){
        return "qdcontent_js_interface";
    }

    /**
     * The page passes the item as JSON text (JSON.stringify(item)): the bridge takes only numbers,
     * booleans and strings from a script.
     */
    @JavascriptInterface
    public synchronized void setItemJson(String json) {
        try {
            // Text that is not a JSON object only prints a stack trace, and the array is left
            // unchanged.
            resJsonArray.put(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * These readers share the object's lock with setItemJson and appendDiscuss, so a read sees a
     * whole appended batch or none of it.
     */
    @JavascriptInterface
    public synchronized String getJsonArray() {
        return resJsonArray.toString();
    }

    @JavascriptInterface
    public synchronized int getArrayLength(){
        return resJsonArray.length();
    }

    @JavascriptInterface
    public void onItemClick(String pos, String name) {
        // Adding 1 here and subtracting it at each lookup leaves the zero-based position: pos "3"
        // reads entry 3, the fourth. A non-numeric pos throws NumberFormatException out of the
        // bridge call.
        int index = Integer.parseInt(pos) + 1;
        try {
            int role = ((JSONObject)resJsonArray.get(index - 1)).getInt("role");
            final int uid = ((JSONObject)resJsonArray.get(index - 1)).getInt("uid");
            // Role 0 gives a toast on one's own entry and the follow dialog on anyone else's. Role
            // 1 opens the teacher info screen with the uid, role 2 gives an already-followed toast
            // and other roles do nothing. An entry without an integer role and uid ends in the
            // catch below.
            switch (role) {
                case 0:
                    if (BookManager.INSTANCE.getUid() == uid) {
                        Toast.makeText(mContext, "别点了，这是你自己！", Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog belongs to the UI thread, so it is built and shown there.
                        new Handler(mContext.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showFollowDialog(name, uid);
                            }
                        });
                    }
                    break;
                case 1:
                    Intent intent = new Intent(mContext, TeacherInforActivity.class);
                    intent.putExtra("uid", uid);
                    mContext.startActivity(intent);
                    break;
                case 2:
                    Toast.makeText(mContext, "您已关注该作者！", Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog ignores back presses and outside touches, so only its two buttons close it.
     * Confirming sends the current uid and the follow_id and closes the dialog at once, and the
     * reply shows up later as a toast.
     */
    private void showFollowDialog(String name, final int followId) {

        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setMessage("确定关注 " + name + " 吗？");
        builder.setTitle("关注同学");
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject followRequest=new JSONObject();
                try {
                    followRequest.put("uid", BookManager.INSTANCE.getUid());
                    followRequest.put("follow_id",followId);
                    new FollowTask(followRequest).execute("https://api.backend.example/v2/followed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }


    @JavascriptInterface
    public void showResult(){
        Toast.makeText(mContext,"js",Toast.LENGTH_LONG).show();
    }

    /**
     * doInBackground sends the POST off the UI thread. onPostExecute then runs on the UI thread
     * and maps the reply's code to a toast.
     */
    class FollowTask extends AsyncTask<String, Void, Integer> {
        JSONObject params;
        public FollowTask(JSONObject params) {
            this.params = params;
        }
        protected Integer sendFollowRequest(String... url) {
            // Stays -1 when the reply is not JSON with an integer code or the connection times
            // out, and -1 gives the retry toast.
            int res = -1;
            HttpPostClient httpPostClient = new HttpPostClient();
            try {
                String resJson=httpPostClient.post(url[0], null,
                        RequestHeaders.createHeaders(BookManager.INSTANCE.getAccessToken()),
                        params.toString());
                JSONObject jsonObject = new JSONObject(resJson);
                res = jsonObject.getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            }
            return res;
        }

        protected void onFollowResult(Integer integer) {
            super.onPostExecute(integer);
            // Going by the toasts, 10000 means followed, 12401 already followed, 12402 user not
            // found and 12403 no permission. Any other code gives the retry toast.
            switch(integer) {
                case 10000:
                    Toast.makeText(mContext, "关注成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 12401:
                    Toast.makeText(mContext, "已关注！", Toast.LENGTH_SHORT).show();
                    break;
                case 12402:
                    Toast.makeText(mContext, "未找到对应用户，请重试！", Toast.LENGTH_SHORT).show();
                    break;
                case 12403:
                    Toast.makeText(mContext, "该用户没有权限！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(mContext, "关注失败，请重试！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return sendFollowRequest(params);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onFollowResult(integer);
        }
    }


    /**
     * Each new entry gets "index" set to its position in the shared array. With 5 entries held, a
     * batch of 2 gets 5 and 6.
     */
    public synchronized void appendDiscuss(JSONArray discuss) {
        int index = resJsonArray.length();
        for (int i = 0; i < discuss.length(); i++) {
            try {
                JSONObject item = discuss.getJSONObject(i);
                item.put("index", index + i);
                resJsonArray.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The entries were changed in place, so the page receives them with their index fields.
        // evaluateJavascript must run on the UI thread, so this method must be called there.
        webView.evaluateJavascript("appendDiscuss(" + discuss.toString() + ")", null);
    }
}
