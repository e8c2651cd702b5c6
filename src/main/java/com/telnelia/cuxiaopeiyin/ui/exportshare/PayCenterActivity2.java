/*
 * Lets the user pick one of four pay methods for a single work and shows the price text for that
 * method. On the pay button it either hands off to the charge screen or starts a WeChat cash
 * payment. initViews computes price and payAmount from the intent's work record, the rows set
 * payMethod, and onRefresh stores payResult. After payment a Handler loop alternates requestExport
 * and delayed retries until fetch returns "2", then marks the work paid and produces its file. The
 * bus registration and pending handler messages are both released in onDestroy.
 */
package com.telnelia.cuxiaopeiyin.ui.exportshare;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.data.config.ExportConfig;
import com.telnelia.cuxiaopeiyin.data.export.ExportTask;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.data.wxpay.WxPayHelper;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.HelpActivity;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

/**
 * Payment screen for exporting one work: choose VIP, coins, WeChat or Alipay, then pay. Bus events
 * tagged "refresh" drive the cash flow. "pay_cash" records the order, and "pay_export_success"
 * starts polling the export status; the download starts once the order is paid.
 */
public class PayCenterActivity2 extends BaseActivity implements View.OnClickListener {

    ImageView backIv;
    TextView titleTv;
    TextView rightTv;
    LinearLayout rootLl;
    LinearLayout buyVipLl;
    LinearLayout buyCoinLl;
    LinearLayout alipayLl;
    LinearLayout wechatLl;
    TextView payButton;
    TextView tipTv;
    ImageView vipChoiceIv;
    ImageView coinChoiceIv;
    ImageView wxChoiceIv;
    ImageView aliChoiceIv;

    TextView accountTv;
    int payMethod = 1;//1会员 2金币 3微信 4支付宝
    /**
     * Counts status fetches started by message 4; once it reaches 6 the next message 4 closes the
     * screen, so at most six fetches run per screen.
     */
    int retryCount = 0;
    /**
     * Order label from the "pay_cash" bus event; requestExport passes it to ExportTask.fetch, so
     * it stays null until that event arrives.
     */
    String payResult;
    /**
     * Cash amount derived from price in initViews; shown in the WeChat and Alipay tips and passed
     * to the WeChat payment.
     */
    float payAmount;

    /**
     * Work record from the "data" intent extra; onRefresh and the handler set cashPay, payResult
     * and paid on it before it is saved or downloaded.
     */
    private WorkRecord data;
    /**
     * Price in coins: the record's own price for type 5, otherwise the first entry of the anchor's
     * price array for its anchorId and position.
     */
    int price;

    /**
     * Runs on the thread that created the activity, so polling and the export step happen there;
     * message 4 polls and message 5 completes the export.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4://重新查询导出支付状态，最多6次
                    // Trace: "pay_export_success" sends 4, retryCount goes from 0 to 1 and a fetch
                    // runs; a non-"2" answer posts 4 again after 1000 ms; after the sixth fetch
                    // retryCount is 6 and the next 4 finishes the screen.
                    if (retryCount < 6) {
                        retryCount += 1;
                        EventTracker.logEvent(PayCenterActivity2.this, "Export_Pay_Cash", "付现金导出文件");
                        requestExport();
                    } else {
                        finish();
                    }
                    break;
                case 5://支付成功，开始导出
                    // paid is set before the file is made. A work made here is written into the
                    // export folder as the export screen writes it (ExportTask, its mix); a bought
                    // sample is downloaded there. The two refresh events carry the codes "export"
                    // and "export2", and then the screen closes.
                    data.paid = true;
                    // Example: a missing file with an empty mp3Url takes the else branch and
                    // builds the file locally; a file already present at path is also saved and
                    // exported again rather than downloaded.
                    if (!FileUtils.exists(data.path) && !StringUtils.isEmpty(data.mp3Url)) {
                        WorkRepository.getInstance(PayCenterActivity2.this).download(data);
                    } else {
                        WorkRepository.getInstance(PayCenterActivity2.this).save(data);
                        ExportTask task = new ExportTask(getApplicationContext());
                        task.setWorkData(data);
                        // A "format" extra of 1 gives mp4; 0, a missing extra or any other value
                        // gives mp3.
                        task.format = getIntent().getIntExtra("format", 0) == 1 ? "mp4" : "mp3";
                        task.performExport(null, data.path, ExportConfig.defaultMode);
                    }
                    RxBus.get().post("refresh", new BusEvent("export"));
                    RxBus.get().post("refresh", new BusEvent("export2"));
                    finish();
                    break;
            }
        }
    };

    /**
     * Exactly one icon shows as chosen for payMethod 1 to 4, since each compares against a
     * different value; any other value leaves all four unchosen.
     */
    private void updateChoices() {
        vipChoiceIv.setImageResource(payMethod == 1 ? R.mipmap.icon_pay_choice : R.mipmap.icon_pay_unchoice);
        coinChoiceIv.setImageResource(payMethod == 2 ? R.mipmap.icon_pay_choice : R.mipmap.icon_pay_unchoice);
        wxChoiceIv.setImageResource(payMethod == 3 ? R.mipmap.icon_pay_choice : R.mipmap.icon_pay_unchoice);
        aliChoiceIv.setImageResource(payMethod == 4 ? R.mipmap.icon_pay_choice : R.mipmap.icon_pay_unchoice);
    }


    /**
     * Asks for the status of order payResult. Only the answer "2" moves on to message 5, and any
     * other answer schedules another poll one second later. The two-argument failure shows the
     * reason and posts nothing, so polling stops there.
     */
    private void requestExport() {
        new ExportTask(PayCenterActivity2.this).fetch(payResult, new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                if (data.equals("2")) {
                    handler.sendEmptyMessage(5);
                } else {
                    handler.sendEmptyMessageDelayed(4, 1000);
                }
            }

            @Override
            public void onFailed(String reason) {

            }

            @Override
            public void onFailed(String errorno, String reason) {
                ToastUtils.show(PayCenterActivity2.this, reason);
            }
        });
    }

    /**
     * Unregistering keeps bus events from reaching a finished screen, and clearing the handler
     * drops a pending delayed retry that would otherwise call requestExport or finish after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxBus.get().unregister(this);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Delivered on the main thread; selection.code must be non-null, and codes other than the two
     * below are ignored. "pay_cash" has to arrive before "pay_export_success", because the polling
     * it starts reads the payResult stored here.
     */
    @Subscribe(tags = {@Tag("refresh")}, thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent selection) {
        String code = selection.code;
        if (code.equals("pay_export_success")) {
            handler.sendEmptyMessage(4);
        } else if (code.equals("pay_cash")) {
            // The chained assignment stores the label both in payResult, for polling, and on the
            // record, which the handler later saves or downloads.
            String label = payResult = selection.getLabel();
            data.cashPay = true;
            data.payResult = label;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_center2;
    }

    @Override
    protected void initViews() {
        // Registered first so events posted while the screen is open reach onRefresh; onDestroy
        // undoes it.
        RxBus.get().register(this);
        // The "data" extra is required: the data.type check below dereferences it.
        data = (WorkRecord) getIntent().getSerializableExtra("data");
        backIv = (ImageView) findViewById(R.id.m_back_iv);
        titleTv = (TextView) findViewById(R.id.m_title_tv);
        rightTv = (TextView) findViewById(R.id.m_right_tv);
        rootLl = (LinearLayout) findViewById(R.id.m_root_ll);
        buyVipLl = (LinearLayout) findViewById(R.id.m_buy_vip_ll);
        buyCoinLl = (LinearLayout) findViewById(R.id.m_buy_coin_ll);
        alipayLl = (LinearLayout) findViewById(R.id.m_alipay_ll);
        wechatLl = (LinearLayout) findViewById(R.id.m_wechat_ll);
        payButton = (TextView) findViewById(R.id.m_pay_tv);
        vipChoiceIv = (ImageView) findViewById(R.id.m_choice_vip_iv);
        coinChoiceIv = (ImageView) findViewById(R.id.m_choice_coin_iv);
        wxChoiceIv = (ImageView) findViewById(R.id.m_choice_wx_iv);
        aliChoiceIv = (ImageView) findViewById(R.id.m_choice_ali_iv);
        accountTv = (TextView) findViewById(R.id.m_account_tv);
        tipTv = (TextView) findViewById(R.id.m_tip_tv);

        titleTv.setText("支付中心");
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setText("收费标准");
        CommonUtils.applyStatusBar(PayCenterActivity2.this, rootLl);
        if (data.type == 5) {
            price = data.price;
        } else {
            price = AnchorManager.instance().getAnchorPriceById(data.anchorId, data.position)[0];
        }
        // Derived by CommonUtils.computeAmount from the price as a string, "10" and 1;
        // Float.parseFloat throws if that returns text that is not a number.
        payAmount = Float.parseFloat(CommonUtils.computeAmount(price + "", "10", 1));
        tipTv.setText("开通会员或单条付费\n即可导出和分享作品");
        backIv.setOnClickListener(this);
        rightTv.setOnClickListener(this);
        buyVipLl.setOnClickListener(this);
        buyCoinLl.setOnClickListener(this);
        alipayLl.setOnClickListener(this);
        wechatLl.setOnClickListener(this);
        payButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_right_tv:
                HelpActivity.start(PayCenterActivity2.this, "收费标准",
                        "http://www.voicehelp.example/app/android/help/zh_hans/payhelp/index-new.html");
                break;
            // Each method row sets payMethod, rewrites the tip for that method and refreshes the
            // choice icons; the coin row shows price and the cash rows show payAmount.
            case R.id.m_buy_vip_ll:
                payMethod = 1;
                tipTv.setText("开通会员或单条付费\n即可导出和分享作品");
                updateChoices();
                break;
            case R.id.m_buy_coin_ll:
                payMethod = 2;
                tipTv.setText("导出文件需" + price + "金币");
                updateChoices();
                break;
            case R.id.m_alipay_ll:
                payMethod = 4;
                tipTv.setText("需支付金额 " + payAmount + "元");
                updateChoices();
                break;
            case R.id.m_wechat_ll:
                payMethod = 3;
                tipTv.setText("需支付金额 " + payAmount + "元");
                updateChoices();
                break;
            case R.id.m_pay_tv:
                Intent intent = new Intent();
                // payMethod 1 and 2 open ChargeActivity with index 0 or 1 and close this screen;
                // WeChat starts a cash payment and keeps the screen open so it can receive the
                // follow-up bus events.
                switch (payMethod) {
                    case 1:
                    case 2:
                        intent.setClass(PayCenterActivity2.this, ChargeActivity.class);
                        intent.putExtra("index", payMethod - 1);
                        startActivity(intent);
                        finish();
                        break;
                    case 3:
                        WxPayHelper.getInstance(PayCenterActivity2.this).startCashPay(this, payAmount, 4);
                        break;
                    case 4:
                        break;
                }
                break;
        }
    }
}
