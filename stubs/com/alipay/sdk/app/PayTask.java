/*
 * Stand-in for the Alipay App-Pay SDK's com.alipay.sdk.app.PayTask: there is no Alipay here, so every
 * payment comes back as cancelled by the user (resultStatus 6001) and the order stays unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Keys resultStatus, result and memo, as from the SDK.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
