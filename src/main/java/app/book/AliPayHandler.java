/*
 * Turns a successful pay response from the server into a signed Alipay order string and starts the
 * Alipay SDK payment on a background thread. onResult checks the response code and passes the data
 * object to buildSignString. buildSignString sorts the keys with sortedKeys and KeyComparator and
 * encodes each pair through appendParam. A new thread then calls PayTask.payV2 and posts the
 * result status to the handler. The progress dialog is dismissed on every path through onResult,
 * and the handler must come from the three-argument constructor before a payment result is posted.
 */
package app.book;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AliPayHandler implements PayResultListener {

    private Activity activity;
    private Dialog dialog;
    private Handler handler;

    AliPayHandler(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public AliPayHandler(Activity activity, Dialog dialog, Handler handler) {
        this(activity, dialog);
        this.handler = handler;
    }

    /**
     * Changes the given object: sign is removed first, so it is neither sorted nor repeated, and
     * is then appended last. Example: {b:"x y", a:"1", sign:"S"} gives "a=1&b=x%20y&sign=S". A
     * missing sign leaves null to encode, which throws, and the catch in onResult handles it.
     */
    String buildSignString(JSONObject alipaySDKRequestJSON) {
        String signString = null;
        String signature = (String)alipaySDKRequestJSON.remove("sign");
        String[] sorted = sortedKeys(alipaySDKRequestJSON);
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < sorted.length; i ++) {
            temp.append(appendParam(sorted[i], alipaySDKRequestJSON.optString(sorted[i]), true)).append("&");
        }
        signString = temp.append(appendParam("sign", signature, true)).toString();
        return signString;
    }

    /**
     * Copies the keys into an array sized by length() in iterator order, then sorts them in plain
     * String order, so uppercase keys come before lowercase ones.
     */
    String[] sortedKeys(JSONObject source) {
        Iterator<String> iterator = source.keys();
        String[] sorted = new String[source.length()];
        for (int i = 0; i < source.length(); i ++) {
            sorted[i] = iterator.next();
        }
        Arrays.sort(sorted, new KeyComparator<String>());
        return sorted;
    }

    /**
     * With urlEncode true the value goes through Uri.encode, so a space becomes %20. The
     * UnsupportedEncodingException fallback appends the raw value.
     */
    String appendParam(String key, String value, boolean urlEncode) {
        StringBuilder sb = new StringBuilder();
        sb.append(key).append("=");
        if (urlEncode) {
            try {
                String encoded = URLEncoder.encode(value, "UTF-8");
                sb.append(Uri.encode(value));
            } catch (UnsupportedEncodingException e) {
                sb.append(value);
            }
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Casts both arguments to String, so it only works on String arrays such as the keys from
     * sortedKeys.
     */
    class KeyComparator<T> implements Comparator<T> {

        @Override
        public int compare(T o1, T o2) {
            return ((String)o1).compareTo((String)o2);
        }
    }

    /**
     * Holds an order string and pays it when run. The code it posts, 0x7FF, is the same 2047 that
     * the runnable in onResult posts.
     */
    class PayRunnable implements Runnable {

        String orderInfo;

        PayRunnable(String orderInfo) {
            this.orderInfo = orderInfo;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(orderInfo, true);

            String resultStatus = result.get("resultStatus");
            Log.i("msp", result.toString() + ":::" + resultStatus);

            Message message = new Message();
            message.what = 0x7FF;
            Bundle bundle = new Bundle();
            bundle.putString("resultStatus", resultStatus);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onResult(JSONObject response) {
        try {
            if (response != null) {
                // 10000 is the code treated as success. Any other code shows the launch-failure
                // toast, and a null response only dismisses the dialog.
                if (response.getInt("code") == 10000) {
                    JSONObject data = response.getJSONObject("data");
                    // buildSignString removes sign from data, so data no longer holds it after
                    // this call.
                    final String payInfo = buildSignString(data);
                    System.out.println("ppp" + payInfo);
                    PayRunnable py = new PayRunnable(payInfo);
                    // payV2 blocks until the Alipay flow finishes, so it runs on its own thread
                    // and reports back through handler instead of touching the UI.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(activity);
                            Map<String, String> result = alipay.payV2(payInfo, true);

                            String resultStatus = result.get("resultStatus");
                            Log.i("msp", result.toString() + ":::" + resultStatus);

                            Message message = new Message();
                            // The handler receives resultStatus in the message bundle under code
                            // 2047.
                            message.what = 2047;
                            Bundle bundle = new Bundle();
                            bundle.putString("resultStatus", resultStatus);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } else {
                    Toast.makeText(activity, "调起支付宝失败", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "对不起，操作失败，请稍后再试。", Toast.LENGTH_SHORT).show();
        } finally {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }
}
