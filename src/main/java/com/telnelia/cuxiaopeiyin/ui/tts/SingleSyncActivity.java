package com.telnelia.cuxiaopeiyin.ui.tts;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.rxbus.CouponSelection;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hjq.permissions.XXPermissions;
import com.hwangjr.rxbus.RxBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-sentence synthesis: the text of the "input" extra is split into sentences at Chinese and
 * Western end punctuation and listed. Tapping one asks for the storage permission through
 * SingleSyncPermissionCallback; once granted, the sentence becomes the TTS tab's text ("cache" and
 * "txtInput2" on "refresh"), where it is synthesized on its own.
 */
public class SingleSyncActivity extends BaseActivity {

    LinearLayout rootLl;
    ListView sentenceLv;
    private final ArrayList<String> sentences = new ArrayList<>();
    private String chosen;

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
        SharedPrefs.put(this, "cache", chosen);
        RxBus.get().post("refresh", new CouponSelection("txtInput2"));
        finish();
    }
}
