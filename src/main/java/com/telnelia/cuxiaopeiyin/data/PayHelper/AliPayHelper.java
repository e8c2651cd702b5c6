/*
 * A singleton that pays for goods with Alipay. startGoodsPay asks the server for an order over
 * ApiClient and takes the order string from data.paydata.body. pay then runs Alipay's PayTask on a
 * new thread and returns to the main thread to act on resultStatus. The context field is shared
 * state: each startGoodsPay call replaces it, and the request callbacks and pay read whichever
 * context was stored last.
 */
package com.telnelia.cuxiaopeiyin.data.PayHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hwangjr.rxbus.RxBus;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;

import java.util.Map;

/**
 * Alipay goods payment: the server makes the order (10402, AliUnifiedOrder) and Alipay pays its
 * order string. Paid (9000), processing (8000) or unknown (6004) refreshes the membership; a
 * cancel (6001) or anything else tells the user.
 */
public class AliPayHelper {
    private static AliPayHelper instance;
    /**
     * This handler brings the result from the payment thread back to the main looper, where the
     * toasts and bus events run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    private AliPayHelper(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. The context given here is
     * used only until startGoodsPay replaces it.
     */
    public static synchronized AliPayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AliPayHelper(context);
        }
        return instance;
    }

    /**
     * price and originalPrice are what the screen showed; source is the pay code, payType the
     * kind of goods.
     */
    public void startGoodsPay(String goodsId, String source, double price, double originalPrice, int payType, Context cxt) {
        // pay needs an Activity later, so the context passed in this call decides whether payment
        // can start.
        this.context = cxt;
        JsonObject param = new JsonObject();
        param.addProperty("paycode", "ALI_APP");
        param.addProperty("productid", goodsId);
        param.addProperty("productpriceid", "");
        param.addProperty("coupoid", "");
        ApiClient.sendAppRequest(cxt, ApiPath.BASE.getPath(), "10402", param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                String orderInfo;
                try {
                    // The expected shape is {"data":{"paydata":{"body":...}}}. A missing level
                    // yields null or throws, and either way ends in the catch below.
                    JsonObject data = new JsonParser().parse(result).getAsJsonObject().getAsJsonObject("data");
                    orderInfo = data.getAsJsonObject("paydata").get("body").getAsString();
                } catch (RuntimeException e) {
                    ToastUtils.show(context, "订单信息异常，请重试");
                    return;
                }
                pay(orderInfo);
            }

            @Override
            public void onFailed(String code, String msg) {
                ToastUtils.show(context, msg);
            }
        });
    }

    private void pay(final String orderInfo) {
        // PayTask is built from an Activity, so without one the payment stops here before any
        // thread is started.
        if (!(context instanceof Activity)) {
            ToastUtils.show(context, "支付失败");
            return;
        }
        final Activity activity = (Activity) context;
        // payV2 blocks until the Alipay flow finishes, so it runs off the main thread.
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            // A missing resultStatus leaves status null. The equals checks below then fall through
            // to the failure toast.
            final String status = result.get("resultStatus");
            mainHandler.post(() -> {
                if ("9000".equals(status) || "8000".equals(status) || "6004".equals(status)) {
                    // Success, processing and unknown all post pay_vip_success on the "refresh"
                    // tag and then report through PayManager.
                    RxBus.get().post("refresh", new BusEvent("pay_vip_success"));
                    PayManager.getInstance(activity).payWithReporter("payVip", null);
                } else if ("6001".equals(status)) {
                    ToastUtils.show(activity, "支付已取消");
                } else {
                    ToastUtils.show(activity, "支付失败");
                }
            });
        }).start();
    }
}
