package com.telnelia.cuxiaopeiyin.ui.tts;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.media.player.AudioPlayer;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-sentence synthesis: the text of the "input" extra is split into sentences at Chinese and
 * Western end punctuation and listed. Tapping one asks for the storage permission through
 * SingleSyncPermissionCallback; once granted, the sentence is synthesized on its own as the TTS
 * tab's task ("data") through SynthesizerManage, in the voice chosen there, and played.
 */
public class SingleSyncActivity extends BaseActivity implements BaseSynthesizer.SynthesizerManageListener {

    LinearLayout rootLl;
    ListView sentenceLv;
    private final ArrayList<String> sentences = new ArrayList<>();
    private String chosen;
    private WorkRecord task;
    private final AudioPlayer player = new AudioPlayer();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_single_sync;
    }

    @Override
    protected void initViews() {
        rootLl = (LinearLayout) findViewById(R.id.m_root_ll);
        sentenceLv = (ListView) findViewById(R.id.listView);
        ((TextView) findViewById(R.id.m_title_tv)).setText("单句合成");
        CommonUtils.applyStatusBar(this, rootLl);
        findViewById(R.id.m_back_iv).setOnClickListener(view -> finish());
        String input = getIntent().getStringExtra("input");
        // Each sentence keeps its closing mark, e.g. "你好。再见！" gives "你好。" and "再见！".
        for (String sentence : (input == null ? "" : input).split("(?<=[。！？!?；;\\n])")) {
            if (!sentence.trim().isEmpty()) {
                sentences.add(sentence.trim());
            }
        }
        if (sentences.isEmpty()) {
            toast("请先输入文本");
            finish();
            return;
        }
        sentenceLv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sentences));
        sentenceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chosen = sentences.get(position);
                XXPermissions.with(SingleSyncActivity.this)
                        .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                        .interceptor(new PermissionInterceptor())
                        .request(new SingleSyncPermissionCallback(SingleSyncActivity.this));
            }
        });
    }

    /**
     * Called by SingleSyncPermissionCallback; nothing happens unless every permission was
     * granted.
     */
    public void onPermissionsGranted(List permissions, boolean all) {
        if (!all || chosen == null) {
            return;
        }
        task = (WorkRecord) getIntent().getSerializableExtra("data");
        if (task == null) {
            task = new WorkRecord();
        }
        task.text = chosen;
        task.length = chosen.length();
        // Frames of an earlier sentence are not reused for this one.
        SynthesizerManage.instance(this).isMulti = false;
        SynthesizerManage.instance(this).clearPcmFile();
        SynthesizerManage.instance(this).setSynthesizerManageListener(this);
        SynthesizerManage.instance(this).start(task);
    }

    @Override
    public void onSynthesizeEnd(int errorCode, String msg) {
        runOnUiThread(() -> {
            if (errorCode == 0) {
                player.play(SynthesizerManage.instance(this).getSynthesizerFilePath());
            } else {
                toast(msg);
            }
        });
    }

    /**
     * The sentence's run is ended and its files dropped, so the TTS tab does not take them for its
     * own text.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
        if (task != null) {
            SynthesizerManage.instance(this).cancel();
            SynthesizerManage.instance(this).mTotalBufferProgress = 0;
            SynthesizerManage.instance(this).clearPcmFile();
        }
    }
}
