/*
 * Runs one member order at a time for the member centre. startPayment builds the order body with
 * Record, places a WeChat (10401) or Alipay (10402) order and hands it to the payment app. The
 * order is then confirmed against the server: the order list (10425) is queried once a second, up
 * to 20 times, until Record.isOrderPaid finds it paid, and PayManager then waits for the new rights.
 * An Alipay result arrives from PayTask; a WeChat payment is confirmed when the screen comes back
 * and calls refresh. Every change reaches the listeners through onStatusChanged.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemberPaymentHelper {

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private static MemberPaymentHelper instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PaymentStatusListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * True from startPayment until the order ends in success, failure or an unconfirmed result.
     */
    private boolean loading;
    private boolean oil;
    // 支付方式: 1 微信, 2 支付宝
    private int payType;
    /**
     * outtradeno of the order in hand, "" before the server answered the order request.
     */
    private String pendingOutTradeNo = "";
    /**
     * Set once the payment app has handed back; only then are order queries retried.
     */
    private boolean resultPending;
    private int attempts;

    private MemberPaymentHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MemberPaymentHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new MemberPaymentHelper(activity);
        }
        return instance;
    }

    public void addListener(PaymentStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PaymentStatusListener listener) {
        listeners.remove(listener);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Called when the screen comes back. A WeChat order whose app was opened is confirmed now.
     */
    public void refresh() {
        if (loading && payType == 1 && !pendingOutTradeNo.isEmpty() && !resultPending) {
            resultPending = true;
            queryOrder();
        }
    }

    public void startPayment(Activity activity, CouponUtils.Product product, String couponId, boolean oil, int payType) {
        if (loading) {
            return;
        }
        JsonObject params;
        try {
            params = Record.buildPayParams(product, couponId, payType);
        } catch (IllegalArgumentException e) {
            notifyStatus(false, false, e.getMessage());
            return;
        }
        if (payType == 1 && !WXAPIFactory.createWXAPI(context, WX_APP_ID).isWXAppInstalled()) {
            notifyStatus(false, false, "请先安装微信");
            return;
        }
        loading = true;
        this.oil = oil;
        this.payType = payType;
        pendingOutTradeNo = "";
        resultPending = false;
        attempts = 0;
        notifyStatus(false, false, null);
        ApiClient.sendAppRequest(context, ApiPath.BASE.getPath(), payType == 1 ? "10401" : "10402", params.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (!loading) {
                    return;
                }
                try {
                    if (payType == 1) {
                        sendWechatPay(result);
                    } else {
                        startAlipay(activity, result);
                    }
                } catch (IllegalArgumentException e) {
                    finish(false, false, e.getMessage());
                }
            }

            @Override
            public void onFailed(String msg) {
                finish(false, false, msg);
            }

            @Override
            public void onFailed(String code, String msg) {
                onFailed(msg);
            }
        });
    }

    private void sendWechatPay(String result) {
        Record.WxPayParams params = Record.toPayParams(result, WX_APP_ID);
        PayReq request = new PayReq();
        request.appId = params.appId;
        request.partnerId = params.mchId;
        request.prepayId = params.prepayId;
        request.nonceStr = params.nonceStr;
        request.timeStamp = params.timestamp;
        request.packageValue = "Sign=WXPay";
        request.sign = params.sign;
        // The "member:" key tells a member order's result apart from other WeChat payments.
        request.transaction = "member:" + params.outTradeNo;
        pendingOutTradeNo = params.outTradeNo;
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);
        api.registerApp(WX_APP_ID);
        if (!api.sendReq(request)) {
            finish(false, false, "未能打开微信支付，请重试");
        }
    }

    private void startAlipay(Activity activity, String result) {
        JsonElement data = CouponUtils.parseResponse(result);
        if (data == null || !data.isJsonObject()) {
            throw new IllegalArgumentException("支付宝下单缺少支付数据（10402）");
        }
        JsonObject order = data.getAsJsonObject();
        JsonElement payData = order.get("paydata");
        String body = payData != null && payData.isJsonObject()
                ? CouponUtils.optString(payData.getAsJsonObject(), "body") : "";
        if (body.trim().isEmpty()) {
            throw new IllegalArgumentException("支付宝下单缺少支付数据（10402）");
        }
        pendingOutTradeNo = CouponUtils.optString(order, "outtradeno");
        // PayTask.payV2 blocks, so it runs off the main thread and its result is posted back.
        new Thread(() -> runAlipay(activity, body), "member-payment").start();
    }

    private void runAlipay(Activity activity, String body) {
        String status = "";
        try {
            Map<String, String> result = new PayTask(activity).payV2(body, true);
            if (result != null) {
                status = result.get("resultStatus");
            }
        } catch (RuntimeException ignored) {
            status = "";
        }
        String resultStatus = status;
        mainHandler.post(() -> onAlipayResult(resultStatus));
    }

    private void onAlipayResult(String status) {
        if (!loading) {
            return;
        }
        switch (Record.toPayStatus(status)) {
            case CANCELED:
                finish(false, false, "已取消支付");
                break;
            case CONFIRM:
                resultPending = true;
                queryOrder();
                break;
            default:
                finish(false, false, "支付未完成，请重试");
                break;
        }
    }

    private void queryOrder() {
        final String outTradeNo = pendingOutTradeNo;
        JsonObject params = new JsonObject();
        params.addProperty("outtradeno", outTradeNo);
        ApiClient.sendAppRequest(context, ApiPath.BASE.getPath(), "10425", params.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (!loading || !outTradeNo.equals(pendingOutTradeNo)) {
                    return;
                }
                boolean paid;
                try {
                    paid = Record.isOrderPaid(result, outTradeNo);
                } catch (IllegalArgumentException e) {
                    paid = false;
                }
                if (paid) {
                    confirmRights();
                } else {
                    retryQuery();
                }
            }

            @Override
            public void onFailed(String msg) {
                if (loading && outTradeNo.equals(pendingOutTradeNo)) {
                    retryQuery();
                }
            }

            @Override
            public void onFailed(String code, String msg) {
                onFailed(msg);
            }
        });
    }

    private void retryQuery() {
        attempts++;
        if (Record.isRetryable(resultPending, attempts)) {
            mainHandler.postDelayed(this::queryOrder, 1000L);
            return;
        }
        // Still unpaid after the last query: the screen reloads and the user can refresh later.
        finish(false, true, "支付结果确认中，请稍后刷新");
    }

    /**
     * The order is paid; PayManager polls the rights until the membership or points show up.
     */
    private void confirmRights() {
        PayManager.getInstance(context).pay(!oil, null, new PayManager.PayCallback() {
            @Override
            public void onSuccess() {
                finish(true, true, "支付成功");
            }

            @Override
            public void onFailed(String msg) {
                finish(false, true, msg);
            }
        });
    }

    private void finish(boolean success, boolean pending, String message) {
        loading = false;
        pendingOutTradeNo = "";
        resultPending = false;
        notifyStatus(success, pending, message);
    }

    private void notifyStatus(boolean success, boolean pending, String message) {
        for (PaymentStatusListener listener : listeners) {
            listener.onStatusChanged(success, pending, message);
        }
    }

    public interface PaymentStatusListener {
        /**
         * @param success the order is paid and the rights are in place
         * @param pending the payment has ended one way or the other and the screen should reload
         */
        void onStatusChanged(boolean success, boolean pending, String message);
    }
}
