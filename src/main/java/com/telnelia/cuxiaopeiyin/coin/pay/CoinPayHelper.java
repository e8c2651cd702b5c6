/*
 * Charges a coin price against the locally stored coin balance, through a shared singleton. pay()
 * compares the balance with the price: when short, it calls onBalanceInsufficient and opens a
 * pay-center screen; otherwise it stores the callback and price in fields, calls PayManager, and
 * posts a delayed message. The handler later subtracts the stored price from the balance, shows a
 * success dialog, and a second later calls onPaySuccess. Because the callback and price live in
 * fields, a second pay before the message runs replaces the first one's values.
 */
package com.telnelia.cuxiaopeiyin.coin.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.dialog.ChargeCoinDialog;
import com.telnelia.cuxiaopeiyin.ui.exportshare.PayCenterActivity;
import com.telnelia.cuxiaopeiyin.ui.exportshare.PayCenterActivity2;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

public class CoinPayHelper {
    private static CoinPayHelper instance;
    private Context context;
    private PayCallback app;

    public static String TYPE_CHARGE = "6";

    public static String TYPE_2 = "2";
    public static String TYPE_1 = "1";

    public static String TYPE_5 = "5";

    public static String TYPE_4 = "4";

    // 默认消费类型，与 ChargeCoinDialog.DEFAULT_TYPE 同为 1
    public static String DEFAULT_TYPE = TYPE_1;

    /**
     * Price of the payment waiting for the handler; set only on the sufficient-balance path.
     */
    private int pendingAmount;



    public CoinPayHelper(Context context) {
        this.context = context;
    }

    /**
     * Later calls keep the existing object but replace its context with the one passed in.
     */
    public static synchronized CoinPayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CoinPayHelper(context);
        }
        else
            instance.context = context;
        return instance;
    }

    public void pay(WorkRecord data, int amount, String name, String desc,PayCallback app) {

        //金币余额
        int amounts = CoinAccount.getInstance(context).getCoinCount();
        // Example: balance 30 and amount 50 gives -20, so the top-up path runs and nothing is
        // deducted.
        if ((amounts - amount) < 0) {
            app.onBalanceInsufficient();
            Intent intent = new Intent(context, PayCenterActivity2.class);
            // The name literal and a null data both open PayCenterActivity with the default type
            // and amount; otherwise the record itself is passed to PayCenterActivity2.
            if(name.equals("去除广告")){
                intent.setClass(context, PayCenterActivity.class);
                intent.putExtra("type", ChargeCoinDialog.DEFAULT_TYPE);
                intent.putExtra("coins", amount);
            } else {
                if (data == null) {
                    intent.setClass(context, PayCenterActivity.class);
                    intent.putExtra("type", ChargeCoinDialog.DEFAULT_TYPE);
                    intent.putExtra("coins", amount);
                } else{
                    intent.setClass(context, PayCenterActivity2.class);
                    intent.putExtra("data", data);
                }
            }
            context.startActivity(intent);
        } else {
            // Without a network the method returns before storing the callback, so neither
            // callback runs.
            if (!CommonUtils.isNetworkAvailable(context)) {
                ToastUtils.show(context, "无网络，请联网重试！");
                return;
            }

            this.app = app;
            pendingAmount = amount;

            PayManager.getInstance(context).refreshCoinAccount(null, amount + "", name, desc);
            // With amount 0 no message is sent, so no dialog appears and onPaySuccess is not
            // called.
            if (amount != 0) {
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }

    }

    // deducts the consumed coins locally and notifies the callback
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The context is switched to the current activity, which the dialog and the Activity
            // casts below depend on.
            context = MyApplication.getInstance().getCurrentActivity();
            // The deduction is local: the balance read at this moment minus pendingAmount.
            CoinAccount.getInstance(context)
                    .setCoinCount(
                            CoinAccount.getInstance(context)
                                    .getCoinCount() - pendingAmount);
            final AlertDialog alertMsgDlg = new AlertDialog.Builder(context).setTitle(null)
                    .setMessage(context.getString(R.string.coin_cosume_success)).setPositiveButton(null, null).show();

            // delay 1s dismiss msg dialog
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!(((Activity) context).isFinishing()) && !((Activity) context).isFinishing()) {
                        if (alertMsgDlg != null) {
                            alertMsgDlg.dismiss();
                        }
                    }

                    // Runs after the dismiss check, so about two seconds after pay() returns.
                    app.onPaySuccess();

                    PayManager.getInstance(context).payWithReporter("", null);
                }
            }, 1000);

        }
    };

    public int getBalance() {
        return CoinAccount.getInstance(context).getCoinCount();
    }

    // 金币支付结果回调
    public interface PayCallback {
        void onBalanceInsufficient();

        void onPaySuccess();
    }
}
