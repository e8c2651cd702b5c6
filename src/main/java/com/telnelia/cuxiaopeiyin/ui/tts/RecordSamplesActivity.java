/*
 * Shows text sample categories as tabs over a ViewPager, with one ExampleTxtFragment per category
 * and a drop-down LabelSelectPopup as a second way to pick a tab. initViews reads the starting tab
 * from the "index" extra and calls loadSamplesTypes, whose success callback posts message 1000 to
 * the handler. The handler rebuilds titles and fragments, refreshes any open popup and installs a
 * new adapter. currentIndex is shared state: the page-change listener keeps it current, the
 * handler reselects it after a load, and the popup marks it as selected. A failed load does
 * nothing.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamplesType;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.tts.SamplesManager;
import com.telnelia.cuxiaopeiyin.dialog.LabelSelectPopup;
import com.telnelia.cuxiaopeiyin.ui.adapter.FragmentTabAdapter;
import com.telnelia.cuxiaopeiyin.ui.fragment.ExampleTxtFragment;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.flyco.tablayout.SlidingTabLayout;

import java.util.ArrayList;

public class RecordSamplesActivity extends BaseActivity {

    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.m_title_tv)
    TextView mTitleTv;
    @BindView(R.id.part_line)
    View partLine;

    @BindView(R.id.txt_title)
    SlidingTabLayout mTabLayout;
    @BindView(R.id.viewpager)
    ViewPager mViewPager;

    @BindView(R.id.m_more_tv)
    TextView mMoreTv;
    @BindView(R.id.shadow)
    View shadow;
    @BindView(R.id.line)
    View line;
    /**
     * Created on the first more click and reused after that; null until then.
     */
    LabelSelectPopup categoryPopup;

    /**
     * Category names in tab order, where titles[i] matches fragments.get(i); null until the first
     * successful load.
     */
    String[] titles;
    ArrayList<Fragment> fragments = new ArrayList<>();

    int currentIndex = 0;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1000) {
                TextSamplesType result = (TextSamplesType) msg.obj;
                // The array and the list are rebuilt together so both keep the same positions,
                // e.g. three items give three titles and three fragments.
                titles = new String[result.getItems().size()];
                fragments.clear();
                for (int i = 0; i < result.getItems().size(); i++) {
                    titles[i] = result.getItems().get(i).getName();
                    fragments.add(ExampleTxtFragment.newInstance(result.getItems().get(i).getTypeId()));
                }
                // A popup opened before this result takes the new labels.
                if (categoryPopup != null) {
                    categoryPopup.showLabels("范例分类", titles);
                }

                // The binding's unbind sets mViewPager to null, so a result arriving after that
                // skips the view update.
                if(mViewPager != null){
                    FragmentTabAdapter mFragmentTabAdapter = new FragmentTabAdapter(getSupportFragmentManager());
                    mFragmentTabAdapter.setFragments(fragments);
                    mViewPager.setAdapter(mFragmentTabAdapter);
                    mTabLayout.setViewPager(mViewPager, titles);
                    // Reselects the saved tab once the tabs exist, e.g. an "index" extra of 2
                    // shows the third category after loading.
                    mTabLayout.setCurrentTab(currentIndex, true);
                }
            }
        }
    };

    private void loadSamplesTypes() {
        // On success, the result is only forwarded as a message, so all view work stays in
        // handleMessage.
        SamplesManager.instance().getTextSamplesType(new SamplesManager.TextSamplesTypeListener() {
            @Override
            public void onSuccess(TextSamplesType result) {
                Message msg = new Message();
                // 1000 is the only code handleMessage acts on.
                msg.what = 1000;
                msg.obj = result;
                handler.sendMessage(msg);
            }

            @Override
            public void onFail() {
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record_samples;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued result messages so a load finishing after destruction does not rebuild the
        // tabs.
        handler.removeCallbacksAndMessages(null);
    }

    @OnClick({R.id.m_back_iv,  R.id.m_more_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_more_tv:
                // The label list is passed when the popup is first created and again with each
                // loaded result; later clicks reuse that popup.
                if (categoryPopup != null) {
                    // Marked again on each opening because swipes may have changed currentIndex
                    // since the popup was last shown.
                    categoryPopup.setSelectedPosition(currentIndex);
                    categoryPopup.showAsDropDown(line);
                } else {
                    categoryPopup = new LabelSelectPopup(RecordSamplesActivity.this);
                    categoryPopup.showLabels("范例分类", titles);
                    categoryPopup.setSelectedPosition(currentIndex);
                    categoryPopup.setListener(new LabelSelectPopup.OnLabelSelectListener() {
                        @Override
                        public void onLabelSelected(int index) {
                            // Moving the pager fires onPageSelected, which updates currentIndex.
                            mViewPager.setCurrentItem(index, true);
                        }

                    });
                    // Hiding the shadow happens only here, so it stays visible for as long as the
                    // popup is open.
                    categoryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            shadow.setVisibility(View.GONE);
                        }
                    });
                    categoryPopup.showAsDropDown(line);
                }
                // Runs on both paths, reused popup and new popup alike.
                shadow.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void initViews() {

        mTitleTv.setText("配音模板");
        partLine.setVisibility(View.GONE);
        CommonUtils.applyStatusBar(this, mRootLl);

        // Read before loading starts so the handler can select this tab when the result arrives.
        currentIndex = getIntent().getIntExtra("index", 0);
        loadSamplesTypes();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }
}
