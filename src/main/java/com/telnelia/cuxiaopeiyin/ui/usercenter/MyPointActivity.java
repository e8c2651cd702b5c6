/*
 * Shows the user's points balance and two paged record lists, one for added points and one for
 * spent points, each fetched from the rights API. On resume it checks the login, drops cached
 * pages and balance if the account signature, user or token has changed, and then reloads. Balance
 * replies are matched against requestSeq and record replies against a per-tab Paginator sequence,
 * so stale replies are ignored. isPageValid gates every load and every callback, and onStop
 * cancels all calls and invalidates any reply still on its way.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.member.pay.PointsRecordParser;
import com.telnelia.cuxiaopeiyin.member.pay.PointsRecordParser.Paginator;
import com.telnelia.cuxiaopeiyin.member.pay.VipInfo;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.ui.adapter.PointRecordAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;

import okhttp3.Call;

/**
 * @Description 我的积分账户页，按添加 / 消耗分桶展示权益记录。
 */
public final class MyPointActivity extends BaseActivity {

    /**
     * Record type names sent with each record request and passed to the adapter; tabTypeName maps
     * tab 0 to TYPE_ADD and tab 1 to TYPE_EXPEND.
     */
    private static final String TYPE_ADD = "add";
    private static final String TYPE_EXPEND = "expend";
    private static final int TAB_COUNT = 2;

    /**
     * Paging state per tab, indexed by tab number; onResume replaces these objects when the
     * account identity changes.
     */
    private final Paginator[] tabStates = {new Paginator(), new Paginator()};
    /**
     * The in-flight record call for each tab, cancelled before a newer call for the same tab
     * starts and in onStop.
     */
    private final Call[] tabRequests = new Call[TAB_COUNT];
    /**
     * Last load error per tab; an empty string means no error, and refreshTabUi picks its texts on
     * that basis.
     */
    private final String[] tabErrors = {"", ""};
    /**
     * Forces a fresh load on the first switch to a tab after each resume, even if the tab already
     * holds data; it is cleared once a page is applied.
     */
    private final boolean[] tabFirstLoad = {true, true};
    private final PointRecordAdapter recordsAdapter = new PointRecordAdapter();
    private RecyclerView recordsList;
    private TextView emptyView;
    private TextView moreButton;
    private AlertDialog ruleDialog;
    private TextView balanceStatusView;
    private VipInfo pointsInfo;
    /**
     * Balance call; requestSeq is increased for every balance load and on stop, so only the newest
     * balance reply is applied.
     */
    private Call pendingCall;
    private int requestSeq;
    private int selectedTab;
    /**
     * Identity snapshot from the last resume; isPageValid compares the live session against these
     * values.
     */
    private String userId = "";
    private String token = "";
    private String accountId = "";
    private boolean resumed;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_point;
    }

    @Override
    protected void initViews() {
        CommonUtils.applyStatusBar(this, findViewById(R.id.m_root_ll));
        ((TextView) findViewById(R.id.m_title_tv)).setText(R.string.points_title);
        findViewById(R.id.m_back_iv).setOnClickListener(this::onBackClick);
        TextView right = findViewById(R.id.m_right_tv);
        findViewById(R.id.m_right_iv).setVisibility(View.GONE);
        right.setText(R.string.points_refresh);
        right.setOnClickListener(this::onRefreshClick);
        recordsList = findViewById(R.id.points_records);
        emptyView = findViewById(R.id.points_empty);
        moreButton = findViewById(R.id.points_more);
        balanceStatusView = findViewById(R.id.points_balance_status);
        recordsList.setLayoutManager(new LinearLayoutManager(this));
        recordsList.setAdapter(recordsAdapter);
        findViewById(R.id.points_tab_add).setOnClickListener(this::onAddTabClick);
        findViewById(R.id.points_tab_expend).setOnClickListener(this::onExpendTabClick);
        emptyView.setOnClickListener(this::onEmptyViewClick);
        moreButton.setOnClickListener(this::onMoreClick);
        balanceStatusView.setOnClickListener(this::onBalanceClick);
        findViewById(R.id.points_rule).setOnClickListener(this::onRuleClick);
        findViewById(R.id.points_contact).setOnClickListener(this::onContactClick);
        findViewById(R.id.points_buy_oil).setOnClickListener(this::onBuyOilClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A logged-out session closes the page and redirects to login before any load starts.
        if (!UserInfo.getInstance().isLoggedIn()) {
            finish();
            CommonUtils.startLogin(this);
            return;
        }
        // The account or session differs from the previous resume, so pages, errors and the cached
        // balance are discarded and no earlier user's data stays on screen.
        if (!accountId.equals(RequestSigner.buildSignature(this))
                || !VipInfo.hasSameAccount(userId, token, UserInfo.userId,
                UserInfo.getInstance().token)) {
            for (int index = 0; index < TAB_COUNT; index++) {
                tabStates[index] = new Paginator();
                tabErrors[index] = "";
            }
            pointsInfo = null;
        }
        // The snapshot is taken after the comparison, so the next resume compares against this
        // session.
        accountId = RequestSigner.buildSignature(this);
        userId = UserInfo.userId;
        token = UserInfo.getInstance().token;
        resumed = true;
        // Both tabs are marked for a fresh load on their next visit after returning to the page.
        tabFirstLoad[0] = tabFirstLoad[1] = true;
        // Falls back to PayManager's current user so the fields have values before the network
        // reply arrives.
        if (pointsInfo == null) {
            pointsInfo = PayManager.getInstance(this).getCurrentUser();
        }
        bindPointsInfo();
        reload();
    }

    @Override
    protected void onStop() {
        resumed = false;
        // Bumping the sequence makes a balance callback that still arrives fail its seq check.
        requestSeq++;
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
        for (int index = 0; index < TAB_COUNT; index++) {
            tabStates[index].cancelRequest();
            if (tabRequests[index] != null) {
                tabRequests[index].cancel();
                tabRequests[index] = null;
            }
        }
        if (ruleDialog != null) {
            ruleDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Loads the balance and reloads only the selected tab; the other tab loads when the user
     * switches to it.
     */
    private void reload() {
        if (!isPageValid()) {
            return;
        }
        loadBalance();
        loadRecords(selectedTab, true);
    }

    private void loadBalance() {
        if (!isPageValid()) return;
        // Each request captures its own number. For example, two quick taps issue seq 5 and 6;
        // when reply 5 arrives, requestSeq is already 6, so the reply is dropped.
        final int seq = ++requestSeq;
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        balanceStatusView.setVisibility(View.VISIBLE);
        balanceStatusView.setText(R.string.points_loading);
        pendingCall = ApiClient.sendAppRequest(this, ApiPath.RIGHTS.getPath(), "10006",
                "", new ResultCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        if (!isPageValid() || seq != requestSeq) return;
                        try {
                            // A parse failure goes to the failure path, so whatever balance was
                            // already shown is kept.
                            pointsInfo = VipInfo.parse(msg);
                        } catch (Exception e) {
                            onFailed("500", e.getMessage());
                            return;
                        }
                        bindPointsInfo();
                        balanceStatusView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailed(String msg) {
                        onFailed("500", msg);
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        if (!isPageValid() || seq != requestSeq) return;
                        // On failure the last known info stays bound, and the status text tells
                        // the user whether it shows cached values or needs a retry.
                        boolean cached = bindPointsInfo();
                        balanceStatusView.setVisibility(View.VISIBLE);
                        balanceStatusView.setText(cached ? R.string.points_balance_cached
                                : R.string.points_balance_retry);
                    }
                });
    }

    /**
     * Returns true only when some balance info is bound; with none, every field shows a dash and
     * the buy-oil entry is hidden.
     */
    private boolean bindPointsInfo() {
        VipInfo info = pointsInfo;
        ((TextView) findViewById(R.id.points_total)).setText(info == null ? "—" : info.getTotalValue());
        ((TextView) findViewById(R.id.points_free))
                .setText(info == null ? "—" : info.freeRemaining.stripTrailingZeros().toPlainString());
        ((TextView) findViewById(R.id.points_period))
                .setText(info == null ? "—" : info.remainingQuantity.stripTrailingZeros().toPlainString());
        ((TextView) findViewById(R.id.points_oil))
                .setText(info == null ? "—" : info.oil.stripTrailingZeros().toPlainString());
        findViewById(R.id.points_buy_oil).setVisibility(info != null && info.isVip()
                ? View.VISIBLE : View.GONE);
        return info != null;
    }

    /**
     * Callbacks and loads continue only while the page is resumed and alive and the signature,
     * user and token still match the snapshot.
     */
    private boolean isPageValid() {
        return resumed && !isFinishing() && !isDestroyed()
                && accountId.equals(RequestSigner.buildSignature(this))
                && VipInfo.hasSameAccount(userId, token, UserInfo.userId,
                UserInfo.getInstance().token);
    }

    private void loadRecords(final int tab, boolean reset) {
        if (!isPageValid()) return;
        final Paginator state = tabStates[tab];
        // The paginator's own reset flag turns an append request into a reset.
        if (!reset && !state.reset) reset = false;
        else reset = true;
        // Append requests are skipped while one is pending or when no pages remain; a reset always
        // proceeds and cancels the previous call for the tab.
        if (!reset && (state.pending || !state.hasMore)) return;
        if (tabRequests[tab] != null) {
            tabRequests[tab].cancel();
        }
        int page = reset ? 1 : state.nextPage();
        // startRequest returns the token that this request's callbacks must present to the
        // paginator.
        final int seq = state.startRequest(reset);
        tabErrors[tab] = "";
        if (tab == selectedTab) {
            refreshTabUi();
        }
        tabRequests[tab] = ApiClient.sendAppRequest(this, ApiPath.RIGHTS.getPath(), "10093",
                PointsRecordParser.buildRequest(userId, tabTypeName(tab), page),
                new ResultCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        if (!isPageValid()) return;
                        try {
                            // If applyPage rejects the sequence, the callback stops there and
                            // tabFirstLoad stays set; parse exceptions go to the failure path.
                            if (!state.applyPage(seq, PointsRecordParser.parseRecords(msg))) return;
                            tabFirstLoad[tab] = false;
                        } catch (Exception e) {
                            onFailed("500", e.getMessage());
                            return;
                        }
                        if (tab == selectedTab) {
                            refreshTabUi();
                        }
                    }

                    @Override
                    public void onFailed(String msg) {
                        onFailed("500", msg);
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        // acceptRequest filters out failures from requests that a newer one has
                        // replaced.
                        if (!isPageValid() || !state.acceptRequest(seq)) return;
                        // A missing error message is replaced with the generic retry text so the
                        // tab still shows an error.
                        tabErrors[tab] = msg == null || msg.isEmpty()
                                ? getString(R.string.points_retry) : msg;
                        if (tab == selectedTab) {
                            refreshTabUi();
                        }
                    }
                });
    }

    private void refreshTabUi() {
        Paginator state = tabStates[selectedTab];
        for (int index = 0; index < TAB_COUNT; index++) {
            TextView tab = findViewById(index == 0 ? R.id.points_tab_add : R.id.points_tab_expend);
            tab.setSelected(index == selectedTab);
            tab.setTextColor(getResources().getColor(index == selectedTab
                    ? R.color.white : R.color.member_text));
        }
        recordsAdapter.updateRecords(state.items, tabTypeName(selectedTab));
        // The empty view shows loading text first, then any error with a retry hint, and otherwise
        // the tab's own empty text.
        emptyView.setVisibility(state.items.isEmpty() ? View.VISIBLE : View.GONE);
        if (state.pending) {
            emptyView.setText(R.string.points_loading);
        } else if (!tabErrors[selectedTab].isEmpty()) {
            emptyView.setText(tabErrors[selectedTab] + "\n" + getString(R.string.points_retry));
        } else {
            emptyView.setText(selectedTab == 0 ? R.string.points_empty_add
                    : R.string.points_empty_expend);
        }
        // The more button is enabled when nothing is pending and either more pages exist or an
        // error can be retried.
        moreButton.setEnabled(!state.pending && (state.hasMore || !tabErrors[selectedTab].isEmpty()));
        moreButton.setText(state.pending ? R.string.points_loading
                : (tabErrors[selectedTab].isEmpty() ? (state.hasMore ? R.string.points_more
                : R.string.points_end) : R.string.points_retry));
    }

    private void switchTab(int tab) {
        if (!isPageValid()) return;
        selectedTab = tab;
        refreshTabUi();
        recordsList.scrollToPosition(0);
        // A tab loads when it has never loaded or is being visited for the first time since
        // resume, unless a request is already running.
        if ((!tabStates[tab].loaded || tabFirstLoad[tab]) && !tabStates[tab].pending) {
            loadRecords(tab, true);
        }
    }

    private void onAddTabClick(View view) { switchTab(0); }

    private void onExpendTabClick(View view) { switchTab(1); }

    private void onEmptyViewClick(View view) { loadRecords(selectedTab, true); }

    private void onMoreClick(View view) {
        // Asks for a reset load when the tab has not loaded yet or its paginator asks for a reset;
        // otherwise it requests the next page.
        loadRecords(selectedTab, !tabStates[selectedTab].loaded || tabStates[selectedTab].reset);
    }

    private void onBalanceClick(View view) { loadBalance(); }

    private void onRuleClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.points_rule)
                .setMessage(R.string.points_rule_body)
                .setPositiveButton(R.string.OK, null);
        // The dialog is kept in a field so onStop can dismiss it.
        ruleDialog = builder.create();
        ruleDialog.show();
    }

    private void onContactClick(View view) {
        startActivity(new Intent(this, AddGroupActivity.class));
    }

    private void onBuyOilClick(View view) {
        if (!isPageValid()) return;
        // The eligibility shown may be out of date, so rebinding hides the button instead of
        // opening the charge page.
        if (pointsInfo == null || !pointsInfo.isVip()) {
            bindPointsInfo();
            return;
        }
        startActivity(new Intent(this, ChargeActivity.class)
                .putExtra("index", 1));
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onRefreshClick(View view) {
        reload();
    }

    private String tabTypeName(int tab) {
        return tab == 0 ? TYPE_ADD : TYPE_EXPEND;
    }
}
