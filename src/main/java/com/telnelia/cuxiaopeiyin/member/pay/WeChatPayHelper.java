/*
 * Drives a WeChat in-app payment from one shared helper. requestPay saves the payment type, shows
 * a progress dialog and asks PayOrderApi for a cash order. On success it builds a PayReq from the
 * returned fields, posts a pay_cash event carrying the order id and sends the request to WeChat.
 * The saved PayReq lets isRequest match WeChat's answer by prepay id, after which onPayResult acts
 * on the payType saved by the latest requestPay. On failure the dialog closes and the error is
 * shown as a toast.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.telnelia.cuxiaopeiyin.bl.common.ToastHost;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.data.MusicApi.PayOrderApi;
import com.hwangjr.rxbus.RxBus;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatPayHelper implements ToastHost
{


    private Context context;

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static WeChatPayHelper instance;

    private IWXAPI api;
    /**
     * Holds the last request sent; it stays null until an order succeeds.
     */
    private PayReq payReq;

    private String orderId;

    /**
     * Defaults to 0, so onPayResult before any requestPay runs the coin-purchase branch.
     */
    private int payType = 0;

    private WeChatPayHelper(Context context)
    {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
    }

    public synchronized static WeChatPayHelper getInstance(Context context)
    {
        if (instance == null)
        {
            // Only the first caller's context is used here; later arguments are ignored.
            instance = new WeChatPayHelper(context);
        }
        return instance;
    }

    /**
     * Whether WeChat's answer with this prepay id is to the latest request this helper sent.
     */
    public boolean isRequest(String prepayId)
    {
        // Returns false before any order has succeeded or when the id is null.
        return payReq != null && prepayId != null && prepayId.equals(payReq.prepayId);
    }

    public void onPayResult()
    {
        // 0: coin purchase, 4: export payment
        if (payType == 0)
        {
            // For a coin purchase the stored consume count is reset to 0 before PayManager's
            // payWithReporter runs with "payCoin". Types other than 0 and 4 do nothing.
            SettingsStore.getInstance().setConsumeNum(0);
            PayManager.getInstance(context).payWithReporter("payCoin", null);
        } else if (payType == 4)
        {
            BusEvent meta = new BusEvent("pay_export_success");
            RxBus.get().post("refresh", meta);
        }
    }

    public void requestPay(Context context,double price,int type)
    {
        // Replaces the stored context so the order API and onPayResult use the latest caller's.
        this.context=context;
        payType = type;
        // Both callbacks dismiss the dialog.
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, "获取订单中...");
        new PayOrderApi(this.context).createCashOrder(new PayOrderApi.PayOrderCallback()
        {
            @Override
            public void onSuccess(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String orderId, String sign)
            {
                // A fresh PayReq replaces the previous one, so isRequest then matches only this
                // order's prepay id.
                payReq = new PayReq();
                WeChatPayHelper.this.orderId = orderId;
                BusEvent meta = new BusEvent("pay_cash");
                meta.setLabel(orderId);
                // The pay_cash event goes out before the request reaches WeChat.
                RxBus.get().post("refresh", meta);
                payReq.appId = "YOUR_WECHAT_APP_ID";
                payReq.partnerId = partnerId;
                payReq.prepayId = prepayId;
                payReq.nonceStr = nonceStr;
                payReq.timeStamp = timeStamp;
                payReq.packageValue = packageValue;
                payReq.sign = sign;
                payReq.extData = "app data";

                Log.d("PAY_GET", "PayReq end");
                // The app id is registered before each send.
                api.registerApp("YOUR_WECHAT_APP_ID");
                api.sendReq(payReq);
                progressDialog.dismiss();
            }

            @Override
            public void onFailed(String error)
            {
                progressDialog.dismiss();
                toast(error);
            }
        },price);
    }

    @Override
    public void toast(CharSequence tip)
    {
        // Uses the interface's default toast.
        ToastHost.super.toast(tip);
    }


}
