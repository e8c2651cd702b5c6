/*
 * Shows a single tab of invited users, fetched through AccountService and filtered to the first
 * level before being handed to one InvitedFragment. initData builds the fragment list, the pager
 * adapter and the tab strip, wires the back and refresh buttons and starts a silent first load.
 * loadHistory parses the response and pushes the filtered list into the fragment. The refresh
 * button reuses loadHistory with a flag that adds a success toast.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.auth.AccountService;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.ui.fragment.InvitedListFragment;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitedActivity extends BaseActivity {

    /**
     * One title per page; its length matches the single fragment and the adapter's count of 1.
     */
    private final String[] titles = {"下级用户"};
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private FragmentPagerAdapter adapter;

    /**
     * Rebuilt on each successful non-empty load and holds only first-level entries.
     */
    private List<Bills.HistoryBean> firstLevelList = new ArrayList<>();
    private List<Bills.HistoryBean> historyList = new ArrayList<>();
    private List<InvitedListFragment> fragments = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invited;
    }

    private void onBackClick(View view){
        finish();
    }

    /**
     * A click that AppUtils.isFastClick(3000) flags as too quick gets a warning toast instead of
     * another request.
     */
    private void onRefreshClick(View view){
        if (!CommonUtils.isFastClick(3000)){
            loadHistory(1);
        } else {
            toast("请不要快速点击");
        }
    }

    /**
     * refresh is 1 for a button-triggered load, which adds a success toast, and 0 for the silent
     * first load. A failure only toasts the service's message.
     */
    private void loadHistory(final int refresh){
        new AccountService(InvitedActivity.this).loadInviteRecords(new AccountService.PayCallback() {
            @Override
            public void onFailed(String msg) {
                toast(msg);
            }

            @Override
            public void onSuccess(String data) {
                List<Bills.HistoryBean> list = null;
                try {
                    JSONObject jo = new JSONObject(data);
                    // A missing history key throws JSONException, which is caught and leaves list
                    // null.
                    String arrayData = jo.getString("history");
                    if (!TextUtils.isEmpty(arrayData)){
                        list = new Gson().fromJson(arrayData, new TypeToken<List<Bills.HistoryBean>>() {}.getType());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A null or empty result leaves the previous list on screen and shows no success
                // toast.
                if (list != null && !list.isEmpty()){
                    int size = list.size();
                    firstLevelList.clear();
                    historyList.clear();
                    for (int i = 0;i<size;i++){
                        Bills.HistoryBean info = list.get(i);
                        // Only entries whose level text equals 一级代理 are kept; any other level, or
                        // a null one, is skipped.
                        if ("一级代理".equals(info.getLvl())){
                            firstLevelList.add(info);
                        }
                    }
                    // Index 0 is the single fragment created in initData, which exists before the
                    // first load starts.
                    fragments.get(0).setHistory(firstLevelList);
                    if (refresh == 1){
                        toast("刷新成功");
                    }
                }
            }
        });
    }

    @Override
    public void initViews() {
        tabLayout = (SlidingTabLayout)findViewById(R.id.stl_);
        viewPager = (ViewPager)findViewById(R.id.vp);
        viewPager = (ViewPager)findViewById(R.id.vp);
        findViewById(R.id.back).setOnClickListener(this::onBackClick);
        findViewById(R.id.refresh_tv).setOnClickListener(this::onRefreshClick);
        applyStatusBarImmersionView(findViewById(R.id.title_rl), true);
        // Clearing first keeps a repeated initData from adding a second fragment.
        if (!fragments.isEmpty()){
            fragments.clear();
        }
        InvitedListFragment firstFragment = new InvitedListFragment();
        fragments.add(firstFragment);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                // Fixed at one page to match the single fragment and title.
                return 1;
            }
        };
        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager, titles);
        loadHistory(0);
    }

}
