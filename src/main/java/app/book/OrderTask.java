/*
 * Loads the current user's orders in the background with the access token from BookManager. It
 * delivers the parsed JSON to a MyBoughtActivity.BoughtListCallback on the main thread.
 */
package app.book;

import android.os.AsyncTask;

import com.zalrilix.v22.MyBoughtActivity;

import org.json.JSONObject;

public class OrderTask extends AsyncTask<Void, Void, JSONObject> {

    MyBoughtActivity.BoughtListCallback listener;

    public OrderTask(MyBoughtActivity.BoughtListCallback listener) {
        this.listener = listener;
    }

    protected JSONObject loadOrders(Void... vs) {


        String url = "https://api.service.example/v2/getorder";
        HttpGetClient client = new HttpGetClient();

        JSONObject jsonObject = null;
        try {
            String content = client.get(url,BookManager.INSTANCE.getAccessToken());
            // No "data" check is made, so any JSON object is passed on. A request or parse failure
            // leaves jsonObject null, and the listener receives that null.
            jsonObject = new JSONObject(content);
        } catch (Exception e) {

        }
        return jsonObject;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return loadOrders(params);
    }

    protected void deliverResult(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        listener.onBoughtLoaded(jsonObject);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        deliverResult(jsonObject);
    }
}
