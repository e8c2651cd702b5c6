package com.telnelia.cuxiaopeiyin.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telnelia.cuxiaopeiyin.data.wxpay.WxPayHelper;
import com.telnelia.cuxiaopeiyin.member.pay.WeChatPayHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers a payment by starting this screen. A paid answer goes to the helper that sent
 * the request it answers (by its prepay id); then the screen closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // An intent that does not come from WeChat gets no answer.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            String prepayId = ((PayResp) resp).prepayId;
            if (WxPayHelper.getInstance(this).isRequest(prepayId)) {
                WxPayHelper.getInstance(this).onPayFinished();
            } else if (WeChatPayHelper.getInstance(this).isRequest(prepayId)) {
                WeChatPayHelper.getInstance(this).onPayResult();
            }
        }
        finish();
    }
}
