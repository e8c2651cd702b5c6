/*
 * Offers to unlock a work that uses a paid voice for the given coin price. Confirm pays through
 * CoinPayHelper (a short balance opens the charge screen); only after payment does
 * OnSelectListener.onSelect receive the work.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.coin.pay.CoinPayHelper;

public class AnchorSelectDialog extends ConfirmDialog {

    public interface OnSelectListener {
        void onSelect(WorkRecord record);
    }

    WorkRecord data;
    int price;
    OnSelectListener selectListener;

    public AnchorSelectDialog(Context context) {
        super(context, "付费主播", null, "解锁", "取消");
        setListener(() -> CoinPayHelper.getInstance(getContext()).pay(data, price, "解锁主播", "循环播放", new CoinPayHelper.PayCallback() {
            @Override
            public void onBalanceInsufficient() {
            }

            @Override
            public void onPaySuccess() {
                if (selectListener != null) selectListener.onSelect(data);
            }
        }));
    }

    public void setData(WorkRecord data) {
        this.data = data;
    }

    public void setPrice(int price) {
        this.price = price;
        setMessage("该作品使用了付费主播，解锁需要" + price + "金币");
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }
}
