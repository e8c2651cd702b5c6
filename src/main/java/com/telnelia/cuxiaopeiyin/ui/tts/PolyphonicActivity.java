package com.telnelia.cuxiaopeiyin.ui.tts;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hwangjr.rxbus.RxBus;

/**
 * Polyphonic correction: the text of the "input" extra opens in an editor, where a character with
 * the wrong reading can be replaced (for example by a homophone). Confirming hands the text back
 * to the TTS tab through "cache" and "txtInput2" on "refresh".
 */
public class PolyphonicActivity extends BaseActivity {

    LinearLayout rootLl;
    EditText inputEt;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_polyphonic;
    }

    @Override
    protected void initViews() {
        rootLl = (LinearLayout) findViewById(R.id.m_root_ll);
        inputEt = (EditText) findViewById(R.id.input_et);
        ((TextView) findViewById(R.id.m_title_tv)).setText("多音字");
        CommonUtils.applyStatusBar(this, rootLl);
        inputEt.setText(getIntent().getStringExtra("input"));
        findViewById(R.id.m_back_iv).setOnClickListener(view -> finish());
        findViewById(R.id.m_sure_tv).setOnClickListener(view -> onConfirm());
    }

    private void onConfirm() {
        String text = inputEt.getText().toString();
        if (StringUtils.isEmpty(text)) {
            toast("请先输入文本");
            return;
        }
        SharedPrefs.put(this, "cache", text);
        RxBus.get().post("refresh", new BusEvent("txtInput2"));
        finish();
    }
}
