/*
 * Asks whether to pay coins for a work. Confirm pays through CoinPayHelper, which checks the
 * balance (a short balance opens the charge screen instead); only a paid work reaches
 * PayCoinListener.onPay. setTitle names the payment and is not displayed.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.coin.pay.CoinPayHelper;

public class PayCoinDialog extends ConfirmDialog {

    public interface PayCoinListener {
        void onPay(WorkRecord record);
    }

    String payName = "payCoin";
    WorkRecord record;
    int coin;
    PayCoinListener payListener;

    public PayCoinDialog(Context context) {
        super(context);
        super.setTitle("温馨提示");
        setPositiveButton("支付", 0, 0, null);
        setListener(() -> CoinPayHelper.getInstance(getContext()).pay(record, coin, payName, "播放作品", new CoinPayHelper.PayCallback() {
            @Override
            public void onBalanceInsufficient() {
            }

            @Override
            public void onPaySuccess() {
                if (payListener != null) payListener.onPay(record);
            }
        }));
    }

    /**
     * The caller's title names the payment; the dialog keeps its own heading.
     */
    @Override
    public void setTitle(CharSequence title) {
        payName = String.valueOf(title);
    }

    public void setRecord(WorkRecord record) {
        this.record = record;
    }

    public void setCoin(int coin) {
        this.coin = coin;
        setMessage("本次操作需要" + coin + "金币，当前余额" + CoinAccount.getInstance(getContext()).getCoinCount() + "金币，是否支付？");
    }

    public void setOnPayListener(PayCoinListener listener) {
        this.payListener = listener;
    }
}
