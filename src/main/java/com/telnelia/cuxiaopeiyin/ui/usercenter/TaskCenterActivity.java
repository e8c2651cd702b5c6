/*
 * Shows the user's coin balance and links to an earn-coins help page. When the window attaches and
 * no user is logged in, it asks the user to log in: confirming starts login, and cancelling posts
 * message 4 so the handler shows a toast. Every message is handled on the handler's looper.
 * Message 4 shows the text in obj, and message 3 adds one to today's count, saves it to
 * SettingsStore and refreshes the balance text from CoinAccount. initViews registers with RxBus
 * and loads today's count. onDestroy unregisters and drops queued messages.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hwangjr.rxbus.RxBus;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

public class TaskCenterActivity extends BaseActivity {
    @BindView(R.id.m_wechat_rl)
    RelativeLayout mWechatRl;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.part_line)
    View partLine;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.m_coins_tv)
    TextView mCoinsTv;

    /**
     * Today's earned count. It is loaded in initViews and increased by message 3, but the
     * on-screen number comes from CoinAccount, not from this field.
     */
    int coins = 0;

    @Override
    public void onAttachedToWindow() {
        // This runs on every window attach, so the dialog can appear again each time the screen
        // attaches while still logged out.
        if (!UserInfo.getInstance(this).isLoggedIn()) {
            ConfirmDialog.show(this, new ConfirmDialog.Listener() {
                @Override
                public void onCancel() {
                    // obtainMessage ties the message to this handler, so sendToTarget queues it
                    // there with what 4 and the text to show.
                    Message message = handler.obtainMessage(4);
                    message.obj = "没有登陆, 无法赚取金币";
                    message.sendToTarget();
                }

                @Override
                public void onConfirm() {
                    CommonUtils.startLogin(TaskCenterActivity.this);
                }
            }, "请先登陆后再做任务!");

        }
    }

    // what 3: one more coin earned; what 4: show the text in obj
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread creating the activity. Both
        // cases touch views, so that thread must be the main one.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    ToastUtils.show(TaskCenterActivity.this, String.valueOf(msg.obj));
                    break;
                case 3:
                    // For example, if today's stored count is 2, this makes it 3 and saves 3. The
                    // text view then shows CoinAccount's total.
                    coins += 1;
                    SettingsStore.getInstance().setTodayCoins(coins);
                    mCoinsTv.setText(CoinAccount.getInstance(TaskCenterActivity.this).getCoinCount() + "");
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This matches the register call in initViews.
        RxBus.get().unregister(this);
        // A null token removes every pending message, so a queued toast or coin increment never
        // runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @OnClick({R.id.m_wechat_rl, R.id.m_back_iv})
    public void onViewClicked(View view) {
        // The ids match the two views whose listeners are attached in the binding class.
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_wechat_rl:
                HelpActivity.start(this, getString(R.string.earn_coin),
                        CommonUtils.getHelpUrl(this));
                break;
        }
    }

    @Override
    protected void initViews() {
        // This must come before anything posts RxBus events meant for this activity, because
        // onDestroy is where it unregisters.
        RxBus.get().register(this);
        mTitleTv.setText("我的金币");
        partLine.setVisibility(View.GONE);
        mRootLl.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        applyImmersionView(mRootLl);
        // Loading the stored count makes increments continue from it. For example, a stored 5
        // becomes 6 on the next message 3, instead of restarting at 1.
        coins = SettingsStore.getInstance().getTodayCoins();
        mCoinsTv.setText(CoinAccount.getInstance(this).getCoinCount() + "");

    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_task_center;
    }
}
