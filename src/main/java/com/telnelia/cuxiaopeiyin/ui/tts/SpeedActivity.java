/*
 * Edits the voice speed setting, starting from the value stored in SettingsStore. The label
 * follows the bar while it is dragged, but the value is only saved when the sure button is
 * pressed, which also tells listeners on "refresh" and closes the screen. Back closes without
 * saving, and reset only moves the bar to 50.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hwangjr.rxbus.RxBus;

import java.text.DecimalFormat;

/**
 * Speech speed: a bar from 0 to 100 (50 is normal speed). Confirming stores the value in
 * SettingsStore and posts "speed" on "refresh", so the TTS tab redraws its speed label.
 */
public class SpeedActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout rootLl;
    SeekBar speedBar;
    TextView speedTv;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SpeedActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_speed;
    }

    @Override
    protected void initViews() {
        rootLl = (LinearLayout) findViewById(R.id.m_root_ll);
        speedBar = (SeekBar) findViewById(R.id.speed_bar);
        speedTv = (TextView) findViewById(R.id.speed_tv);
        ((TextView) findViewById(R.id.m_title_tv)).setText("语速");
        CommonUtils.applyStatusBar(this, rootLl);
        speedBar.setMax(100);
        // The stored speed is a string parsed as an int, so a non-numeric value throws
        // NumberFormatException here.
        speedBar.setProgress(Integer.parseInt(SettingsStore.getInstance().getVoiceSpeed()));
        // setProgress runs before the listener is attached, so the first label is set by hand
        // here.
        speedTv.setText(speedText(speedBar.getProgress()));
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging; nothing is stored until the sure button
                // is pressed.
                speedTv.setText(speedText(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.m_back_iv).setOnClickListener(this);
        findViewById(R.id.m_reset_tv).setOnClickListener(this);
        findViewById(R.id.m_sure_tv).setOnClickListener(this);
    }

    /**
     * The same label as the TTS tab: normal at 50, otherwise 0.6 + speed / 125 times, e.g. 100
     * gives 1.40X.
     */
    private String speedText(int speed) {
        if (speed == 50) {
            return getString(R.string.read_speed);
        }
        // At 0 this gives 0.6 + 0 = 0.60X, and at 25 it gives 0.6 + 0.2 = 0.80X. 50 never reaches
        // this line, where the formula would give 1.00X.
        return new DecimalFormat("0.00").format(0.6f + speed / 125.0f) + "X";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_reset_tv:
                // Reset does not save. setProgress fires onProgressChanged, which resets the
                // label, and the sure button is still needed to store 50.
                speedBar.setProgress(50);
                break;
            case R.id.m_sure_tv:
                // The bar's 0–100 value is stored as is and then announced on "refresh", so a
                // listener reads it back from SettingsStore.
                SettingsStore.getInstance().setVoiceSpeed(speedBar.getProgress());
                RxBus.get().post("refresh", new BusEvent("speed"));
                finish();
                break;
        }
    }
}
