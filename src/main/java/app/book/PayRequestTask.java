/*
 * Asks the payment server to start payment for an existing order off the main thread. It hands the
 * response, or null on any failure, to a PayResultListener such as AliPayHandler or
 * WeChatPayHandler.
 */
package app.book;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class PayRequestTask extends AsyncTask {

    private PayResultListener callback;

    public PayRequestTask(PayResultListener callback) {
        this.callback = callback;
    }

    /**
     * params[0] is the out_trade_no and params[1] the type, both appended without encoding. The
     * request carries the BookManager access token.
     */
    protected JSONObject requestPay(String... params) {
        String url = "https://api.payments.example/v2/pay?out_trade_no=" +
                params[0] +
                "&type=" +
                params[1];
        HttpGetClient create = new HttpGetClient();
        JSONObject result = null;
        try {
            result = new JSONObject(create.get(url,
                    BookManager.INSTANCE.getAccessToken()));
            System.out.println("weixin+++" + result.toString());
            // throws when the response has no data, so the task yields null
            JSONObject obj = result.getJSONObject("data");

        } catch (Exception e) {
            // Any failure yields null, and both handlers react to null only by dismissing their
            // dialog.
            result = null;
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Expects two Strings from execute: the trade number, then the type.
        return requestPay((String) params[0], (String) params[1]);
    }

    protected void postResult(JSONObject result) {
        callback.onResult(result);
        Log.e("响应",result+"");
    }

    @Override
    protected void onPostExecute(Object result) {
        postResult((JSONObject) result);
    }
}
