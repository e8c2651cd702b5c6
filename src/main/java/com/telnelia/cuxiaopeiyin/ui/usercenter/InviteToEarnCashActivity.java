/*
 * Invite-to-earn screen (推广赚钱). Three tabs under a SlidingTabLayout: the how-to guide and the
 * reward records (InviteToEarnCashFragment types 0 and 1) and the invited users
 * (InvitedListFragment). On each resume a signed-in user's invite info (1053) is asked for through
 * InviteEarnCallback and the invitees (1054) through AccountService. The invite button opens the
 * invite QR code once the invite info has arrived; a signed-out user is sent to login instead.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.auth.AccountService;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.member.auth.AuthPresenter;
import com.telnelia.cuxiaopeiyin.ui.fragment.InviteToEarnCashFragment;
import com.telnelia.cuxiaopeiyin.ui.fragment.InvitedListFragment;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InviteToEarnCashActivity extends BaseActivity {

    /**
     * One title per page, in the same order as fragments; setViewPager pairs titles with pages by
     * index.
     */
    private final String[] titles = {"赚钱教程", "奖励记录", "邀请用户"};
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Kept so the invitee list can be handed to this page when it arrives.
     */
    private InvitedListFragment invitedFragment;
    private TextView mInviteTv;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_to_earn_cash;
    }

    @Override
    protected void initViews() {
        applyStatusBarImmersionView(findViewById(R.id.title_rl), true);
        // Cleared first so the list holds exactly three pages, even if initViews runs again.
        fragments.clear();
        fragments.add(InviteToEarnCashFragment.newInstance(0));
        fragments.add(InviteToEarnCashFragment.newInstance(1));
        invitedFragment = new InvitedListFragment();
        fragments.add(invitedFragment);
        ViewPager viewPager = findViewById(R.id.vp);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // The limit equals the page count (3), so once built, every page stays created when swiped
        // away.
        viewPager.setOffscreenPageLimit(fragments.size());
        SlidingTabLayout tabLayout = findViewById(R.id.stl_);
        tabLayout.setViewPager(viewPager, titles);
        mInviteTv = findViewById(R.id.m_invite_tv);
        // Stays disabled until the invite info arrives in handleInviteSuccess, or until
        // loadInviteInfo finds the user signed out.
        mInviteTv.setEnabled(false);
        mInviteTv.setOnClickListener(this::onInviteClick);
        findViewById(R.id.back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after a login, so the invite info and
        // the invitee list are requested again.
        loadInviteInfo();
    }

    private void loadInviteInfo() {
        if (!UserInfo.getInstance().isLoggedIn()) {
            // Signed out: the button is enabled so that a tap reaches onInviteClick, which sends
            // the user to login; no request is made.
            mInviteTv.setEnabled(true);
            return;
        }
        AuthHelper.request(this, "1053", "", new InviteEarnCallback(this));
        new AccountService(this).loadInviteRecords(new AccountService.PayCallback() {
            @Override
            public void onSuccess(String result) {
                List<Bills.HistoryBean> list = null;
                try {
                    // Expects an object with a "history" field; getString returns an array there
                    // as JSON text. A missing key throws JSONException, which is caught below.
                    String arrayData = new JSONObject(result).getString("history");
                    if (!TextUtils.isEmpty(arrayData)) {
                        list = new Gson().fromJson(arrayData, new TypeToken<List<Bills.HistoryBean>>() {}.getType());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A parse failure, a missing history or an empty history all end as an empty list,
                // so setHistory is never handed null.
                final List<Bills.HistoryBean> history = list == null ? new ArrayList<>() : list;
                // The fragment is updated through runOnUiThread, because it is a UI change made
                // from a network callback.
                runOnUiThread(() -> invitedFragment.setHistory(history));
            }

            @Override
            public void onFailed(String error) {
                // On failure, setHistory is not called, so the invitee page is not updated.
                toast(error);
            }
        });
    }

    private void onInviteClick(View view) {
        // Checked again at tap time, since the button may have been enabled while the user was
        // signed out.
        if (!UserInfo.getInstance().isLoggedIn()) {
            CommonUtils.startLogin(this);
            return;
        }
        startActivity(new Intent(this, QrCodeActivity2.class));
    }

    /**
     * Invite info (1053) arrived: the invite button may open the QR code now.
     */
    public void handleInviteSuccess(String json) {
        // The json body is not read; only its arrival matters.
        runOnUiThread(() -> mInviteTv.setEnabled(true));
    }

    /**
     * A request made with InviteCallbackAdapter succeeded: its message is shown and the invite
     * info reloaded.
     */
    public void handleSuccess(AuthPresenter presenter, String message) {
        // Runs on the main thread because loadInviteInfo may change mInviteTv.
        runOnUiThread(() -> {
            toast(message);
            loadInviteInfo();
        });
    }
}
