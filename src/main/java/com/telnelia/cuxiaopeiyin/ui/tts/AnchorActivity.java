/*
 * Lets the user pick an anchor. It loads the category catalog through AnchorManager and lists the
 * anchors of the selected category, or the stored favorites in an extra last slot. A name search
 * filters the list. On selection it writes the anchor and any emotion sample into AppConfig,
 * records history, posts refresh events over RxBus and closes. Loading runs loadAnchorData, then
 * loadListener, then applyCategories, then loadAnchors. Every status change goes through setStatus
 * into filterAnchors, the one place that decides what the grid and the status view show.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorCollectionBean;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorHistoryBean;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorTypes;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.anchor.history.AnchorHistoryDao;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.member.AudioEffects.OnAnchorPlayListener;
import com.telnelia.cuxiaopeiyin.member.favorite.FavoriteManager;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.util.AvatarLoader;
import com.telnelia.cuxiaopeiyin.dialog.EmotionDialog;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.ui.adapter.EmotionAdapter;
import com.telnelia.cuxiaopeiyin.ui.adapter.AnchorAdapter;
import com.telnelia.cuxiaopeiyin.ui.adapter.AnchorLabelAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hwangjr.rxbus.RxBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance listens for both category taps and child-view clicks on anchor rows.
 */
public class AnchorActivity extends BaseActivity implements OnItemClickListener, OnAnchorPlayListener {
    @BindView(R.id.input_et)
    EditText mInputEt;
    @BindView(R.id.label_rcy)
    RecyclerView mLabelRv;
    @BindView(R.id.listView)
    GridView mListView;
    @BindView(R.id.catalog_status)
    TextView catalogStatus;

    private AnchorLabelAdapter mCategoryAdapter;
    private AnchorAdapter mListViewAdapter;
    private String anchorType;
    /**
     * Adapter of the open emotion dialog, or null; kept so onStop can stop its playback, and
     * cleared when the dialog is confirmed.
     */
    private EmotionAdapter adapter;
    /**
     * Starts empty so size checks work before any catalog arrives; its size is also the index of
     * the favorites slot.
     */
    private List<AnchorTypes.ItemsBean> categories = Collections.emptyList();
    /**
     * One label per category plus a trailing favorites label; null until the first
     * refreshCategoryLabels call, which is why selectAnchor guards it.
     */
    private String[] lables;
    private List<Anchor> anchors = Collections.emptyList();
    /**
     * Selected slot; a value equal to categories.size() means the favorites slot.
     */
    private int lablePosition;
    /**
     * Bumped by every loadAnchors call and by onDestroy, so a reply whose captured number no
     * longer matches is dropped.
     */
    private int requestSequence;
    /**
     * Text the status view shows when no search is active; it is visible only while the grid is
     * empty.
     */
    private int statusText = R.string.anchor_catalog_loading;
    /**
     * Run when the status view is tapped; set only after a failed load.
     */
    private Runnable retryAction;
    private String from;

    @Override
    protected void initViews() {
        // anchorType chooses the first selected category in applyCategories; from chooses the
        // BusEvent code that selectAnchor posts.
        anchorType = getIntent().getStringExtra("type");
        from = getIntent().getStringExtra("from");
        CommonUtils.applyStatusBar(this, findViewById(R.id.m_root_ll));

        mCategoryAdapter = new AnchorLabelAdapter(this);
        mCategoryAdapter.setCategoryListener(this);
        mLabelRv.setLayoutManager(new GridLayoutManager(this, 4));
        mLabelRv.setAdapter(mCategoryAdapter);

        mListViewAdapter = new AnchorAdapter(this);
        mListViewAdapter.setListener(this);
        // As the grid's empty view, the status view shows loading, retry and empty messages only
        // while no anchors are listed.
        mListView.setEmptyView(catalogStatus);
        mListView.setAdapter(mListViewAdapter);
        catalogStatus.setOnClickListener(this::onStatusClicked);

        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit stops the playing preview, since its row may drop out of the filtered
                // list.
                mListViewAdapter.stopPlayback();
                filterAnchors();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        loadAnchorData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_anchor;
    }

    @Override
    public void onItemClick(int position) {
        // position may equal categories.size(), the favorites slot. With 5 categories, 0 to 5 pass
        // and 6 is rejected. Reselecting the current slot does nothing.
        if (position == lablePosition || position < 0 || position > categories.size()) {
            return;
        }
        lablePosition = position;
        mCategoryAdapter.selectedPosition = position;
        mCategoryAdapter.notifyDataSetChanged();
        loadAnchors();
    }

    private void refreshCategoryLabels() {
        boolean showFavorites = !FavoriteManager.getInstance().getFavorites().isEmpty();
        // The array is one longer than the category list. The last entry holds the favorites
        // label, left empty while there are no favorites, plus an empty tag.
        lables = new String[categories.size() + 1];
        String[] tags = new String[lables.length];
        for (int i = 0; i < categories.size(); i++) {
            lables[i] = categories.get(i).getName();
            tags[i] = categories.get(i).getTag();
        }
        lables[lables.length - 1] = showFavorites ? getString(R.string.anchor_catalog_favorites) : "";
        tags[tags.length - 1] = "";
        // Re-applied because applyCategories and collectAnchor may change lablePosition before
        // calling here.
        mCategoryAdapter.selectedPosition = lablePosition;
        mCategoryAdapter.setLabels(lables);
        mCategoryAdapter.setTags(tags);
        mCategoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void play(View v, int position) {
        // Indexes what the adapter shows, which is the search result while filtering, not
        // necessarily anchors.
        Anchor anchor = mListViewAdapter.getAnchors().get(position);
        switch (v.getId()) {
            case R.id.emotional_choice_tv:
                // The emotion picker opens only for anchors AnchorManager reports as emotional;
                // otherwise the tap is ignored.
                if (AnchorManager.instance().isEmotion(anchor)) {
                    showEmotionDialog(anchor);
                }
                break;
            case R.id.use_tv:
                // Direct use passes position -1 and no sample, so style and degree become empty.
                selectAnchor(anchor, -1, null);
                break;
            case R.id.collection:
                collectAnchor(anchor);
                break;
            default:
                break;
        }
    }

    private void showEmotionDialog(Anchor anchor) {

        mListViewAdapter.stopPlayback();
        EmotionAdapter emotionAdapter = new EmotionAdapter(this);
        // Held in the field so onStop can silence it while the dialog is open.
        adapter = emotionAdapter;
        EmotionDialog.Builder builder = new EmotionDialog.Builder<>(this);
        builder.setContentView(R.layout.dialog_anchor_emotion);
        builder.setWidth(80);
        builder.setAnimStyle(R.style.BottomAnimStyle);
        builder.setOnClickListener(R.id.cancel_tv, (dialog, dialogId) -> dialog.dismiss());
        builder.setOnConfirmListener(dialog -> resetEmotionAdapter(emotionAdapter, dialog));
        ListView mListView = builder.create().findViewById(R.id.m_emotion_lv);
        AvatarLoader.load(this, builder.create().findViewById(R.id.iv_head), anchor);

        emotionAdapter.setSamples(new ArrayList<>(anchor.getDetail().getSample()));
        mListView.setAdapter(emotionAdapter);
        emotionAdapter.setOnSampleClickListener(new EmotionAdapter.OnSampleClickListener() {
            @Override
            public void onSampleClick(int position, int rootViewId) {
                builder.dismiss();
                // A sample tap closes the dialog and selects the anchor with that sample's index,
                // which also finishes the activity.
                selectAnchor(anchor, position, emotionAdapter.getSamples().get(position));
            }

            @Override
            public void updatePlayState(int position, int id) {

            }
        });
        builder.setText(R.id.tv_title, anchor.getDetail().getAnchor().getName());
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // Makes any pending anchor-list reply fail isCurrentRequest.
        requestSequence++;
        AnchorManager.instance().removeLoadListener(loadListener);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // 页面不可见时停掉主播试听和情绪列表的播放。
        if (mListViewAdapter != null) {
            mListViewAdapter.stopPlayback();
        }
        if (adapter != null) {
            adapter.stopPlayback();
        }
        super.onStop();
    }

    private void loadAnchors() {
        mListViewAdapter.stopPlayback();
        // A new sequence number invalidates earlier requests, and clearing the list keeps stale
        // anchors off screen while loading.
        int sequence = ++requestSequence;
        anchors = Collections.emptyList();
        // Favorites are read from the database at once, so the empty text applies straight away.
        if (lablePosition == categories.size()) {
            anchors = AnchorManager.instance().getAnchorCollectionsFromDbList();
            setStatus(R.string.anchor_catalog_empty, null);
            return;
        }

        setStatus(R.string.anchor_catalog_loading, null);
        AnchorManager.instance().loadAnchorsByCategory(categories.get(lablePosition).getId(), new AnchorManager.AnchorListListener() {
            @Override
            public void onFailed(String s) {
                if (!isCurrentRequest(sequence)) {
                    return;
                }
                // On failure the list stays empty and tapping the status repeats this same load.
                setStatus(R.string.anchor_catalog_retry, () -> loadAnchors());
            }

            @Override
            public void onSuccess(List<Anchor> list) {
                if (!isCurrentRequest(sequence)) {
                    return;
                }
                anchors = list;
                setStatus(R.string.anchor_catalog_empty, null);
            }
        });
    }

    /**
     * 情绪弹窗关闭时，停止这个弹窗自己的 adapter 的播放，
     * 并清空 Activity 上的 adapter 引用，避免 onStop 再次处理。
     */
    private void resetEmotionAdapter(EmotionAdapter emotionAdapter, EmotionDialog emotionDialog) {
        emotionAdapter.stopPlayback();
        adapter = null;
    }

    private void selectAnchor(Anchor anchor, int position, AnchorDetail.SampleBean sample) {
        mListViewAdapter.stopPlayback();
        AnchorDetail.AnchorBean anchorBean = anchor.getDetail().getAnchor();
        SettingsStore appConfig = SettingsStore.getInstance();
        appConfig.setIsSVipVoicePerson(anchorBean.getIssvip());
        appConfig.setVoicePersonId(anchorBean.getId());
        appConfig.setVoicePersonName(anchorBean.getName());
        appConfig.setVoicePersonIcon(anchor.getIcon());
        appConfig.setVoiceSpeed(50);
        appConfig.setVoiceLanguage(anchorBean.getLg());
        // position is the sample index from the emotion dialog, or -1 for direct use.
        appConfig.setVoiceEmotionPosition(position);
        appConfig.setIsVoiceEmotion(sample != null);
        appConfig.setVoiceEmotion(sample == null ? "" : sample.getStyle());
        appConfig.setVoiceDegree(sample == null ? "" : sample.getDegree());
        AnchorManager.instance().rememberSelectedAnchor(anchor);
        AnchorHistoryBean historyBean = new AnchorHistoryBean();
        historyBean.setAnchorId(anchorBean.getId());
        historyBean.setName(anchorBean.getName());
        historyBean.setType(anchorBean.getType());
        new AnchorHistoryDao(this).saveOrUpdate(historyBean);
        // The first refresh event carries anchor when from is tts, and anchor2 otherwise.
        RxBus.get().post("refresh", new BusEvent("tts".equals(from) ? "anchor" : "anchor2"));
        // Reports the label of the selected slot, or an empty string if no catalog has loaded.
        EventTracker.reportSelectEvent(lables != null ? lables[lablePosition] : "", anchorBean.getId(), anchorBean.getName());
        // A second refresh event sends the home screen to tab 0 before this activity closes.
        BusEvent event = new BusEvent("home_index");
        event.count = 0;
        RxBus.get().post("refresh", event);
        finish();
    }

    private void collectAnchor(Anchor anchor) {
        XXPermissions request = XXPermissions.with(this);
        // The favorite is stored only after this permission is granted.
        request.permission("android.permission.MANAGE_EXTERNAL_STORAGE");
        request.interceptor(new PermissionInterceptor());
        request.request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean succeed) {
                        // Stops if not every requested permission was granted or the activity is
                        // closing.
                        if (!succeed || isFinishing() || isDestroyed()) {
                            return;
                        }
                        AnchorDetail.AnchorBean bean = anchor.getDetail().getAnchor();
                        AnchorCollectionBean cbean = new AnchorCollectionBean();
                        cbean.setAnchorId(bean.getId());
                        cbean.setName(bean.getName());
                        cbean.setType(bean.getType());
                        FavoriteManager.getInstance().add(cbean);
                        // Rebuilding the labels gives the favorites slot its name now that a
                        // favorite was added.
                        refreshCategoryLabels();

                        if (lablePosition == categories.size()) {
                            // If the favorites slot is selected but its label is still empty,
                            // getFavorites returned nothing, so selection falls back to the first
                            // category before reloading.
                            if (lables[lablePosition].isEmpty()) {
                                lablePosition = 0;
                                refreshCategoryLabels();
                            }
                            loadAnchors();
                        } else {
                            // On a normal category the rows are only redrawn; the list is not
                            // reloaded.
                            mListViewAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                        if (doNotAskAgain) {
                            // Only a permanent denial shows a toast.
                            ToastUtils.show(AnchorActivity.this, "存储权限");
                        }
                    }
                });
    }

    @OnClick(R.id.head_back_iv)
    public void onViewClicked() {
        finish();
    }

    private void filterAnchors() {
        String input = mInputEt.getText().toString().trim();
        boolean filtered = !input.isEmpty();
        // While searching, the category grid is hidden and the rows come from searchByName instead
        // of the selected slot.
        mLabelRv.setVisibility(filtered ? View.GONE : View.VISIBLE);
        List<Anchor> shownAnchors = filtered ? AnchorManager.instance().searchByName(input) : anchors;
        // Before categories load, a search keeps showing statusText. For example, input " ab "
        // trims to "ab"; if searchByName finds nothing, the view shows the no-matches text and
        // cannot be tapped.
        boolean noMatches = filtered && !categories.isEmpty();
        catalogStatus.setText(noMatches ? R.string.anchor_catalog_no_matches : statusText);
        // Tapping is offered only when a retry action exists and the no-matches text is not
        // covering it.
        catalogStatus.setClickable(retryAction != null && !noMatches);
        mListViewAdapter.setAnchors(shownAnchors);
        mListViewAdapter.notifyDataSetChanged();
    }

    private boolean isCurrentRequest(int sequence) {
        // A reply counts only if it belongs to the latest loadAnchors call and the activity is
        // still alive.
        return sequence == requestSequence && !isFinishing() && !isDestroyed();
    }

    private void setStatus(int textRes, Runnable action) {
        statusText = textRes;
        retryAction = action;
        // Re-renders through filterAnchors so the current search text is respected.
        filterAnchors();
    }

    private final AnchorManager.ILoadListener loadListener = new AnchorManager.ILoadListener() {
        @Override
        public void onLoadFail() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            AnchorTypes cached = AnchorManager.instance().getAnchorTypes();
            // Cached types are used only when nothing is shown yet; otherwise the user gets a
            // retry that requests the catalog again.
            if (cached != null && categories.isEmpty()) {
                applyCategories(cached);
            } else {
                setStatus(R.string.anchor_catalog_retry, () -> loadAnchorData());
            }
        }

        @Override
        public void onLoadFinish() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // A null or empty result is turned into a retry inside applyCategories.
            applyCategories(AnchorManager.instance().getAnchorTypes());
        }
    };

    private void applyCategories(AnchorTypes anchorTypes) {
        if (anchorTypes == null || anchorTypes.getItems().isEmpty()) {
            setStatus(R.string.anchor_catalog_retry, () -> loadAnchorData());
            return;
        }
        categories = anchorTypes.getItems();
        lablePosition = 0;
        // Selects the first category whose type equals the intent's type extra, or index 0 when
        // none matches or the extra is absent.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getType().equals(anchorType)) {
                lablePosition = i;
                break;
            }
        }
        // Labels are rebuilt before loading, since the favorites slot index depends on the new
        // category count.
        refreshCategoryLabels();
        loadAnchors();
    }

    private void onStatusClicked(View v) {
        if (retryAction != null) {
            retryAction.run();
        }
    }

    private void loadAnchorData() {
        // Shows loading and clears any retry action; the answer arrives in loadListener.
        setStatus(R.string.anchor_catalog_loading, null);
        AnchorManager.instance().loadData(loadListener);
    }
}
