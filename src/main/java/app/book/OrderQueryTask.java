/*
 * Looks up one order by its trade number off the main thread. It passes the response, or null on
 * any failure, to a PayResultCallback on the main thread.
 */
package app.book;

import android.os.AsyncTask;
import android.util.Log;

import com.zalrilix.v22.PayForRespkgActivity;

import org.json.JSONObject;

public class OrderQueryTask extends AsyncTask {

    PayForRespkgActivity.PayResultCallback callback;

    public OrderQueryTask(PayForRespkgActivity.PayResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Only outTradeNum[0] is used, and it is appended to the query string without encoding. The
     * request carries the BookManager access token.
     */
    protected JSONObject queryOrder(String... outTradeNum) {
        String url = "https://api.payments.example/v2/order/query?out_trade_no="
                + outTradeNum[0];

        HttpGetClient create = new HttpGetClient();
        JSONObject result = null;
        try {
            System.out.println(outTradeNum[0]);
            System.out.println(BookManager.INSTANCE.getAccessToken());
            result = new JSONObject(create.get(url,
                    BookManager.INSTANCE.getAccessToken()));
            System.out.println(result.toString());
            // Throws when the response has no data object, and the catch turns that into a null
            // result.
            JSONObject obj = result.getJSONObject("data");
            Log.e("138",obj+"");
            Log.e("138obj",result+"");

        } catch (Exception e) {
            result = null;
        }
        return result;
    }
    @Override
    protected Object doInBackground(Object[] params) {
        // Expects a single String from execute, the out_trade_no.
        return queryOrder((String) params[0]);
    }

    protected void postResult(JSONObject result) {
        Log.e("响应yingyyyyyyy",result+"");
        // handleResponse can receive null when the request, the parsing or the data check failed.
        callback.handleResponse(result);
    }

    @Override
    protected void onPostExecute(Object result) {
        postResult((JSONObject) result);
    }


}
