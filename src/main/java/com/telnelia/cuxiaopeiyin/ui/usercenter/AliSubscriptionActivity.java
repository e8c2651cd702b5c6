/*
 * Shows the signed-in user's ALI-platform auto-renewal subscriptions and lets an active one be
 * cancelled. Each visit to the foreground starts a list request ("10407"). Each response builds
 * one row per array entry. A confirmed cancel sends "10408" and then reloads the list. Every
 * callback first checks isRequestValid against the request counter, the stored signature and the
 * captured member type and user id, so results for an older request or a different account never
 * touch the screen.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.member.pay.CouponUtils;
import com.telnelia.cuxiaopeiyin.member.pay.VipInfo;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;

public class AliSubscriptionActivity extends BaseActivity {

    private View listView;
    private View emptyView;
    private LinearLayout itemsLayout;
    private TextView statusView;
    /**
     * True from the moment a list request is sent until a response that is still valid arrives;
     * with an unchanged signature it stops duplicate requests.
     */
    private boolean isLoading;
    /**
     * Incremented for every list request; callbacks capture their own value, and only the one
     * equal to this counter passes isRequestValid.
     */
    private int requestId;
    /**
     * Holds the RequestSigner signature of the latest list request, not a bare user id;
     * isRequestValid compares it with a freshly built one.
     */
    private String cachedUserId = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member_subscriptions;
    }

    @Override
    protected void initViews() {
        CommonUtils.applyStatusBar(this, findViewById(R.id.subscription_toolbar));
        ((TextView) findViewById(R.id.m_title_tv)).setText(R.string.subscription_records);
        findViewById(R.id.m_back_iv).setOnClickListener(this::onBackClicked);
        findViewById(R.id.m_right_tv).setVisibility(View.GONE);
        findViewById(R.id.m_right_iv).setVisibility(View.GONE);
        listView = findViewById(R.id.subscription_list);
        emptyView = findViewById(R.id.subscription_empty);
        itemsLayout = findViewById(R.id.subscription_items);
        statusView = findViewById(R.id.subscription_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen returns, for example after the login or feedback screens
        // opened from here.
        loadSubscriptions();
    }

    private void loadSubscriptions() {
        String signature = RequestSigner.buildSignature(this);
        // A request is skipped only when one is in flight for the same signature; a changed
        // signature starts a new request even while loading.
        if (isLoading && cachedUserId.equals(signature)) {
            return;
        }
        cachedUserId = signature;
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // Rows from an earlier load are dropped before any outcome, so a failed reload never shows
        // stale entries.
        itemsLayout.removeAllViews();
        if (!UserInfo.getInstance().isLoggedIn()) {
            showStatus(R.string.subscription_login, this::onLoginClicked);
            return;
        }
        showStatus(R.string.subscription_loading, null);
        isLoading = true;
        // Capturing the new id here means any callback from an earlier request now fails
        // isRequestValid and is ignored.
        final int currentRequestId = ++requestId;
        final String memberType = UserInfo.MEMBER_TYPE;
        final String userId = UserInfo.getInstance().userId;
        ApiClient.sendAppRequest(this, ApiPath.BASE.getPath(), "10407",
                "{\"platformcode\":\"ALI\"}",
                new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        if (!isRequestValid(currentRequestId, memberType, userId)) {
                            return;
                        }
                        isLoading = false;
                        try {
                            JsonArray data = new JsonParser().parse(result).getAsJsonObject().getAsJsonArray("data");
                            // A response without a "data" array is thrown into the catch below, so
                            // it shows the same retry prompt as unparseable JSON.
                            if (data == null) {
                                throw new IllegalArgumentException();
                            }
                            for (JsonElement item : data) {
                                addSubscriptionView(item.getAsJsonObject(), currentRequestId, memberType, userId);
                            }
                            // An empty array shows the empty view, for example "data":[] leaves
                            // itemsLayout empty and reveals emptyView instead of listView.
                            statusView.setVisibility(View.GONE);
                            (data.size() == 0 ? emptyView : listView).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            showStatus(R.string.subscription_retry, this::onRetryClicked);
                        }
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        // The code is dropped, and both failure forms end in the same path.
                        onFailed(msg);
                    }

                    @Override
                    public void onFailed(String message) {
                        if (!isRequestValid(currentRequestId, memberType, userId)) {
                            return;
                        }
                        isLoading = false;
                        // isLoading was cleared just before, so a tap on the prompt passes the
                        // guard in loadSubscriptions and sends a new request.
                        showStatus(R.string.subscription_retry, this::onReloadClicked);
                    }

                    private void onReloadClicked(View v) {
                        loadSubscriptions();
                    }

                    private void onRetryClicked(View v) {
                        loadSubscriptions();
                    }
                });
    }

    // A response is only applied if it still belongs to the latest request and the same account.
    private boolean isRequestValid(int currentRequestId, String memberType, String userId) {
        return !isFinishing()
                && !isDestroyed()
                && currentRequestId == requestId
                && cachedUserId.equals(RequestSigner.buildSignature(this))
                && VipInfo.hasSameAccount(memberType, userId,
                UserInfo.MEMBER_TYPE, UserInfo.getInstance().userId);
    }

    /**
     * With a null listener the status text is made non-clickable, as for the loading message.
     */
    private void showStatus(int text, View.OnClickListener listener) {
        statusView.setText(text);
        statusView.setOnClickListener(listener);
        statusView.setClickable(listener != null);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * The request id, member type and user id of the load that produced this row are captured into
     * the cancel action, so a cancel started after the account changed is refused.
     */
    private void addSubscriptionView(JsonObject data, int currentRequestId, String memberType, String userId) {
        View item = getLayoutInflater().inflate(R.layout.item_member_subscription, itemsLayout, false);
        String title = CouponUtils.optString(data, "title");
        ((TextView) item.findViewById(R.id.subscription_name))
                .setText(title.isEmpty() ? getString(R.string.subscription_default_name) : title);
        String fee = CouponUtils.optString(data, "fee");
        TextView feeView = item.findViewById(R.id.subscription_fee);
        feeView.setVisibility(fee.isEmpty() ? View.GONE : View.VISIBLE);
        // The formatted text is set even when the fee is empty, but the view is then hidden.
        feeView.setText(getString(R.string.subscription_fee_format, fee));
        // Only a status of exactly "1" counts as active; any other value, or a missing one, gives
        // the inactive label.
        boolean active = "1".equals(CouponUtils.optString(data, "status"));
        String time = CouponUtils.optString(data, "time");
        // "deducttime" is a fallback only for active rows with no "time"; an inactive row without
        // "time" hides the date.
        if (time.isEmpty() && active) {
            time = CouponUtils.optString(data, "deducttime");
        }
        TextView dateView = item.findViewById(R.id.subscription_date);
        dateView.setText(time);
        dateView.setVisibility(time.isEmpty() ? View.GONE : View.VISIBLE);
        item.findViewById(R.id.subscription_help).setOnClickListener(this::openFeedback);
        String id = CouponUtils.optString(data, "id");
        TextView actionView = item.findViewById(R.id.subscription_action);
        // An active row with an empty id still reads as the cancel action but is disabled and
        // grey, with no listener.
        boolean canCancel = active && !id.isEmpty();
        actionView.setText(active ? R.string.subscription_cancel_action : R.string.subscription_inactive);
        actionView.setTextColor(getResources().getColor(canCancel ? R.color.white : R.color.third_txt));
        actionView.setEnabled(canCancel);
        if (canCancel) {
            actionView.setBackgroundResource(R.drawable.rect_theme_7);
            actionView.setOnClickListener(v -> showCancelDialog(id, currentRequestId, memberType, userId, actionView, v));
        }
        itemsLayout.addView(item);
    }

    private void showCancelDialog(String id, int currentRequestId, String memberType, String userId, TextView actionView, View v) {
        new AlertDialog.Builder(this)
                .setTitle("取消自动续费")
                .setMessage("取消后不再自动扣费，当前会员权益可使用至到期。是否确认取消？")
                .setNegativeButton("暂不取消", null)
                .setPositiveButton("确认取消", (dialog, which) -> cancelSubscription(id, currentRequestId, memberType, userId, actionView))
                .show();
    }

    /**
     * When the request is stale, nothing is sent; the user is told the account changed and the
     * list is rebuilt.
     */
    private void cancelSubscription(String id, int currentRequestId, String memberType, String userId, View actionView) {
        if (!isRequestValid(currentRequestId, memberType, userId)) {
            toast("账号已变化，请刷新后重试");
            loadSubscriptions();
            return;
        }
        // Disabled while the request runs so repeated taps cannot send duplicate cancels; only the
        // failure path turns it back on.
        actionView.setEnabled(false);
        JsonObject params = new JsonObject();
        params.addProperty("platformcode", "ALI");
        // The ids array always holds just this row's id.
        JsonArray ids = new JsonArray();
        ids.add(id);
        params.add("ids", ids);
        ApiClient.sendAppRequest(this, ApiPath.BASE.getPath(), "10408", params.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                if (!isRequestValid(currentRequestId, memberType, userId)) {
                    return;
                }
                toast("自动续费已取消");
                // No re-enable is needed on success because the reload removes this row and builds
                // it again from fresh data.
                loadSubscriptions();
            }

            @Override
            public void onFailed(String code, String msg) {
                onFailed(msg);
            }

            @Override
            public void onFailed(String message) {
                if (!isRequestValid(currentRequestId, memberType, userId)) {
                    return;
                }
                actionView.setEnabled(true);
                // The button is re-enabled so the user can retry, and the server message is shown
                // as is.
                toast(message);
            }
        });
    }

    private void onLoginClicked(View v) {
        CommonUtils.startLogin(this);
    }

    private void openFeedback(View v) {
        startActivity(new Intent(this, FeedBackTypeActivity.class));
    }

    private void onBackClicked(View v) {
        finish();
    }
}
