/*
 * Creates an order on the payment server off the main thread. It hands the parsed response, or
 * null on any failure, to an OrderCreatedListener on the main thread.
 */
package app.book;

import android.os.AsyncTask;

import org.json.JSONObject;

public class CreateOrderTask extends AsyncTask {

    OrderCreatedListener callback;

    public CreateOrderTask(OrderCreatedListener callback) {
        this.callback = callback;
    }

    /**
     * params[0] becomes pid and params[1] becomes total_fee in the query string, without encoding.
     * The request carries the BookManager access token.
     */
    protected JSONObject createOrder(Integer... params) {
        String url = "https://api.payments.example/v2/order?pid="
                + params[0]
                + "&total_fee="
                + params[1];

        HttpGetClient create = new HttpGetClient();
        JSONObject result = null;
        try {
            result = new JSONObject(create.get(url,
                    BookManager.INSTANCE.getAccessToken()));
            System.out.println(result.toString());
            // throws when the response has no data, so the task yields null
            JSONObject obj = result.getJSONObject("data");

        } catch (Exception e) {
            // Any failure, including a body that is not valid JSON, makes the result null instead
            // of a partial object.
            result = null;
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Expects exactly two Integer arguments from execute; other types fail the cast.
        return createOrder((Integer) params[0], (Integer) params[1]);
    }

    protected void postResult(JSONObject result) {
        super.onPostExecute(result);
        callback.onOrderCreated(result);
    }

    @Override
    protected void onPostExecute(Object result) {
        postResult((JSONObject) result);
    }

}
