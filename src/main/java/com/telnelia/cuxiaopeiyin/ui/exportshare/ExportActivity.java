/*
 * Export screen for one work. It shows the work's name and what the export costs, and offers the
 * targets: storage card, WeChat, QQ, computer/U-disk and other apps. A work that is neither free,
 * VIP-free, bought nor already exported first goes through the coin payment; a short balance ends
 * in PayCenterActivity2, whose "export" refresh event lets the chosen export run. A library sample
 * (type 5, priced by its fee) is exported by downloading it into the export folder. The export itself
 * is ExportTask's; when it posts "export" the screen returns the work in the "data" extra.
 */
package com.telnelia.cuxiaopeiyin.ui.exportshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.coin.pay.CoinPayHelper;
import com.telnelia.cuxiaopeiyin.data.export.ExportTask;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

public class ExportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code of start and startExport; MusicPlayerActivity2 waits for the same code.
     */
    public static final int REQUEST_CODE = 1000;

    LinearLayout rootLl;
    TextView titleTv;
    TextView nameTv;
    TextView tipTv;

    private WorkRecord data;
    /**
     * 0 exports MP3, 1 exports MP4 (the player's two buttons).
     */
    private int format;
    private int price;
    /**
     * The target chosen while a payment is still open; run once the payment reports back.
     */
    private ExportTask.ExportType pendingType;
    /**
     * Set once an export has been started here, so that only its "export" returns the work.
     */
    private boolean exporting;

    /**
     * Opens the screen for a work from the sample library or a list, waiting for its result.
     */
    public static void start(Activity activity, WorkRecord data) {
        start(activity, "tts", data);
    }

    public static void start(Activity activity, String from, WorkRecord data) {
        Intent intent = new Intent(activity, ExportActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("key_tts_data", data);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Opens the screen from any context with MP3 as the format.
     */
    public static void startExport(Context context, WorkRecord data) {
        startExport(context, "tts", 0, data, false);
    }

    /**
     * format 0 is MP3 and 1 is MP4; with autoExport the work goes to the computer/U-disk target at
     * once. Started from an activity, the screen answers it under REQUEST_CODE.
     */
    public static void startExport(Context context, String from, int format, WorkRecord data, boolean autoExport) {
        Intent intent = new Intent(context, ExportActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("type", format);
        intent.putExtra("key_tts_data", data);
        intent.putExtra("auto", autoExport);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_export;
    }

    @Override
    protected void initViews() {
        data = (WorkRecord) getIntent().getSerializableExtra("key_tts_data");
        format = getIntent().getIntExtra("type", 0);
        rootLl = (LinearLayout) findViewById(R.id.m_root_ll);
        titleTv = (TextView) findViewById(R.id.m_title_tv);
        nameTv = (TextView) findViewById(R.id.m_name_tv);
        tipTv = (TextView) findViewById(R.id.m_tip_tv);
        titleTv.setText(format == 1 ? "导出MP4" : "导出MP3");
        CommonUtils.applyStatusBar(this, rootLl);
        if (data == null) {
            toast("作品不存在");
            finish();
            return;
        }
        RxBus.get().register(this);
        nameTv.setText(data.title);
        // Samples (type 5) carry their own price; works are priced by their first anchor and
        // text length, the lookup TTsSettingsActivity2 uses when it saves them.
        if (data.type == 5) {
            price = data.fee > 0 ? data.fee : data.getPrice();
        } else {
            String anchorId = StringUtils.isEmpty(data.anchorIds) ? data.anchorId : data.anchorIds.split(";")[0];
            int[] prices = AnchorManager.instance().getAnchorPriceById(anchorId, data.length);
            price = prices == null ? 0 : prices[0];
        }
        tipTv.setText(needsPayment() ? "导出此作品需要" + price + "金币" : "本作品可免费导出");
        findViewById(R.id.m_back_iv).setOnClickListener(this);
        findViewById(R.id.m_card_tv).setOnClickListener(this);
        findViewById(R.id.m_wechat_tv).setOnClickListener(this);
        findViewById(R.id.m_qq_tv).setOnClickListener(this);
        findViewById(R.id.m_ustorage_tv).setOnClickListener(this);
        findViewById(R.id.m_other_tv).setOnClickListener(this);
        if (getIntent().getBooleanExtra("auto", false)) {
            requestExport(ExportTask.ExportType.ExportToUStorage);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_card_tv:
                requestExport(ExportTask.ExportType.ExportCardType);
                break;
            case R.id.m_wechat_tv:
                requestExport(ExportTask.ExportType.ExportToWX);
                break;
            case R.id.m_qq_tv:
                requestExport(ExportTask.ExportType.ExportToQQ);
                break;
            case R.id.m_ustorage_tv:
                requestExport(ExportTask.ExportType.ExportToUStorage);
                break;
            case R.id.m_other_tv:
                requestExport(ExportTask.ExportType.ExportToOther);
                break;
        }
    }

    /**
     * Free for VIPs and for works that are free, VIP-free, bought or already exported.
     */
    private boolean needsPayment() {
        if (price <= 0 || UserInfo.getInstance().isVip()) {
            return false;
        }
        return !(data.free || data.isFree || data.purchased || data.paid || data.charged || data.exported);
    }

    /**
     * The payment gate stays in force: coins are spent through CoinPayHelper, which opens the pay
     * screen when the balance is short, and the export waits for its answer.
     */
    private void requestExport(ExportTask.ExportType type) {
        if (!needsPayment()) {
            runExport(type);
            return;
        }
        pendingType = type;
        CoinPayHelper.getInstance(this).pay(data, price, data.title, CoinPayHelper.TYPE_4, new CoinPayHelper.PayCallback() {
            @Override
            public void onBalanceInsufficient() {
                // PayCenterActivity2 is on its way; its "export" event runs pendingType.
            }

            @Override
            public void onPaySuccess() {
                data.paid = true;
                runExport(pendingType);
            }
        });
    }

    private void runExport(ExportTask.ExportType type) {
        pendingType = null;
        exporting = true;
        // A library sample is exported by downloading it into the export folder, as
        // FinishRecordActivity does; WorkRepository's "export" event then returns it.
        if (!FileUtils.exists(data.path) && !StringUtils.isEmpty(data.mp3Url)) {
            WorkRepository.getInstance(this).download(data);
            return;
        }
        ExportTask task = new ExportTask(this);
        task.setWorkData(data);
        task.format = format == 1 ? "mp4" : "mp3";
        task.export(type, data.path);
    }

    /**
     * The pay screen that CoinPayHelper opens from here writes the paid work in the format chosen here.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent.putExtra("format", format));
    }

    /**
     * "export" comes from ExportTask when the file is written, from PayCenterActivity2 after
     * a cash payment, and from PayManager after every rights refresh; "pay_export_success" marks
     * the work paid. Only a work that is paid for, free or exported by a VIP goes on.
     */
    @Subscribe(tags = {@Tag("refresh")}, thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent selection) {
        if (selection.code.equals("pay_export_success")) {
            // PayCenterActivity2 writes the paid work itself; its "export" then returns it.
            data.paid = true;
            pendingType = null;
            exporting = true;
        } else if (selection.code.equals("export")) {
            if (needsPayment()) {
                return;
            }
            if (pendingType != null) {
                runExport(pendingType);
                return;
            }
            if (!exporting) {
                return;
            }
            data.exported = true;
            Intent result = new Intent();
            result.putExtra("data", data);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (data != null) {
            RxBus.get().unregister(this);
        }
    }
}
