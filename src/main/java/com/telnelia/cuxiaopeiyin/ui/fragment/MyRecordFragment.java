/*
 * Shows the user's saved voice works in a list and handles each row's actions: loop playback,
 * export with coin charging, note editing, deletion and reopening in the editor. Adapter and
 * dialog callbacks call private helpers. These helpers post messages to mHandler: message 4 starts
 * playback, message 5 carries the result of a sensitivity check and leads to export or a block,
 * and message 6 carries an audit result and opens ExportActivity. The shared state is mRecordList,
 * which dialog positions index into, and mLoopIndex, which is persisted under "loop_index".
 * onCreateView must bind the views and register on RxBus before the list is built, and
 * onDestroyView undoes both.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.green.model.v20180509.TextScanRequest;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.HttpClientConfig;
import com.aliyuncs.http.HttpClientType;
import com.aliyuncs.http.HttpResponse;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.points.ApiHosts;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.rxbus.MediaItem;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.data.charge.CoinManager;
import com.telnelia.cuxiaopeiyin.data.export.ExportTask;
import com.telnelia.cuxiaopeiyin.data.export.ShareExporter;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.dialog.CoinNotEnoughDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.MoreDialog;
import com.telnelia.cuxiaopeiyin.dialog.PayCoinDialog;
import com.telnelia.cuxiaopeiyin.dialog.StoragePermissionDialog;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionHelper;
import com.telnelia.cuxiaopeiyin.ui.adapter.MyRecordAdapter;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.telnelia.cuxiaopeiyin.ui.exportshare.PayCenterActivity2;
import com.telnelia.cuxiaopeiyin.ui.main.BaseImmersionFragment;
import com.telnelia.cuxiaopeiyin.ui.main.HomeActivity;
import com.telnelia.cuxiaopeiyin.ui.play.PlayActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.TTsSettingsActivity2;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The immersion base class supplies setupImmersionBarDefault, which initViews applies to the root
 * layout.
 */
public class MyRecordFragment extends BaseImmersionFragment {

    @BindView(R.id.m_back_iv)
    ImageView mBackIv;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.m_right_tv)
    TextView mRightTv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    /**
     * mRecordLv shows this layout in place of rows whenever the adapter has no items.
     */
    @BindView(R.id.m_empty_ll)
    LinearLayout mEmptyLl;
    @BindView(R.id.m_record_lv)
    ListView mRecordLv;

    MyRecordAdapter mAdapter;
    /**
     * Rows and MoreDialog positions index into this list, so it is replaced with a fresh
     * repository read, not patched, whenever records change elsewhere.
     */
    ArrayList<WorkRecord> mRecordList;
    /**
     * Built on the first onMore call and reused afterwards, with only its position changed.
     */
    MoreDialog mMoreDialog;
    WorkRecord mCurrentRecord;
    /**
     * Read when message 5 arrives: with mRequiredCount it decides whether an unsaved, unchecked
     * record goes through the coin path in handleExport.
     */
    boolean mIsLoopMode;
    /**
     * -1 means no row is looping; otherwise it holds the adapter's selected position and is also
     * stored under "loop_index".
     */
    int mLoopIndex = -1;
    /**
     * Coins an export needs. shareExport does nothing unless this is above zero, and message 5
     * skips handleExport when it is zero.
     */
    int mRequiredCount;
    /**
     * Cleaned content that the online scan last blocked; later checks fail any text containing it
     * without a network call.
     */
    String mMatchedWord;


    /**
     * Reopens a record in HomeActivity for editing. Multi-voice records keep ";"-separated anchor
     * names and "|&|"-separated text segments that pair up by position. For example, names "A;B"
     * with text "hi|&|yo" become two VoicePerson entries, A saying "hi" and B saying "yo", on tab
     * index 1. Single-voice records use tab 0.
     */
    private void openRecordAt(int i) {
        Intent intent = new Intent();
        if (mRecordList.get(i).anchorNames.contains(";")) {//多人
            intent.setClass(getContext(), HomeActivity.class);
            intent.putExtra("index", 1);
            String[] voiceIds = mRecordList.get(i).anchorNames.split(";");
            // Both pipes are escaped because split takes a regex, so this splits on the literal
            // three characters "|&|".
            String[] texts = mRecordList.get(i).text.split("\\|&\\|");
            SettingsStore.getInstance().setBackgroundMusicName(mRecordList.get(i).musicName);
            List<VoicePerson> multiVoiceList = new ArrayList<>();
            for (int j = 0; j < texts.length; j++) {
                VoicePerson item = new VoicePerson();
                item.name = voiceIds[j];
                item.input = texts[j];
                // An anchor missing from the catalogue, or one whose icon is -1, gets the default
                // avatar, and its id stays unset.
                Anchor anchor = AnchorManager.instance().getAnchorByName(item.name);
                if (anchor != null) {
                    int icon = anchor.getIcon();
                    if (-1 != icon) {
                        item.icon = icon;
                    } else {
                        item.icon = R.mipmap.avatar_default;
                    }
                } else {
                    item.icon = R.mipmap.avatar_default;
                }
                if (anchor != null) {
                    item.id = anchor.getDetail().getAnchor().getId();
                }
                multiVoiceList.add(item);
            }
            // The list and background music are written to SettingsStore before the "txtInput2"
            // event is posted and the activity starts, so both already see the new values.
            SettingsStore.getInstance().setMultiVoiceList(multiVoiceList);
            RxBus.get().post("refresh", new BusEvent("txtInput2"));
            startActivity(intent);
        } else {
            // A record with no stored text opens the voice settings screen instead; otherwise the
            // text is placed under the "cache" preference for the editor.
            String cache = mRecordList.get(i).text;
            if (StringUtils.isEmpty(cache)) {
                TTsSettingsActivity2.start2(getContext(), mRecordList.get(i));
            } else {
                intent.setClass(getContext(), HomeActivity.class);
                intent.putExtra("index", 0);
                SharedPrefs.put(getContext(), "cache", cache);
                Anchor anchor = AnchorManager.instance().getAnchorByName(mRecordList.get(i).anchorNames);
                // The voice id and name are replaced only when the anchor is still known;
                // otherwise the previously selected voice stays in SettingsStore.
                if(anchor != null){
                    SettingsStore.getInstance().setVoicePersonId(anchor.getDetail().getAnchor().getId());
                    SettingsStore.getInstance().setVoicePersonName(mRecordList.get(i).anchorNames);
                }
                SettingsStore.getInstance().setBackgroundMusicName(mRecordList.get(i).musicName);
                RxBus.get().post("refresh", new BusEvent("txtInput"));
                startActivity(intent);
            }
        }
    }

    /**
     * Results from the background check thread and from network callbacks come back through this
     * handler. Record updates, dialogs and activity starts therefore run on the thread that built
     * the fragment rather than the worker.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Starts playback of the record from its stored offset at volume 0 and position 0.
                // Math.toIntExact throws ArithmeticException if the offset does not fit in an int.
                case 4:
                    WorkRecord record = (WorkRecord) msg.obj;
                    MediaItem musicEvent = new MediaItem("play_music_pcm");
                    musicEvent.path = record.path;
                    musicEvent.duration = record.duration;
                    musicEvent.title = record.title;
                    musicEvent.volume = 0;
                    musicEvent.position = 0;
                    musicEvent.startOffset = Math.toIntExact(record.getOffset());
                    RxBus.get().post("music", musicEvent);
                    mHandler.sendEmptyMessage(107);
                    break;
                // arg1 is the check level: 0 lets the export proceed, and any other value blocks
                // it.
                case 5:
                    int level = msg.arg1;
                    WorkRecord r = (WorkRecord) msg.obj;
                    if (level == 0) {
                        // Unsaved records get their charge state applied before exporting, the
                        // same step onPlayStateChanged performs.
                        if (!r.isSaved) {
                            ChargeCacheManager.getInstance(getContext()).applyChargeState(r);
                        }
                        if (mIsLoopMode && !r.isSaved && !r.isChecked && mRequiredCount != 0) {
                            handleExport(r);
                        } else {
                            ShareExporter.getInstance(getContext()).exportWithCoins(r, getContext());
                        }
                    } else {
                        // State 7 is persisted, so a later playRecord on this record only shows
                        // the reminder and never checks again. The "export" refresh reloads the
                        // list.
                        r.state = 7;
                        WorkRepository.getInstance(getContext()).update(r);
                        RxBus.get().post("refresh", new BusEvent("export"));
                        ConfirmDialog.show(getContext(), new ConfirmDialog.Listener() {
                            @Override
                            public void onConfirm() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        }, getString(R.string.sensitivity_remind));

                    }
                    break;
                // arg1 is 1 only when the audit returned "2". In that case the record is marked
                // checked and saved, so a later onExport skips the audit fetch. ExportActivity
                // opens either way.
                case 6:
                    WorkRecord r0 = (WorkRecord) msg.obj;
                    if (msg.arg1 == 1) {
                        r0.isChecked = true;
                        WorkRepository.getInstance(getContext()).update(r0);
                    }
                    ExportActivity.startExport(getContext(), r0);
                    break;

            }
            return false;
        }
    });

    /**
     * Message 4 fires after 500 ms; onDestroyView drops it if the view goes away first.
     */
    private void schedulePlayLoop(WorkRecord record) {
        Logger.d("onPlayLoop");
        Message message = new Message();
        message.what = 4;
        message.obj = record;
        mHandler.sendMessageDelayed(message, 500);
    }

    /**
     * Asks ExportTask about the record's taskId and routes the reply through message 6. A failure
     * only shows a toast and sends no message, so nothing is exported.
     */
    private void fetchAuditStatus(WorkRecord r) {
        ExportTask task = new ExportTask(getContext());
        task.fetch(r.taskId, new ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                Message message = new Message();
                message.obj = r;
                message.what = 6;
                if (msg.equals("2")) {
                    message.arg1 = 1;
                } else {
                    message.arg1 = 0;
                }
                mHandler.sendMessage(message);

            }

            @Override
            public void onFailed(String msg) {
                ToastUtils.show(getContext(), "导出失败，请重试");
            }

            @Override
            public void onFailed(String msg, String url) {
                ResultCallback.super.onFailed(msg, url);
            }
        });
    }

    /**
     * Positions come from MoreDialog and may be stale, so out-of-range indices are ignored. The
     * repository row is deleted before the in-memory entry.
     */
    private void deleteRecord(int i) {
        if (i >= mRecordList.size() || i < 0) {
            return;
        }
        WorkRepository.getInstance(getContext()).delete(mRecordList.get(i));
        mRecordList.remove(i);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * After a successful save, the full list is reread through the application context and handed
     * to the adapter, rather than editing the single row.
     */
    private void editRecord(int i) {
        ConfirmDialog.showEditDialog(getContext(), mRecordList.get(i), new ConfirmDialog.SaveCallback() {
            @Override
            public void onConfirm() {
                mRecordList = WorkRepository.getInstance(MyApplication.getInstance()).getRecords();
                mAdapter.setRecords(mRecordList);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String message) {
                ConfirmDialog.SaveCallback.super.onError(message);
            }
        });
    }

    /**
     * Sets the page title to "我的作品" and builds the list.
     */
    private void initViews() {
        mBackIv.setVisibility(View.GONE);
        mTitleTv.setText("我的作品");
        setupImmersionBarDefault(mRootLl);
        initAdapter();
        mRecordLv.setEmptyView(mEmptyLl);
    }

    /**
     * While UserInfo's mRecordsFlag is empty, the storage dialog must be confirmed before
     * playRecord runs; cancelling means nothing happens. The row is looked up when the dialog is
     * confirmed, not when it opens.
     */
    private void confirmPlay(int i) {
        if (StringUtils.isEmpty(UserInfo.getInstance(getContext()).mRecordsFlag)) {
            StoragePermissionDialog dialog = new StoragePermissionDialog(getContext());
            dialog.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onConfirm() {
                    playRecord(mRecordList.get(i));
                }
            });
            dialog.show();
        } else {
            playRecord(mRecordList.get(i));
        }
    }

    /**
     * Chooses how much checking a record needs before message 5. A titled record passes at once
     * with level 0. An untitled record in state 7 only gets the reminder dialog. State 3 gets only
     * the local word-list check. Any other state runs the full checkSensitiveText on a new thread,
     * because it can block on a network request.
     */
    private void playRecord(WorkRecord r) {
        if (r.title != null) {
            Message message = new Message();
            message.what = 5;
            message.arg1 = 0;
            message.obj = r;
            mHandler.sendMessage(message);
        } else {
            if (r.state == 7) {
                ConfirmDialog.show(getContext(), new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onCancel() {

                    }
                }, getString(R.string.sensitivity_remind));
                return;
            } else if (r.state == 3) {
                String word = r.text;
                // The remote config holds the words in one "|"-separated string, so "a|b" becomes
                // the keys "a" and "b".
                String[] keys = RemoteConfig.getInstance(getContext()).getSensitiveWords().split("\\|");
                boolean isSensitive = false;
                for (int i = 0; i < keys.length; i++) {
                    if (word.contains(keys[i])) {
                        isSensitive = true;
                        break;
                    }
                }
                if (isSensitive) {
                    Message message = new Message();
                    message.what = 5;
                    message.arg1 = 1;
                    message.obj = r;
                    mHandler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 5;
                    message.arg1 = 0;
                    message.obj = r;
                    mHandler.sendMessage(message);
                }
                return;
            }

            // If the check throws, a toast is shown and no message 5 is sent, so the export does
            // not proceed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int level = checkSensitiveText(r);

                        Message message = new Message();
                        message.what = 5;
                        message.arg1 = level;
                        message.obj = r;
                        mHandler.sendMessage(message);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(getContext(), "导出失败，请重试");
                    }
                }
            }).start();
        }
    }

    /**
     * Returns 1 to block and 0 to pass, trying cheap local tests before the network. It checks the
     * config words against r.text, then against the string WorkRepository returns for the file
     * name, then a minimum length, then the cached mMatchedWord, then a per-platform switch, and
     * only then the online scan.
     */
    private int checkSensitiveText(WorkRecord r) throws Exception {
        String word = r.text;
        String[] keys = RemoteConfig.getInstance(getContext()).getSensitiveWords().split("\\|");
        for (int i = 0; i < keys.length; i++) {
            if (word.contains(keys[i])) {
                return 1;
            }
        }
        String origin = WorkRepository.getInstance(getContext()).getFilePath(r.fileName);
        for (int i = 0; i < keys.length; i++) {
            if (origin.contains(keys[i])) {
                return 1;
            }
        }

        // For example, with a minimum of 10 a 6-character string passes at once with no network
        // call.
        int minLength = RemoteConfig.getInstance(getContext()).getMinLength();
        if (origin.length() < minLength) {
            Logger.d("sensitivityCheck", "Words to short, pass directly.");
            return 0;
        }

        if (!StringUtils.isEmpty(mMatchedWord)) {
            if (origin.contains(mMatchedWord)) {
                return 1;
            }
        }

        // 按主播平台对应的开关位决定是否需要在线检测
        int checkMask = RemoteConfig.getInstance(getContext()).getCheckMask();
        // Only the first anchor of a multi-voice record decides the platform.
        Anchor speaker = AnchorManager.instance().getAnchorByName(r.anchorNames.split(";")[0]);
        // an anchor no longer in the catalogue has no platform switch: no online check (was an NPE that ended the check thread)
        String speakerTag = speaker == null ? "" : speaker.getDetail().getAnchor().getId();
        // Each id prefix has its own bit in the mask, and a clear bit means pass without scanning.
        // For example, a "tx_" id tests bit 2: with mask 6 (binary 110) it goes on to the online
        // scan, and with mask 5 (binary 101) it returns 0. Prefixes are tried in this order, so
        // the first match wins. An id matching no prefix also passes.
        if (speakerTag.contains("bd_")) {
            if ((checkMask & 1) == 0) {
                return 0;
            }
        } else if (speakerTag.contains("xzs_")) {
            if ((checkMask & 4) == 0) {
                return 0;
            }
        } else if (speakerTag.contains("al_")) {
            if ((checkMask & 8) == 0) {
                return 0;
            }
        } else if (speakerTag.contains("tx_")) {
            if ((checkMask & 2) == 0) {
                return 0;
            }
        } else if (speakerTag.contains("soft_")) {
            if ((checkMask & 16) == 0) {
                return 0;
            }
        } else if (speakerTag.contains("sbc_")) {
            if ((checkMask & 32) == 0) {
                return 0;
            }
        } else {
            return 0;
        }

        // Truncation happens before cleanup, and cleanup only removes characters, so the scanned
        // content is never over 5000 characters.
        if (origin.length() > 5000) {
            origin = origin.substring(0, 5000);
        }

        // Builds an SDK client for region cn-shanghai whose "Green" product endpoint is
        // ApiHosts.GREEN; the endpoint is registered again on every check.
        DefaultProfile profile = DefaultProfile.getProfile("cn-shanghai", "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        // HttpURLConnection client: Android's own org.apache.http lacks what the SDK's Apache client needs
        HttpClientConfig clientConfig = HttpClientConfig.getDefault();
        clientConfig.setClientType(HttpClientType.Compatible);
        profile.setHttpClientConfig(clientConfig);
        DefaultProfile.addEndpoint("cn-shanghai", "cn-shanghai", "Green", ApiHosts.GREEN);
        IAcsClient client = new DefaultAcsClient(profile);
        // The request sends and accepts JSON over POST in UTF-8.
        TextScanRequest textScanRequest = new TextScanRequest();
        textScanRequest.setAcceptFormat(FormatType.JSON); // 指定api返回格式
        textScanRequest.setHttpContentType(FormatType.JSON);
        textScanRequest.setMethod(MethodType.POST); // 指定请求方法
        textScanRequest.setEncoding("UTF-8");
        textScanRequest.setRegionId("cn-shanghai");
        List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
        Map<String, Object> task1 = new LinkedHashMap<String, Object>();
        // Each check sends one task with a fresh random dataId.
        task1.put("dataId", UUID.randomUUID().toString());

        // Pause marks are removed first, then any other brackets and line breaks. For example,
        // "你好[1秒]世界\n" becomes "你好世界".
        String content = origin;
        content = content.replaceAll("\\[0.5秒]", "");
        content = content.replaceAll("\\[1秒]", "");
        content = content.replaceAll("\\[", "");
        content = content.replaceAll("]", "");
        content = content.replaceAll("\n", "");
        content = content.replaceAll("\r", "");
        content = content.trim();
        task1.put("content", content);
        tasks.add(task1);
        // The body ends up as
        // {"scenes":["antispam"],"tasks":[{"dataId":…,"content":…}],"bizType":"default"}.
        JSONObject data = new JSONObject();

        /**
         * 检测场景，文本垃圾检测传递：antispam
         **/
        data.put("scenes", Arrays.asList("antispam"));

        data.put("tasks", tasks);
        data.put("bizType", "default");

        textScanRequest.setHttpContent(data.toJSONString().getBytes("UTF-8"), "UTF-8", FormatType.JSON);

        // The worker thread waits at most about 3 s to connect and 6 s to read before the request
        // throws, which the catch below turns into a pass.
        textScanRequest.setConnectTimeout(3000);
        textScanRequest.setReadTimeout(6000);


        // A non-200 HTTP, top-level or task code, or an exception, yields 0. Only a "block"
        // suggestion whose label contains one of the configured label words yields 1.
        try {
            HttpResponse httpResponse = client.doAction(textScanRequest);

            if (httpResponse.isSuccess()) {
                JSONObject scrResponse = JSON.parseObject(new String(httpResponse.getHttpContent(), "UTF-8"));
                int requestCode = scrResponse.getInteger("code");
                // 每一个检测内容的检测结果
                String suggestion = "pass";
                String label = "";
                if (200 == requestCode) {
                    JSONArray taskResults = scrResponse.getJSONArray("data");
                    for (Object taskResult : taskResults) {
                        if (200 == ((JSONObject) taskResult).getInteger("code")) {
                            JSONArray sceneResults = ((JSONObject) taskResult).getJSONArray("results");
                            for (Object sceneResult : sceneResults) {
                                suggestion = ((JSONObject) sceneResult).getString("suggestion");
                                label = ((JSONObject) sceneResult).getString("label");
                                String labels = RemoteConfig.getInstance(getContext()).getLabelWords();
                                // An empty label-word config passes every record at the first
                                // scene result, whatever the suggestion.
                                if (StringUtils.isEmpty(labels)) {
                                    return 0;
                                }
                                String[] splits = labels.split("\\|");
                                // A "block" with a label outside the configured words returns 0 at
                                // once, so later scene results are never read. Non-block results
                                // move on to the next scene.
                                if ("block".equals(suggestion)) {
                                    for (int i = 0; i < splits.length; i++) {
                                        if (label.contains(splits[i])) {
                                            // The cleaned content is cached so the mMatchedWord
                                            // test earlier in this method can reject it later
                                            // without another request.
                                            mMatchedWord = content;
                                            return 1;
                                        }
                                    }
                                    return 0;
                                }
                            }
                        }
                    }
                    return 0;

                } else {
                    return 0;
                }
            } else {
                // 请求失败
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Loads the records, gives them to a new adapter and wires the row callbacks (play, export,
     * more) to this fragment's helpers.
     */
    private void initAdapter() {
        mRecordList = WorkRepository.getInstance(getContext()).getRecords();
        mAdapter = new MyRecordAdapter(getContext());
        mAdapter.setRecords(mRecordList);
        mAdapter.setListener(new MyRecordAdapter.OnRecordActionListener() {
            @Override
            public void onPlayStateChanged(WorkRecord r, boolean isPlaying, boolean isLoopMode) {
                Logger.d("onPlayLoopClick");
                mCurrentRecord = r;
                if (isPlaying) {
                    RxBus.get().post("music", new MediaItem("pause_music_pcm"));
                }

                BusEvent event = new BusEvent("stop_sysc_index");
                event.position = -1;
                RxBus.get().post("refresh", event);
                mLoopIndex = mAdapter.selectedPosition;

                if (!mCurrentRecord.isSaved) {
                    ChargeCacheManager.getInstance(getContext()).applyChargeState(mCurrentRecord);
                }

                if (isLoopMode) {
                    Intent intent = new Intent(getContext(), PlayerService.class);
                    getContext().startService(intent);
                } else {
                    RxBus.get().post("refresh", new BusEvent("stop_play"));

                    Intent intent = new Intent(getContext(), PlayerService.class);
                    getContext().stopService(intent);
                }

                int price = 0;
                int[] anchorPrice = AnchorManager.instance().getAnchorPriceById(mCurrentRecord.anchorNames.split(";")[0], mCurrentRecord.price);
                if (anchorPrice != null) {
                    price = anchorPrice[0];
                }

                // In loop mode, saved, checked or free records play at once. Priced ones open
                // PayCoinDialog, whose onPay schedules playback.
                if (isLoopMode) {
                    SharedPrefs.put(getContext(), "loop_index", mLoopIndex);
                    if (UserInfo.getInstance().isLoggedIn()) {
                        if (mCurrentRecord.isSaved || mCurrentRecord.isChecked) {
                            schedulePlayLoop(mCurrentRecord);
                        } else {
                            if (price > 0) {
                                PayCoinDialog dialog = new PayCoinDialog(getContext());
                                dialog.setTitle("payCoin");
                                dialog.setRecord(mCurrentRecord);
                                dialog.setCoin(price);
                                dialog.setOnPayListener(new PayCoinDialog.PayCoinListener() {
                                    @Override
                                    public void onPay(WorkRecord r) {
                                        schedulePlayLoop(r);
                                    }
                                });
                                dialog.show();
                                // The dialog is still shown, but a user who cannot cover the price
                                // loses the selection and the stored loop index right away.
                                if (CoinAccount.getInstance(getContext()).getCoinCount() < price) {
                                    mLoopIndex = -1;
                                    SharedPrefs.put(getContext(), "loop_index", mLoopIndex);
                                    mAdapter.selectedPosition = -1;
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                schedulePlayLoop(mCurrentRecord);
                            }
                        }
                    } else {
                        // When logged out, a priced record always clears the selection, even
                        // though the pay dialog stays open.
                        if (price > 0) {
                            PayCoinDialog dialog = new PayCoinDialog(getContext());
                            dialog.setTitle("payCoin");
                            dialog.setRecord(mCurrentRecord);
                            dialog.setCoin(price);
                            dialog.setOnPayListener(new PayCoinDialog.PayCoinListener() {
                                @Override
                                public void onPay(WorkRecord r) {
                                    schedulePlayLoop(r);
                                }
                            });
                            dialog.show();
                            mLoopIndex = -1;
                            SharedPrefs.put(getContext(), "loop_index", mLoopIndex);
                            mAdapter.selectedPosition = -1;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            schedulePlayLoop(mCurrentRecord);
                        }
                    }
                } else {
                    // Leaving loop mode pauses playback and clears the stored loop index.
                    RxBus.get().post("music", new MediaItem("pause_music_pcm"));
                    mLoopIndex = -1;
                    SharedPrefs.put(getContext(), "loop_index", mLoopIndex);
                }


            }

            @Override
            public void onExport(WorkRecord r) {
                if (!StoragePermissionHelper.isPermissionGranted("android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    ConfirmDialog.showText(getContext(), String.format("此功能需要将合成作品存储到存储卡，您已经禁用了存储卡权限，如需使用此功能，请在\"手机设置\"->\"应用\"->\"权限管理\"里面找到培音应用，打开存储卡使用权限！", getString(R.string.app_name)));
                    return;
                }

                // A locked record that has not yet passed audit is fetched first; message 6 then
                // opens ExportActivity.
                if (r.isLocked && !r.isChecked) {
                    fetchAuditStatus(r);
                } else {
                    ExportActivity.startExport(getContext(), r);
                }
            }

            @Override
            public void onMore(int position) {
                if (mMoreDialog != null) {
                    mMoreDialog.setPosition(position);
                    mMoreDialog.show();
                } else {
                    mMoreDialog = new MoreDialog(getContext());
                    mMoreDialog.setPosition(position);
                    mMoreDialog.setListener(new MoreDialog.OnMoreActionListener() {
                        @Override
                        public void onNote(int i) {
                            editRecord(i);
                        }

                        @Override
                        public void onDelete(int i) {
                            deleteRecord(i);
                        }

                        @Override
                        public void onEdit(int i) {
                            openRecordAt(i);
                        }

                        @Override
                        public void onShare(int i) {
                            confirmPlay(i);
                        }
                    });
                    mMoreDialog.show();
                }
            }
        });
        mRecordLv.setAdapter(mAdapter);
        mRecordLv.setEmptyView(mEmptyLl);

    }

    /**
     * Charges mRequiredCount coins through CoinManager.export. The second and third arguments (a
     * label such as "分享导出" and a pay type) go through as price and size. A saved record is
     * exported with a count of 0 and the free pay type.
     */
    private void shareExport(WorkRecord record, String price, String size) {
        if (mRequiredCount > 0) {
            CoinAccount.getInstance(getContext()).getCoinCount();
            if (record.isSaved) {
                mRequiredCount = 0;
                size = CoinManager.PAY_TYPE_FREE;
            }
            CoinManager.getInstance(getContext()).export(record, mRequiredCount, price, size,
                    new ConfirmDialog.Listener() {
                        @Override
                        public void onConfirm() {
                            String fileName;
                            if (record.sourceName != null && StringUtils.isNotEmpty(record.sourceName) && !StringUtils.isBlank(record.sourceName)
                                    && !record.sourceName.equals("培音-专业配音服务软件")) {
                                fileName = record.sourceName;
                            } else if (record.text != null && StringUtils.isNotEmpty(record.text) && !StringUtils.isBlank(record.text)) {
                                fileName = record.text;
                            } else if (record.sourceName != null && StringUtils.isNotEmpty(record.sourceName) && !StringUtils.isBlank(record.sourceName)) {
                                fileName = record.text.length() > 20 ? StringUtils.substring(record.text.substring(0, 20)).substring(0, 10) : StringUtils.substring(record.text);
                            }
                            // After confirming, the record is marked checked and persisted before
                            // the coin export, so later plays skip the pay dialog. The export
                            // event logs the record's price.
                            record.isChecked = true;
                            WorkRepository.getInstance(getContext()).update(record);
                            ShareExporter.getInstance(getContext()).exportWithCoins(record, getContext());
                            EventTracker.logEvent(getContext(), "Export_Share_MP3_File_Coin_Consume", String.format("%d", record.price));
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /**
     * For example, with mRequiredCount 30, a balance of 50 goes to shareExport, while a balance of
     * 10 sends a logged-in user to PayCenterActivity2 with the record as "data". Logged-out users
     * get the coin dialog instead.
     */
    private void handleExport(WorkRecord r) {
        if (r.isSaved || CoinAccount.getInstance(getContext()).getCoinCount() >= mRequiredCount) {
            shareExport(r, "分享导出", CoinManager.PAY_TYPE_COIN);
        } else {
            if (UserInfo.getInstance(getContext()).isLoggedIn()) {
                Intent intent = new Intent(getContext(), PayCenterActivity2.class);
                intent.putExtra("data", r);
                startActivity(intent);
            } else {
                CoinNotEnoughDialog dialog = new CoinNotEnoughDialog(getContext(), getContext().getString(R.string.coin_not_enough), "请登录后购买金币",
                        "登录", "取消");
                dialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirm() {
                        // Login is checked again on confirm because it may have changed while the
                        // dialog was open.
                        if (UserInfo.getInstance(getContext()).isLoggedIn()) {
                            Intent intent = new Intent(getContext(), ChargeActivity.class);
                            intent.putExtra("index", 0);
                            MyRecordFragment.this.startActivity(intent);
                        } else {
                            CommonUtils.startLogin(getActivity());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }
        }
    }

    @OnItemClick(R.id.m_record_lv)
    public void OnItemClick(int position) {
        // Opens PlayActivity at the tapped position with an empty list.
        PlayActivity.start(new ArrayList<>(), position, getContext(), true);
    }

    @Subscribe(
            tags = {
                    @Tag("refresh")
            },
            thread = EventThread.MAIN_THREAD
    )
    public void onRefresh(BusEvent item) {
        String code = item.code;
        if (code.equals("save_file") || code.equals("export")) {
            mRecordList = WorkRepository.getInstance(getContext()).getRecords();
            mAdapter.setRecords(mRecordList);
            mAdapter.notifyDataSetChanged();
        }
    }

    @OnClick({R.id.m_work_tv})
    public void onViewClicked(View v) {
        if (v.getId() == R.id.m_work_tv) {
            // When checkStorageAccess returns true, the click stops here and HomeActivity is not
            // opened.
            if (StoragePermissionHelper.checkStorageAccess(getActivity()))
                return;
            Intent intent = new Intent(getContext(), HomeActivity.class);
            intent.putExtra("index", 0);
            startActivity(intent);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending handler messages, including a scheduled 500 ms play, so none run after the
        // view is gone. It then unregisters from the bus that onCreateView registered with.
        mHandler.removeCallbacksAndMessages(null);
        RxBus.get().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_record, container, false);
        // Views are bound before initViews, which uses them. Registering here lets onRefresh
        // receive "refresh" events until onDestroyView.
        ButterKnife.bind(this, view);
        RxBus.get().register(this);
        initViews();
        return view;
    }

}
