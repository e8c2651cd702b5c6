/*
 * Shows a two-pane screen of ready-made recordings: category names on the left and the samples of
 * the chosen category on the right, both fetched through SamplesManager. Loading runs from
 * loadSampleTypes to loadSamples for the first category, and each later category click stops
 * playback and loads that category's samples. Tapping a sample row plays its mp3 in samplePlayer,
 * which silences the looping background-music player. The right adapter's selected position tracks
 * the playing row, with -1 meaning none. Exporting turns a sample into a WorkRecord and opens
 * ExportActivity after playback stops.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamples;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamplesType;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.tts.SamplesManager;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.media.player.AudioPlayer;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionHelper;
import com.telnelia.cuxiaopeiyin.ui.adapter.FinishAdapter;
import com.telnelia.cuxiaopeiyin.ui.adapter.LeftAdapter;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.main.BaseImmersionFragment;
import com.hwangjr.rxbus.RxBus;

import java.util.List;

public class FinishRecordFragment extends BaseImmersionFragment {
    @BindView(R.id.m_back_iv)
    ImageView mBackIv;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;

    @BindView(R.id.m_left_lv)
    ListView mLeftLv;
    @BindView(R.id.m_right_lv)
    ListView mRightLv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    LeftAdapter leftAdapter;
    FinishAdapter rightAdapter;
    /**
     * Parallel to typeIds: index i in both arrays describes the same category, and the left list's
     * positions index into them.
     */
    String[] typeNames;
    String[] typeIds;
    /**
     * The samples of the category loaded most recently. handleSampleClick reads it by the row id
     * the adapter reports.
     */
    List<RecordSamples.ItemsBean> sampleItems;
    private View rootView;
    /**
     * initPlayers replaces both players each time the view is created.
     */
    private AudioPlayer bgmPlayer;
    private AudioPlayer samplePlayer;
    /**
     * Row container of the sample started last. Callers cast it to FrameLayout, so rows must
     * supply that type.
     */
    private View selectedView;

    private View panelView;
    /**
     * Builds fresh players with their listeners. The background player is set to 0.8 volume so
     * samples stand out.
     */
    private void initPlayers() {
        samplePlayer = new AudioPlayer();
        bgmPlayer = new AudioPlayer();
        bgmPlayer.setVolume(0.8f);
        bgmPlayer.setListener(new AudioPlayer.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onPause() {

            }

            // The background music loops by replaying the file each time it completes.
            @Override
            public void onComplete() {
                bgmPlayer.play(AppPaths.getBasePath() + "samplebgm.mp3");
            }

            @Override
            public void onError() {

            }
        });
        // When a sample starts, the background music stops, any shown panel slides out and the row
        // highlight is cleared. If the sample fails, the background music resumes.
        samplePlayer.setListener(new AudioPlayer.Listener() {
            @Override
            public void onStart() {
                bgmPlayer.stop();
                if (selectedView != null && panelView != null) {
                    FrameLayout frameLayout = (FrameLayout) selectedView;
                    animatePanel(false, frameLayout, panelView);
                }
                rightAdapter.setSelectedPosition(-1);
                rightAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError() {
                bgmPlayer.play(AppPaths.getBasePath() + "samplebgm.mp3");
            }
        });

    }

    /**
     * Adapters are created before loadSampleTypes and initPlayers because both callbacks and
     * player listeners use them. The views are set up by ButterKnife binding in onCreateView,
     * which runs before this.
     */
    private void initViews() {
        mBackIv.setVisibility(View.GONE);
        mTitleTv.setText("成品录音");
        setupImmersionBarDefault(mRootLl);
        leftAdapter = new LeftAdapter(getContext());
        mLeftLv.setAdapter(leftAdapter);
        rightAdapter = new FinishAdapter(getContext());
        rightAdapter.setListener(new FinishAdapter.ItemActionListener() {
            @Override
            public void showAd(View view, int id, boolean playing) {
                handleSampleClick(view, id, playing);
            }

            @Override
            public void exportItem(RecordSamples.ItemsBean bean) {
                exportSample(bean);
            }
        });
        mRightLv.setAdapter(rightAdapter);
        loadSampleTypes();
        initPlayers();
    }

    /**
     * The playing flag tells whether the tapped row is the current one. If it is, a busy sample
     * player and the music are stopped and the highlight cleared. Otherwise any current sample is
     * stopped and row id starts. For example, tapping row 3 while row 1 plays stops row 1, plays
     * sampleItems.get(3), highlights 3 and remembers the row's view.
     */
    private void handleSampleClick(View view, int id, boolean playing) {
        boolean normal = ChargeCacheManager.getInstance(getActivity()).isNormalEnabled();
        // Unless the normal charge mode is enabled, the previous row's container is emptied before
        // anything else happens.
        if (!normal) {
            if (selectedView != null) {
                FrameLayout frameLayout = (FrameLayout) selectedView;
                frameLayout.removeAllViews();
            }
        }
        if (playing) {
            if (samplePlayer.isPlaying() || samplePlayer.isPrepared()) {
                samplePlayer.stop();
                bgmPlayer.stop();
                rightAdapter.setSelectedPosition(-1);
                rightAdapter.notifyDataSetChanged();
                if (!normal) {
                    if (panelView != null) {
                        FrameLayout frameLayout = (FrameLayout) view;
                        animatePanel(false, frameLayout, panelView);
                    }
                }
            }

        } else {
            if (samplePlayer.isPlaying() || samplePlayer.isPrepared()) {
                samplePlayer.stop();
                bgmPlayer.stop();
                if (!normal) {
                    if (selectedView != null) {
                        FrameLayout frameLayout = (FrameLayout) selectedView;
                        if (selectedView != null && panelView != null) {
                            frameLayout.removeView(panelView);
                        }
                        frameLayout.setVisibility(View.GONE);
                    }

                }
            }
            // id must lie within the list loaded last, or get throws IndexOutOfBoundsException.
            samplePlayer.play(sampleItems.get(id).getMp3url());
            rightAdapter.setSelectedPosition(id);
            rightAdapter.notifyDataSetChanged();
            selectedView = view;

        }
    }

    /**
     * Runs asynchronously. On success the list and adapter are replaced together so row ids keep
     * matching sampleItems. On failure the previous list stays.
     */
    private void loadSamples(final String typeId) {
        SamplesManager.instance().getRecordSamplesByType(new SamplesManager.RecordSamplesListener() {
            @Override
            public void onSuccess(RecordSamples result) {
                sampleItems = result.getItems();
                rightAdapter.setItems(sampleItems);
                rightAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail() {

            }
        }, typeId);
    }

    /**
     * Needs storage permission first. Without it a dialog explains how to grant it, and nothing is
     * exported.
     */
    private void exportSample(RecordSamples.ItemsBean bean) {
        if (!StoragePermissionHelper.isPermissionGranted("android.permission.MANAGE_EXTERNAL_STORAGE")) {
            String string = String.format("此功能需要将合成作品存储到存储卡，您已经禁用了存储卡权限，如需使用此功能，请在\"手机设置\"->\"应用\"->\"权限管理\"里面找到培音应用，打开存储卡使用权限！", getString(R.string.app_name));
            ConfirmDialog.show(getContext(), string);
            return;
        }
        WorkRecord item = new WorkRecord();
        item.title = bean.getTitle();
        item.type = 5;
        item.mp3Url = bean.getMp3url();
        // The catalogue id is shifted by 40000, so id "12" becomes 40012. A non-numeric id or fee
        // makes parseInt throw NumberFormatException.
        item.id = Integer.parseInt(bean.getId()) + 40000;
        item.fee = Integer.parseInt(bean.getFee());
        item.fileName = bean.getTitle() + ".mp3";
        // The record is marked external only when checkPath accepts its path.
        if (AppPaths.checkPath(item.getPath())) {
            item.external = true;
        }
        // Playback is stopped before leaving for the export screen.
        releasePlayers();
        ExportActivity.start(getActivity(), item);
    }

    /**
     * Fills both arrays from the same item list so positions line up. It then loads the first
     * category automatically. An empty result leaves the right list untouched.
     */
    private void loadSampleTypes() {
        SamplesManager.instance().getRecordSamplesType(new SamplesManager.RecordSamplesTypeListener() {
            @Override
            public void onSuccess(RecordSamplesType result) {
                typeNames = new String[result.getItems().size()];
                typeIds = new String[result.getItems().size()];
                for (int i = 0; i < result.getItems().size(); i++) {
                    typeNames[i] = result.getItems().get(i).getName();
                    typeIds[i] = result.getItems().get(i).getTypeId();
                }
                leftAdapter.setLabels(typeNames);
                leftAdapter.notifyDataSetChanged();
                if (typeIds.length > 0) {
                    loadSamples(typeIds[0]);
                }
            }

            @Override
            public void onFail() {

            }
        });
    }

    /**
     * Showing uses push_down_in and inserts the panel as the animation starts. Hiding uses
     * push_up_out and empties and hides the container only when it ends, so the panel stays
     * visible while it slides out.
     */
    private void animatePanel(final boolean show, final FrameLayout container, final View panel) {
        Animation animation;
        if (show) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_down_in);
        } else {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out);
        }
        container.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    if (panel != null) {
                        container.removeAllViews();
                        container.addView(panel);
                        container.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    container.removeAllViews();
                    container.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * A tap on the category already selected does nothing. Any other tap stops playback, moves the
     * highlight and loads that category's samples.
     */
    @OnItemClick(R.id.m_left_lv)
    public void OnLabelItemClick(int position) {
        if (leftAdapter.selectedPosition != position) {
            releasePlayers();
            leftAdapter.selectedPosition = position;
            leftAdapter.notifyDataSetChanged();
            loadSamples(typeIds[position]);
        }
    }


    /**
     * Binding must precede initViews, which uses the bound views. The fragment also registers
     * itself on RxBus here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_finish_record, container, false);
        ButterKnife.bind(this, rootView);
        RxBus.get().register(this);
        initViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The players outlive the view, so playback is stopped here.
        releasePlayers();

    }

    /**
     * Stops both players, slides out any shown panel and clears the row highlight. It is called on
     * category change, before export and when the view is destroyed. The players are null-checked,
     * but rightAdapter is not, so this needs initViews to have run.
     */
    public void releasePlayers() {
        if (samplePlayer != null) {
            samplePlayer.stop();
        }
        if (bgmPlayer != null) {
            bgmPlayer.stop();
        }
        if (selectedView != null) {
            if (panelView != null) {
                FrameLayout frameLayout = (FrameLayout) selectedView;
                animatePanel(false, frameLayout, panelView);
            }
        }
        rightAdapter.setSelectedPosition(-1);
        rightAdapter.notifyDataSetChanged();
    }
}
