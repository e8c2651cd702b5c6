package com.telnelia.cuxiaopeiyin.coin.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.telnelia.cuxiaopeiyin.App;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.PicListener;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.coin.account.Record;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.dialog.ChargeCoinDialog;
import com.telnelia.cuxiaopeiyin.ui.exportshare.PayCenterActivity2;

import utils.ui.toast.ToastUtil;

public class CoinPayHelper {
    private static CoinPayHelper instance;
    private Context context;
    private PayCallback app;

    public static String TYPE_CHARGE = "6";

    public static String TYPE_2 = "2";
    public static String TYPE_1 = "1";

    public static String TYPE_5 = "5";

    public static String TYPE_4 = "4";

    private int pendingAmount;



    public CoinPayHelper(Context context) {
        this.context = context;
    }

    public static synchronized CoinPayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CoinPayHelper(context);
        }
        else
            instance.context = context;
        return instance;
    }

    public void pay(Record data, int amount, String name, String desc,PayCallback app) {

        //金币余额
        int amounts = CoinAccount.getInstance(context).getCoins();
        if ((amounts - amount) < 0) {
            app.onBalanceInsufficient();
            Intent intent = new Intent(context, PayCenterActivity2.class);
            if(name.equals("去除广告")){
                intent.setClass(context, PayCenterActivity2.class);
                intent.putExtra("type", ChargeCoinDialog.DEFAULT_TYPE);
                intent.putExtra("coins", amount);
            } else {
                if (data == null) {
                    intent.setClass(context, PayCenterActivity2.class);
                    intent.putExtra("type", ChargeCoinDialog.DEFAULT_TYPE);
                    intent.putExtra("coins", amount);
                } else{
                    intent.setClass(context, PayCenterActivity2.class);
                    intent.putExtra("data", data);
                }
            }
            context.startActivity(intent);
        } else {
            if (!PicListener.isNetworkAvailable(context)) {
                ToastUtil.show(context, "无网络，请联网重试！");
                return;
            }

            this.app = app;
            pendingAmount = amount;

            PayManager.getInstance(context).consume(null, amount + "", name, desc);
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
            context = App.getInstance().getCurrentActivity();
            CoinAccount.getInstance(context)
                    .setCoins(
                            CoinAccount.getInstance(context)
                                    .getCoins() - pendingAmount);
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

                    app.onPaySuccess();

                    PayManager.getInstance(context).refresh("", null);
                }
            }, 1000);

        }
    };

    public int getBalance() {
        return CoinAccount.getInstance(context).getCoins();
    }
}
