/*
 * Lets the user choose background music from online and local lists, paged in a ViewPager with two
 * text views acting as tab buttons. updateTabState keeps the buttons and the pager in step: a tap
 * calls it directly, and a swipe reaches it through onPageSelected. Leaving by back posts a
 * "refresh" RxBus event carrying no_select_music. The no-music option instead clears the stored
 * music name, turns background music off and posts "music" before finishing.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.ui.adapter.FragmentTabAdapter;
import com.telnelia.cuxiaopeiyin.ui.fragment.LocalMusicFragment;
import com.telnelia.cuxiaopeiyin.ui.fragment.OnlineFragment;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.hwangjr.rxbus.RxBus;

import java.util.ArrayList;

public class SeleteMusicActivity extends BaseActivity {

    @BindView(R.id.m_native_tv)
    TextView mNativeTv;
    @BindView(R.id.m_online_tv)
    TextView mOnlineTv;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.m_view_pager)
    ViewPager mViewPager;

    /**
     * Created on the first m_right_iv click and shown again on later clicks.
     */
    ConfirmDialog tipDialog;
    /**
     * The order fixes the page indices used by updateTabState: 0 is online and 1 is local.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music;
    }


    @Override
    public void onBackPressed() {
        // Posts the same event as the back icon, so both ways out report that no music was
        // selected.
        RxBus.get().post("refresh", new BusEvent("no_select_music"));
        finish();
    }

    @OnClick({R.id.m_back_iv, R.id.m_right_iv, R.id.m_online_tv, R.id.m_native_tv, R.id.no_music})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                RxBus.get().post("refresh", new BusEvent("no_select_music"));
                finish();
                break;
            case R.id.m_right_iv:
                if(tipDialog != null){
                 tipDialog.show();
                }else{
                    tipDialog = new ConfirmDialog(SeleteMusicActivity.this);
                    tipDialog.setMessage("背景音乐使用声明");
                    tipDialog.show();
                }
                break;
            case R.id.no_music:
                // Both settings are written before the event is posted, so they already hold no
                // background music when "music" goes out.
                SettingsStore.getInstance().setBackgroundMusicName("");
                SettingsStore.getInstance().setIsBackgroundMusic(false);
                RxBus.get().post("refresh", new BusEvent("music"));
                finish();
                break;
            case R.id.m_online_tv:
                updateTabState(0);
                break;
            case R.id.m_native_tv:
                updateTabState(1);
                break;
        }
    }

    /**
     * Index 0 highlights online and 1 highlights local, while the other button gets no background
     * and the second text color; e.g. updateTabState(1) shows mNativeTv in white on rect_theme_5
     * and moves to the local page.
     */
    private void updateTabState(int index) {
        mOnlineTv.setBackgroundResource(index == 0 ? R.drawable.rect_theme_5 : 0);
        mOnlineTv.setTextColor(ContextCompat.getColor(this, index == 0 ? R.color.white : R.color.second_txt));
        mNativeTv.setBackgroundResource(index == 1 ? R.drawable.rect_theme_5 : 0);
        mNativeTv.setTextColor(ContextCompat.getColor(this, index == 1 ? R.color.white : R.color.second_txt));
        // On a tap this moves the pager; on a swipe the pager has already moved before this is
        // called.
        mViewPager.setCurrentItem(index);
    }

    @Override
    protected void initViews() {

        applyImmersionView(mRootLl);

        fragments.add(new OnlineFragment());
        fragments.add(new LocalMusicFragment());
        FragmentTabAdapter fragmentTabAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        fragmentTabAdapter.setFragments(fragments);
        mViewPager.setAdapter(fragmentTabAdapter);
        // updateTabState is not called here, so the buttons start out as the layout defines them.
        mViewPager.setCurrentItem(0);
        // setOnPageChangeListener replaces the pager's single listener rather than adding another
        // one.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }
}
