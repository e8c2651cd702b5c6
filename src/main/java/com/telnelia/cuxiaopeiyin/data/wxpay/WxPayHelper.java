/*
 * Drives WeChat app payments through one shared instance. Each start method stores the caller's
 * context and payType, shows a progress dialog, and asks PayOrderApi to create an order of its
 * kind. On success it builds a PayReq from the server's signed fields and hands it to WeChat
 * through wxApi. The latest PayReq lets isRequest match WeChat's reply by prepay id. onPayFinished
 * then acts on the stored payType, so a start call must come before it.
 */
package com.telnelia.cuxiaopeiyin.data.wxpay;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telnelia.cuxiaopeiyin.bl.common.ToastHost;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.data.MusicApi.PayOrderApi;
import com.hwangjr.rxbus.RxBus;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Implements ToastHost so that order-creation failures reach the user through the interface's
 * default toast methods.
 */
public class WxPayHelper implements ToastHost {

    /**
     * The same id creates wxApi, is registered, and is set as appId on every PayReq, so all three
     * always agree.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Replaced on every successful order callback, so it only holds the latest request.
     */
    private PayReq payReq;

    /**
     * Created once in the constructor and then reused by every start method for registering and
     * sending.
     */
    private IWXAPI wxApi;

    @Override
    public void toast(CharSequence message) {
        // Delegates to the interface default; the override adds no behaviour of its own.
        ToastHost.super.toast(message);
    }

    @Override
    public void toast(Object message, long duration) {
        ToastHost.super.toast(message, duration);
    }

    /**
     * The first caller's context creates wxApi. Later calls return the same instance and ignore
     * their context for wxApi, though each start method replaces the stored context.
     */
    public static synchronized WxPayHelper getInstance(Context context) {
        // The method is synchronized, so two threads making the first call at the same time still
        // create a single instance.
        if (instance == null) {
            instance = new WxPayHelper(context);
        }
        return instance;
    }

    private WxPayHelper(Context context) {
        this.context = context;
        wxApi = WXAPIFactory.createWXAPI(context, APP_ID);
    }


    /**
     * Holds the only instance; it is set on the first getInstance call and never cleared.
     */
    private static WxPayHelper instance;

    /**
     * The source string is both kept as orderType and sent to createGoodsOrder, so a later
     * startPay reuses it.
     */
    public void startGoodsPay(String goodsId, final String source, double latitude, double longitude, int payType, Context cxt) {
        this.context = cxt;
        this.payType = payType;
        this.orderType = source;

        // The dialog is shown on cxt before the request starts, and each callback path closes it.
        final ProgressDialog pd = ProgressDialog.show(cxt, null, "获取订单中...");

        // PayOrderApi gets this.context, which was just set to cxt, so it uses the caller's
        // context and not the first one.
        new PayOrderApi(context).createGoodsOrder(new PayOrderApi.PayOrderCallback() {
            @Override
            public void onFailed(String msg) {
                pd.dismiss();
                toast(msg);
            }

            @Override
            public void onSuccess(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue,
                                  String extData, String sign) {
                payReq = new PayReq();
                payReq.appId = APP_ID;

                payReq.partnerId = partnerId;
                payReq.prepayId = prepayId;
                payReq.nonceStr = nonceStr;
                payReq.timeStamp = timeStamp;
                payReq.packageValue = packageValue;
                payReq.sign = sign;
                // The server's extData argument is ignored; a fixed value is sent with every
                // request instead.
                payReq.extData = "app data";
                Log.d("PAY_GET", "PayReq end");
                // The app id is registered again before each send, so a payment does not depend on
                // an earlier registration having happened.
                wxApi.registerApp(APP_ID);
                wxApi.sendReq(payReq);
                // The dialog is closed on both the failure and the success path. It closes after
                // sendReq returns, not when the payment completes.
                pd.dismiss();
            }
        }, latitude, longitude, source, goodsId);
    }

    /**
     * orderType is not set here, so createOrder receives whatever the last startGoodsPay or
     * startPayOrder stored, or null if neither ran. For example, startGoodsPay with source "3"
     * followed by startPay sends "3".
     */
    public void startPay(final String goodsId, double latitude, double longitude, int payType, Context cxt) {
        this.context = cxt;
        this.payType = payType;

        final ProgressDialog pd = ProgressDialog.show(cxt, null, "获取订单中...");

        new PayOrderApi(context).createOrder(new PayOrderApi.PayOrderCallback() {
            @Override
            public void onFailed(String msg) {
                pd.dismiss();
                toast(msg);
            }

            @Override
            public void onSuccess(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue,
                                  String extData, String sign) {
                payReq = new PayReq();
                payReq.appId = APP_ID;

                payReq.partnerId = partnerId;
                payReq.prepayId = prepayId;
                payReq.nonceStr = nonceStr;
                payReq.timeStamp = timeStamp;
                payReq.packageValue = packageValue;
                payReq.sign = sign;
                payReq.extData = "app data";
                wxApi.registerApp(APP_ID);
                wxApi.sendReq(payReq);
                pd.dismiss();
            }
        }, latitude, longitude, orderType, goodsId);

    }


    /**
     * shopId and goodsId reach createPayOrder in reverse order, after the coordinates: goodsId
     * first, then shopId.
     */
    public void startPayOrder(String shopId, String goodsId, double latitude, double longitude, Context cxt) {
        this.context = cxt;
        // Type 1 sends this payment through the vip branch of onPayFinished.
        this.payType = 1;
        this.orderType = "2";

        final ProgressDialog pd = ProgressDialog.show(cxt, null, "获取订单中...");

        new PayOrderApi(context).createPayOrder(new PayOrderApi.PayOrderCallback() {
            @Override
            public void onFailed(String msg) {
                pd.dismiss();
                toast(msg);
            }

            @Override
            public void onSuccess(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue,
                                  String extData, String sign) {
                payReq = new PayReq();
                payReq.appId = APP_ID;

                payReq.partnerId = partnerId;
                payReq.prepayId = prepayId;
                payReq.nonceStr = nonceStr;
                payReq.timeStamp = timeStamp;
                payReq.packageValue = packageValue;
                payReq.sign = sign;
                payReq.extData = "app data";
                Log.d("PAY_GET", "PayReq end");
                wxApi.registerApp(APP_ID);
                wxApi.sendReq(payReq);
                pd.dismiss();
            }
        }, latitude, longitude, goodsId, shopId);

    }

    /**
     * Set only by startGoodsPay and startPayOrder, and read only when startPay builds its order.
     */
    private String orderType;
    /**
     * The default of 0 means the coin branch runs if onPayFinished is called before any start
     * method.
     */
    private int payType = 0;
    /**
     * Replaced by every start method. Both branches of onPayFinished that use PayManager read it
     * from here.
     */
    private Context context;

    /**
     * Leaves orderType untouched; the order is defined only by cashValue.
     */
    public void startCashPay(Context cxt, double cashValue, int payType){
        this.context = cxt;
        this.payType = payType;
        final ProgressDialog pd = ProgressDialog.show(cxt, null, "获取订单中...");

        new PayOrderApi(context).createCashOrder(new PayOrderApi.PayOrderCallback() {
            @Override
            public void onFailed(String msg) {
                pd.dismiss();
                toast(msg);
            }

            @Override
            public void onSuccess(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue,
                                  String orderId, String sign) {
                payReq = new PayReq();
                // The sixth callback value is the order id here, while the other start methods
                // receive it as extData and drop it.
                WxPayHelper.this.orderId = orderId;
                BusEvent event = new BusEvent("pay_cash");
                event.setLabel(WxPayHelper.this.orderId);
                // The pay_cash event carrying the order id is posted before sendReq. Listeners
                // therefore get the id even if the user later cancels in WeChat.
                RxBus.get().post("refresh",event);
                payReq.appId = APP_ID;
                payReq.partnerId = partnerId;
                payReq.prepayId = prepayId;
                payReq.nonceStr = nonceStr;
                payReq.timeStamp = timeStamp;
                payReq.packageValue = packageValue;
                payReq.sign = sign;
                payReq.extData = "app data";
                Log.d("PAY_GET", "PayReq end");
                wxApi.registerApp(APP_ID);
                wxApi.sendReq(payReq);
                pd.dismiss();
            }
        }, cashValue);

    }

    /**
     * Written only by startCashPay and kept until the next cash order replaces it.
     */
    private String orderId;

    /**
     * Whether WeChat's answer with this prepay id is to the latest request this helper sent.
     */
    public boolean isRequest(String prepayId) {
        // Returns false if no order has succeeded yet or the reply has no prepay id, so replies
        // are never matched against a missing request.
        return payReq != null && prepayId != null && prepayId.equals(payReq.prepayId);
    }

    /**
     * Acts on the payType and context stored by the most recent start call. With overlapping
     * payments, only the last one's branch runs.
     */
    public void onPayFinished() {
        // 0 is coin, 4 is export, and every other value, including the 1 set by startPayOrder,
        // takes the vip branch.
        if (payType == 0) {
            // coin
            SettingsStore.getInstance().setConsumeNum(0);
            PayManager api = PayManager.getInstance(context);
            api.payWithReporter("payCoin", null);
        } else if(payType == 4) {
            //export
            BusEvent event = new BusEvent("pay_export_success");
            RxBus.get().post("refresh",event);
        }else {
            // vip
            Handler handler = new Handler();
            // The Runnable reads context when it runs, 2000 ms later. A start call made within
            // those two seconds therefore changes which context PayManager receives.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SettingsStore.getInstance().setConsumeNum(0);
                    RxBus.get().post("refresh",new BusEvent("pay_vip_success"));
                    PayManager api = PayManager.getInstance(context);
                    api.payWithReporter("payVip", null);
                }
            }, 2000);
        }
    }
}
