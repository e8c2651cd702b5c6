/*
 * Shows a fixed-width coin-cost prompt whose text depends on a type and a coin cost. Callers set
 * both through setType and setCoinCost before showing it. onCreate reads them once to build the
 * message, so later changes do not update the visible text. The close icon and the coin button
 * both just dismiss the dialog.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;

public class ChargeCoinDialog extends Dialog implements View.OnClickListener {
    public static int TYPE_CHARGE = 0;
    public static int DEFAULT_TYPE = 1;
    // Unlocking paid content (music) for coins: the tip names what is unlocked.
    public static int STYLE_UNLOCK = 2;

    int type;
    int coinCost;
    TextView coinButton, tipText;
    TextView payButton;
    ImageView closeIcon;
    Context context;
    String title;
    String buttonText;
    ConfirmDialog.Listener listener;
    public ChargeCoinDialog(Context context) {
        super(context, R.style.DialogStyle);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.m_coin_tv:
                dismiss();
                break;
            case R.id.m_close_iv:
                dismiss();
                if (listener != null) listener.onCancel();
                break;
            case R.id.m_pay_tv:
                // Only a dialog opened through show(..) with a listener reacts to the pay button.
                if (listener != null) {
                    dismiss();
                    listener.onConfirm();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_charge_coin);
        // Width is the screen width minus 80dp converted to pixels, leaving 80dp of horizontal
        // margin in total; height follows the content.
        getWindow().setLayout(DisplayUtils.getScreenSize(context)[0] - DisplayUtils.dp2px(80), WindowManager.LayoutParams.WRAP_CONTENT);
        closeIcon = findViewById(R.id.m_close_iv);
        tipText = findViewById(R.id.m_tip_tv);
        payButton = findViewById(R.id.m_pay_tv);
        coinButton = findViewById(R.id.m_coin_tv);
        // type defaults to 0, which equals TYPE_CHARGE, so the balance-and-VIP message shows
        // unless setType chose another value first.
        if (type == ChargeCoinDialog.TYPE_CHARGE) {
            // HTML markup enlarges and colours the cost, followed by the current balance, which is
            // read from AnchorHistoryRepository once at creation time.
            tipText.setText(Html.fromHtml("本次操作需要<font color='#F5455F'><big>" + coinCost + "</big></font>金币<br>当前账户余额" + CoinAccount.getInstance(context).getCoinCount() + "金币，可购买金币或开通VIP会员，" +
                    "享VIP会员特权，不限次免费合成"));
        } else if (type == STYLE_UNLOCK) {
            tipText.setText(buttonText + "需要" + coinCost + "金币");
        } else {
            tipText.setText("去除广告需要" + coinCost + "金币，付费后可删除所有广告");
        }
        if (buttonText != null) payButton.setText(buttonText);

        closeIcon.setOnClickListener(this);
        payButton.setOnClickListener(this);
        coinButton.setOnClickListener(this);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCoinCost(int coinCost) {
        this.coinCost = coinCost;
    }

    public static ChargeCoinDialog builder(Context context) {
        return new ChargeCoinDialog(context);
    }

    /**
     * Shows the prompt for style (a type above) and coinCost; the pay button, labelled buttonText,
     * reports onConfirm and the close icon onCancel. A null title keeps the layout's title.
     */
    public void show(String title, int coinCost, String buttonText, int style, ConfirmDialog.Listener listener) {
        this.title = title;
        this.coinCost = coinCost;
        this.buttonText = buttonText;
        this.type = style;
        this.listener = listener;
        show();
        if (title != null) setTitle(title);
    }
}
