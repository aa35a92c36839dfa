/*
 * Stand-in for the Alipay SDK's PayTask: not the real SDK; billing stand-in. No payment app is on
 * this device, so every payment answers unpaid: resultStatus "6001" (cancelled by the user) with
 * a memo saying so, unless a test has set another answer with setPayResultForTest.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    // Read on the payment thread the app starts, set from the test thread.
    private static volatile Map<String, String> resultForTest;

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once, unlike the real payV2, which blocks its thread while the user goes through
     * the payment page.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> answer = resultForTest;
        if (answer != null) {
            result.putAll(answer);
            return result;
        }
        result.put("resultStatus", "6001");
        result.put("memo", "No payment app is installed on this device");
        result.put("result", "");
        return result;
    }

    /** Test use only: the answer (resultStatus, memo, result) every later payment gives; null restores unpaid. */
    public static void setPayResultForTest(Map<String, String> result) {
        resultForTest = result == null ? null : new HashMap<>(result);
    }
}
