/*
 * Fetches the details of one package id in the background. It delivers the parsed response, or
 * null on any failure, to a RespkgInforActivity.DetailCallback on the main thread.
 */
package app.book;

import android.os.AsyncTask;

import com.zalrilix.v22.RespkgInforActivity;

import org.json.JSONObject;

public class PackageInfoTask extends AsyncTask<Integer,Void,JSONObject> {
    RespkgInforActivity.DetailCallback listener;

    public PackageInfoTask(RespkgInforActivity.DetailCallback listener) {
        this.listener = listener;
    }

    protected JSONObject loadPackageInfo(Integer... integers) {

        String url = "https://api.service.example/v2/packageinfo?pid=" + integers[0];
        HttpGetClient client = new HttpGetClient();
        JSONObject jsonObject = null;
        try {
            String tempContent = client.get(url, BookManager.INSTANCE.getAccessToken());
            jsonObject = new JSONObject(tempContent);

            // The return value is ignored. This line only rejects replies without a "data" object,
            // by throwing into the catch.
            jsonObject.getJSONObject("data");
        } catch (Exception e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    protected JSONObject doInBackground(Integer... integers) {
        return loadPackageInfo(integers);
    }
    protected void deliverResult(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        // The callback gets null for network, parse and missing-"data" failures alike, so it
        // cannot tell them apart.
        listener.onDetailResult(jsonObject);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        deliverResult(jsonObject);
    }
}
