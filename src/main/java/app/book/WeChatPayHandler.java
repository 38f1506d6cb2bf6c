/*
 * Turns a successful pay response from the server into a WeChat SDK payment request. onResult
 * reads the signed fields from data and registers the app id with a new IWXAPI. It sends a PayReq
 * when the WeChat app is installed and otherwise shows a toast. The dialog is dismissed on every
 * path.
 */
package app.book;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WeChatPayHandler implements PayResultListener {

    /** The app id last registered, which the WeChat entry activity creates its API with. */
    public static String registeredAppId;

    private Context context;
    private Dialog dialog;

    public WeChatPayHandler(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onResult(JSONObject response) {

        try {
            if (response != null) {
                // 10000 is the success code. Any other code shows a retry toast, and a null
                // response only dismisses the dialog.
                if (response.getInt("code") == 10000) {
                    JSONObject data = response.getJSONObject("data");
                    // getString and getInt throw on a missing field, so one absent value stops the
                    // payment and shows the generic failure toast.
                    String sign = data.getString("sign");
                    String prepayId = data.getString("prepay_id");
                    String nonceStr = data.getString("nonce_str");
                    int timeStamp = data.getInt("timestamp");
                    String appId = data.getString("appid");
                    String partnerId = data.getString("mch_id");

                    IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
                    api.registerApp(appId);
                    // Stored before the install check, so it is set even when WeChat is not
                    // installed.
                    registeredAppId = appId;
                    if (api.isWXAppInstalled()) {
                        PayReq req = new PayReq();
                        req.appId = appId;
                        req.partnerId = partnerId;
                        req.prepayId = prepayId;
                        // Sign=WXPay is the fixed package value the WeChat SDK expects for app
                        // payments.
                        req.packageValue = "Sign=WXPay";
                        req.nonceStr = nonceStr;
                        // PayReq takes the timestamp as text.
                        req.timeStamp = "" + timeStamp;
                        req.sign = sign;
                        api.sendReq(req);
                    } else {
                        Toast.makeText(context, "请先安装微信客户端！", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "调起微信支付失败，请重试。", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "对不起，操作失败，请稍后再试。", Toast.LENGTH_SHORT).show();
        } finally {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
