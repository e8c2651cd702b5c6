/*
 * Shows finished sample recordings as a category list on the left and that category's samples on
 * the right, and lets the user play or export each sample. initViews registers for bus events,
 * loads the categories and then the first category's samples, and creates the two players. Tapping
 * a sample plays it through samplePlayer, and the stop and complete callbacks start or release the
 * looping background track. Exporting first asks for storage permission, then builds currentTask
 * and opens ExportActivity. A later "refresh" event with code "export" reads that same currentTask
 * to charge, share and record the download.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.data.export.ShareExporter;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamples;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamplesType;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.SamplesManager;
import com.telnelia.cuxiaopeiyin.media.player.AudioPlayer;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.ui.adapter.FinishAdapter;
import com.telnelia.cuxiaopeiyin.ui.adapter.LeftAdapter;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

import java.util.List;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

public class FinishRecordActivity extends BaseActivity {

    @BindView(R.id.m_left_lv)
    ListView mLeftLv;
    @BindView(R.id.m_right_lv)
    ListView mRightLv;

    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;

    LeftAdapter leftAdapter;
    FinishAdapter rightAdapter;

    /**
     * Items of the selected category; right-list positions index straight into this list, so it
     * must be replaced whenever the category changes.
     */
    List<RecordSamples.ItemsBean> sampleItems;
    /**
     * Filled in step with typeIds, so index i in either array matches left-list position i.
     */
    String[] typeNames;
    String[] typeIds;
    /**
     * These belong to this instance of the activity. initPlayers
     * replaces them on each initViews, and stopAllPlayers releases them on destroy.
     */
    private View lastPlayingView;
    private AudioPlayer bgmPlayer;
    private AudioPlayer samplePlayer;
    /**
     * The item last passed to startExport; onRefresh reads it, so an export must have been started
     * before an "export" event is handled.
     */
    WorkRecord currentTask;

    private void startExport(RecordSamples.ItemsBean item) {
        currentTask = new WorkRecord();
        currentTask.title = item.getTitle();
        currentTask.type = 5;
        currentTask.mp3Url = item.getMp3url();
        // Derives a numeric id from the string id, e.g. "12" gives 40012; parseInt throws
        // NumberFormatException on a non-numeric id, and recordId keeps the raw string.
        currentTask.id = Integer.parseInt(item.getId()) + 40000;
        currentTask.recordId = item.getId();
        currentTask.fee = Integer.parseInt(item.getFee());
        currentTask.fileName = item.getTitle() + ".mp3";
        // The free flag is only ever set to true here, never cleared.
        if (CommonUtils.isFree(currentTask.getPrice())) {
            currentTask.free = true;
        }
        // Marks the record as downloaded when the repository already holds a task under this
        // recordId; onRefresh then skips applyChargeState for it.
        if (WorkRepository.getInstance(this).getTask(currentTask.recordId) != null) {
            currentTask.downloaded = true;
        }


        // Playback stops before the export screen opens, so no sample keeps playing behind it.
        stopAllPlayers();

        ExportActivity.start(this, currentTask);
    }

    @OnItemClick(R.id.m_left_lv)
    public void OnLabelItemClick(int position) {
        // Tapping the category that is already selected does nothing; any other tap stops playback
        // first, because the new list reuses the row positions.
        if (leftAdapter.selectedPosition != position) {
            stopAllPlayers();
            leftAdapter.selectedPosition = position;
            leftAdapter.notifyDataSetChanged();
            loadSamples(typeIds[position]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initViews.
        RxBus.get().unregister(this);
        stopAllPlayers();
    }

    @Subscribe(tags = {@Tag("refresh")}, thread = EventThread.MAIN_THREAD)
    public void onRefresh(BusEvent event) {
        // Only the "export" code is acted on; other refresh events are ignored.
        if (event.code.equals("export")) {
            // Charge state is applied only to records the repository did not already hold.
            if (!currentTask.downloaded){
                ChargeCacheManager.getInstance(this).applyChargeState(currentTask);
            }
            ShareExporter.getInstance(this).start(currentTask);
            WorkRepository.getInstance(this).download(currentTask);
        }
    }

    @OnClick(R.id.m_back_iv)
    public void onViewClicked() {
        finish();
    }

    @Override
    protected void initViews() {
        mTitleTv.setText("成品录音");
        CommonUtils.applyStatusBar(this, mRootLl);
        RxBus.get().register(this); // 注册RxBus

        leftAdapter = new LeftAdapter(this);
        mLeftLv.setAdapter(leftAdapter);


        rightAdapter = new FinishAdapter(this);
        rightAdapter.setListener(new FinishAdapter.ItemActionListener() {
            @Override
            public void showAd(View view, int position, boolean isAd) {
                onSampleToggle(view, position, isAd);
            }

            @Override
            public void exportItem(RecordSamples.ItemsBean item) {

                // Export is gated on MANAGE_EXTERNAL_STORAGE, and the interceptor takes part in
                // the request.
                XXPermissions xxPermissions = XXPermissions.with(FinishRecordActivity.this)
                        .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                        .interceptor(new PermissionInterceptor());

                xxPermissions.request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // App initialisation that needs storage runs only once the permission is
                        // granted, and it runs before the export starts.
                        MyApplication.getInstance().initAfterPermissionGranted();
                        startExport(item);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        // On the first permanent denial only a flag is saved; each later permanent
                        // denial opens the settings dialog. Every denial, permanent or not, shows
                        // the toast.
                        if (never) {
                            boolean accessibilityShow = (boolean) SharedPrefs.get(FinishRecordActivity.this, "permanently_deny_storage_permission_first_time", false);
                            if (accessibilityShow) {
                                CommonUtils.showPermissionDialog(FinishRecordActivity.this, "存储权限");
                            } else {
                                SharedPrefs.put(FinishRecordActivity.this, "permanently_deny_storage_permission_first_time", true);
                            }
                        }
                        ToastUtils.show(FinishRecordActivity.this, "您拒绝了文件存储权限，请设置中手动打开");
                    }

                });
            }

        });

        mRightLv.setAdapter(rightAdapter);
        // Categories load first and their success callback loads the first category's samples; the
        // players are created after both requests are made.
        loadSampleTypes();
        initPlayers();
    }

    private void loadSampleTypes() {
        SamplesManager.instance().getRecordSamplesType(new SamplesManager.RecordSamplesTypeListener() {
            @Override
            public void onSuccess(RecordSamplesType recordSamplesType) {
                // Both arrays are sized from the item count, so names and ids stay index-aligned.
                typeNames = new String[recordSamplesType.getItems().size()];
                typeIds = new String[recordSamplesType.getItems().size()];
                for (int i = 0; i < recordSamplesType.getItems().size(); i++) {
                    typeNames[i] = recordSamplesType.getItems().get(i).getName();
                    typeIds[i] = recordSamplesType.getItems().get(i).getTypeId();
                }

                leftAdapter.setLabels(typeNames);
                leftAdapter.notifyDataSetChanged();

                // Loads the first category, which gives the right list its first contents.
                loadSamples(typeIds[0]);
            }

            // On failure the lists keep whatever they already showed.
            @Override
            public void onFail() {

            }
        });
    }

    private void loadSamples(String typeId) {
        SamplesManager.instance().getRecordSamplesByType(new SamplesManager.RecordSamplesListener() {
            @Override
            public void onSuccess(RecordSamples recordSamples) {
                // Swapping the list and the adapter data together keeps the row positions and
                // sampleItems consistent.
                sampleItems = recordSamples.getItems();

                rightAdapter.setItems(sampleItems);
                rightAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail() {
            }
        }, typeId);
    }

    /**
     * Plays the tapped sample, or, when isAd is true, only stops what is playing and clears the
     * highlight.
     */
    private void onSampleToggle(View v, int position, boolean isAd) {
        // Unless normal mode is enabled, the views inside the previously played row are removed;
        // that row view is cast to FrameLayout.
        if (!ChargeCacheManager.getInstance(this).isNormalEnabled()) {
            if (lastPlayingView != null) {
                FrameLayout frameLayout = (FrameLayout) lastPlayingView;
                frameLayout.removeAllViews();
            }
        }

        // The ad branch never starts playback; it only releases both players if a sample is
        // playing or paused.
        if (isAd) {
            if (samplePlayer.isPlaying() || samplePlayer.isPaused()) {
                samplePlayer.release();
                bgmPlayer.release();
                rightAdapter.setSelectedPosition(-1);
                rightAdapter.notifyDataSetChanged();
            }
            return;
        }

        // Any current or paused sample and the background track are released before the new sample
        // starts, so only one sample plays at a time.
        if (samplePlayer.isPlaying() || samplePlayer.isPaused()) {
            samplePlayer.release();
            bgmPlayer.release();
        }

        if (samplePlayer.isPlaying()) {
            samplePlayer.release();
        }

        // The position indexes the sampleItems that are showing now.
        String path = sampleItems.get(position).getMp3url();
        samplePlayer.play(path);

        rightAdapter.setSelectedPosition(position);
        rightAdapter.notifyDataSetChanged();
        // Remembered so the next toggle can clear this row's views.
        lastPlayingView = v;
    }

    /**
     * Both players are created fresh on each call; the listeners below tie the background track's
     * lifetime to the sample player.
     */
    private void initPlayers() {
        samplePlayer = new AudioPlayer();

        bgmPlayer = new AudioPlayer();
        // The background track plays at 0.8 volume.
        bgmPlayer.setVolume(0.8f);
        // 背景音乐播放完后重新播放
        bgmPlayer.setListener(new AudioPlayer.Listener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onComplete() {
                bgmPlayer.play(AppPaths.getBasePath() + "samplebgm.mp3");
            }
        });

        samplePlayer.setListener(new AudioPlayer.Listener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
                // The background track is started from the sample player's stop callback, not its
                // start callback.
                bgmPlayer.play(AppPaths.getBasePath() + "samplebgm.mp3");
            }

            @Override
            public void onComplete() {
                // When a sample finishes, the background track is released and the row highlight
                // is cleared.
                bgmPlayer.release();
                rightAdapter.setSelectedPosition(-1);
                rightAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Releases whichever players exist and sets the selected position to -1, so no row stays
     * highlighted.
     */
    public void stopAllPlayers() {
        if (samplePlayer != null) {
            samplePlayer.release();
        }
        if (bgmPlayer != null) {
            bgmPlayer.release();
        }
        rightAdapter.setSelectedPosition(-1);
        rightAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        // Layout that holds the views bound above.
        return R.layout.activity_finish_record;
    }

}
