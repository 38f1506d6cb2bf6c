/*
 * Fetches the news list for one book id off the main thread. It hands the parsed JSON to a
 * NewResListActivity.ResourcesCallback on the main thread, or null on any failure.
 */
package app.book;

import android.os.AsyncTask;

import com.zalrilix.v22.NewResListActivity;

import org.json.JSONObject;

public class NewsTask extends AsyncTask<String, Void, JSONObject> {

    NewResListActivity.ResourcesCallback listener;

    public NewsTask(NewResListActivity.ResourcesCallback listener) {
        this.listener = listener;
    }

    /**
     * Only strings[0] is read; it is the book id, appended to the query as is.
     */
    protected JSONObject loadNews(String...strings){
        String url = "https://api.service.example/v2/news?book_id=" + strings[0];
        HttpGetClient client = new HttpGetClient();
        JSONObject jsonObject = null;
        try {
            String tempContent = client.get(url, BookManager.INSTANCE.getAccessToken());
            jsonObject=new JSONObject(tempContent);

            System.out.println(jsonObject.toString());
            // The result is unused. This call only throws when the reply lacks a "data" object,
            // which turns such replies into a null result too.
            jsonObject.getJSONObject("data");
        } catch (Exception e){
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        return loadNews(strings);
    }

    protected void deliverResult(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        // Reached from onPostExecute, so the listener runs on the main thread and must accept
        // null.
        listener.handleResponse(jsonObject);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        deliverResult(jsonObject);
    }

}
