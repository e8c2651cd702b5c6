package com.telnelia.cuxiaopeiyin.member.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.telnelia.cuxiaopeiyin.base.util.FileUtils;
import com.telnelia.cuxiaopeiyin.base.util.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppConfig;
import com.telnelia.cuxiaopeiyin.bl.rxbus.RecordMeta;
import com.telnelia.cuxiaopeiyin.auth.OrderFetcher;
import com.hwangjr.rxbus.RxBus;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatPayHelper implements FileUtils
{


    private Context context;

    private static WeChatPayHelper instance;

    private IWXAPI api;
    private PayReq payReq;

    private String orderId;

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
            instance = new WeChatPayHelper(context);
        }
        return instance;
    }

    public void onPayResult()
    {
        // 0: coin purchase, 4: export payment
        if (payType == 0)
        {
            AppConfig.getInstance().setPayState(0);
            PayManager.getInstance(context).pay("payCoin", null);
        } else if (payType == 4)
        {
            RecordMeta meta = new RecordMeta("pay_export_success");
            RxBus.get().post("refresh", meta);
        }
    }

    public void requestPay(Context context,double price,int type)
    {
        this.context=context;
        payType = type;
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, "获取订单中...");
        new OrderFetcher(this.context).fetch(new OrderFetcher.Callback()
        {
            @Override
            public void onSuccess(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String orderId, String sign)
            {
                payReq = new PayReq();
                WeChatPayHelper.this.orderId = orderId;
                RecordMeta meta = new RecordMeta("pay_cash");
                meta.setOrderId(orderId);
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
        ToastUtils.show(this, tip);
    }


}
