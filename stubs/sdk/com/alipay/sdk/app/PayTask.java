package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK (a payment service that can't be had here). No payment is made: each
 * payV2 answers that the payment was not completed (resultStatus 6001, left by the user), unless a
 * test has set another status with {@link #setResultStatus}.
 */
public class PayTask {

    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the status the next payments report. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", resultStatus);
        result.put("memo", "6001".equals(resultStatus) ? "用户中途取消" : "");
        result.put("result", "");
        return result;
    }
}
