/*
 * Singleton that runs the member rights flow and the coin balance refresh. pay and payInternal
 * check the login, take a snapshot of channel, user id and request signature, and pass it to
 * requestPay. requestPay sends the rights request through ApiClient and checks the snapshot again
 * when the answer arrives. It may retry on the main looper, then writes the parsed VipInfo into
 * AppConfig and posts RxBus refresh events. refreshCoinAccount either records spending in a local
 * cache file or asks the server for the new balance, falling back to the cache and a local
 * subtraction when that fails.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ConsumeCoinInfo;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CacheUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.points.ApiClient;
import com.telnelia.cuxiaopeiyin.api.points.ApiPath;
import com.telnelia.cuxiaopeiyin.member.auth.UserInfoRequest;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.hwangjr.rxbus.RxBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;

public class PayManager {
    /**
     * Created once by getInstance and reused for the life of the process.
     */
    private static PayManager instance;
    /**
     * Holds the application context, so the singleton keeps no reference to the Activity or
     * Service that first asked for it.
     */
    private Context context;
    /**
     * Only used by refreshCoinAccount to fetch the server balance.
     */
    private final UserInfoRequest callback;
    /**
     * Gives each requestPay call, retries included, a higher sequence number than any before it.
     */
    private final AtomicLong counter = new AtomicLong();
    /**
     * Sequence number of the last response whose payload was applied; older responses compare
     * against it to count as stale.
     */
    private long lastSeq;




    private PayManager(Context context) {
        this.context = context.getApplicationContext();
        callback = new UserInfoRequest(this.context);
    }

    /**
     * Only the first caller's context is used, because later calls return the instance already
     * built.
     */
    public static synchronized PayManager getInstance(Context context){
        if(instance == null){
            instance = new PayManager(context);
        }
        return instance;
    }
    /**
     * Returns null when no one is logged in, when the stored user id and token fail
     * VipInfo.isAllowed against the current channel and user id, or when the stored profile cannot
     * be parsed.
     */
    public VipInfo getCurrentUser() {
        //获取用户信息方法
        UserInfo account = UserInfo.getInstance();
        SettingsStore config = SettingsStore.getInstance();
        if (!account.isLoggedIn() || !VipInfo.hasSameAccount(config.getUserId(), config.getToken(), UserInfo.MEMBER_TYPE, account.userId)) {
            return null;
        }
        try {
            return VipInfo.parse(config.getProfile());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    public void pay(boolean isVIp, String custom, PayCallback callback) {
        //支付
        UserInfo account = UserInfo.getInstance();
        if (!account.isLoggedIn()) {
            callback.onFailed("账号已变化，请重新刷新");
            return;
        }
        // The section name selects the kind of rights the response is checked against in
        // requestPay.
        String section = isVIp ? "payVip" : "payOil";
        String location = UserInfo.MEMBER_TYPE;
        String reference = account.userId;
        String version = RequestSigner.buildSignature(context);
        // With no custom value, a VIP request sends an empty amount and any other request sends
        // "0".
        String amount = custom == null ? (isVIp ? "" : "0") : custom;
        requestPay(section, null, callback, location, reference, version, amount, 0);

    }

    /**
     * Blanks the stored account fields and sets the VIP status to "-1", then clears the pending
     * user id, token and level. Listeners are notified last, so they read the emptied values.
     */
    public void logout() {
        SettingsStore config = SettingsStore.getInstance();
        config.setAccountId("");
        config.setAccountName("");
        config.setSeq("");
        config.setVipStatus("-1");
        config.setVipEndTime("");
        clearPendingState();
        refreshUserInfo();
    }

    private void clearPendingState(){
        SettingsStore.getInstance().setUserId("-1");
        SettingsStore.getInstance().setToken("");
        SettingsStore.getInstance().setLevel("0");
    }

    /**
     * When the user is logged out, this also runs logout, so stale account data is wiped before
     * the failure is reported. The amount sent is the stored profile's expiry time, or empty when
     * there is no usable profile.
     */
    public void payInternal(String section, ResultReporter eventCallback, PayCallback payCallback) {
        UserInfo account = UserInfo.getInstance();
        if (!account.isLoggedIn()) {
            logout();
            if (payCallback != null) {
                payCallback.onFailed("用户未登录");
            }
            return;
        }
        VipInfo profile = getCurrentUser();
        String custom = profile == null ? "" : profile.vipEndTime;
        requestPay(section, eventCallback, payCallback, UserInfo.MEMBER_TYPE, account.userId, RequestSigner.buildSignature(context), custom, 0);
    }

    /**
     * The snapshot parameters (location, reference, version) are captured once by the caller and
     * passed unchanged to every retry. A login or signature change during the wait therefore
     * aborts the flow instead of writing one user's rights to another.
     */
    private void requestPay(final String section, final ResultReporter eventCallback, final PayCallback payCallback,
                                     final String location, final String reference, final String version, final String amount, final int attempt) {

        if (!isAccountMatched(location, reference, version)) {
            if (payCallback != null) {
                payCallback.onFailed("账号已变化，请重新刷新");
            }
            return;
        }
        // Each attempt gets its own number. For example, if requests 1 and 2 are in flight and 2
        // answers first, lastSeq becomes 2, and request 1 is then handled as stale.
        final long seq = counter.incrementAndGet();
        ApiClient.sendAppRequest(context, ApiPath.RIGHTS.getPath(), "10006", "", new ResultCallback() {
            @Override
            public void onSuccess(String payload) {
                // The account may have changed while the request was in flight, so the snapshot is
                // checked again before anything is written.
                if (!isAccountMatched(location, reference, version)) {
                    if (payCallback != null) {
                        payCallback.onFailed("账号已变化，请重新刷新");
                    }
                    return;
                }
                SettingsStore config = SettingsStore.getInstance();
                boolean staleResponse = seq < lastSeq;
                VipInfo profile;
                try {
                    // A stale response ignores its own payload and re-parses the profile already
                    // stored in AppConfig, so an older answer never overwrites a newer one.
                    profile = VipInfo.parse(staleResponse ? config.getProfile() : payload);
                } catch (Exception e) {
                    onFailed("权益信息异常，请稍后重试");
                    return;
                }
                boolean paymentConflict = profile.canUseAction(section, amount) || ("payOil".equals(section) && profile.isOilAtMost(amount));
                // Retries are posted one second apart. Attempts 0 through 19 each schedule
                // another, so up to 21 requests are sent before attempt 20 gives up with the
                // message below.
                if (paymentConflict && attempt < 20) {
                    // Each retry goes back through requestPay, which re-checks the account and
                    // takes a new sequence number.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> retry(section, eventCallback, payCallback, location, reference, version, amount, attempt), 1000L);
                    return;
                }
                if (paymentConflict) {
                    onFailed("会员权益暂未生效，请稍后刷新");
                    return;
                }
                // Only a fresh response is written back. The account id is blanked first and set
                // to the channel only after the other fields and the cleared pending state are in
                // place.
                if (!staleResponse) {
                    lastSeq = seq;
                    config.setAccountId("");
                    config.setSeq(profile.rawJson);
                    config.setVipStatus(profile.vipStatus);
                    config.setVipEndTime(profile.vipEndTime);
                    clearPendingState();
                    config.setAccountName(reference);
                    config.setAccountId(location);
                    if (profile.isVip()) {
                        // A VIP profile resets the counter that limits the expired-membership
                        // reminders in notifyVipReminder.
                        SharedPrefs.put(context, "charge_num", 0);
                    }
                    refreshUserInfo();
                }
                notifyVipReminder(eventCallback, profile);
                if (payCallback != null) {
                    payCallback.onSuccess();
                }
            }

            @Override
            public void onFailed(String message) {
                if (!isAccountMatched(location, reference, version)) {
                    if (payCallback != null) {
                        payCallback.onFailed("账号已变化，请重新刷新");
                    }
                    return;
                }
                // The reporter receives code 400 for every failure that reaches this point.
                if (eventCallback != null) {
                    eventCallback.onResult(400, message);
                }
                if (payCallback != null) {
                    payCallback.onFailed(message);
                }
            }

            @Override
            public void onFailed(String code, String message) {
                onFailed(message);
            }

            private void retry(String section, ResultReporter eventCallback,
                                final PayCallback payCallback, final String location, final String reference,
                                final String version, final String amount, final int attempt) {
                requestPay(section, eventCallback, payCallback, location, reference, version, amount, attempt + 1);
            }
        });
    }

    /**
     * Passes only when the signature taken at request time still equals the current one, and
     * VipInfo.isAllowed accepts the stored snapshot against the current channel and user id.
     */
    private boolean isAccountMatched(String location, String reference, String version) {

        return version.equals(RequestSigner.buildSignature(context)) && VipInfo.hasSameAccount(location, reference, UserInfo.MEMBER_TYPE, UserInfo.getInstance().userId);
    }

    /**
     * Does nothing without a reporter or an expiry time. Any parse or conversion failure is
     * swallowed, so no event is sent.
     */
    private void notifyVipReminder(ResultReporter eventCallback, VipInfo profile) {
        if (eventCallback == null || profile.vipEndTime.isEmpty()) {
            return;
        }
        try {
            long deadline = Long.parseLong(CommonUtils.toTimestamp(profile.vipEndTime, "yyyy-MM-dd HH:mm:ss"));
            long now = System.currentTimeMillis() / 1000;
            // 259200 seconds is three days. For example, a VIP expiring 86400 seconds from now
            // gives 86400 < 259200, so event 1 is sent with the expiry time.
            if (profile.isVip() && deadline > now && deadline - now < 259200L) {
                eventCallback.onResult(1,profile.vipEndTime);
            } else if ("0".equals(profile.vipStatus) && deadline - now < 0) {
                int count = (int) SharedPrefs.get(context, "charge_num", 0);
                if (count < 3) {
                    SharedPrefs.put(context, "charge_num", count + 1);
                    eventCallback.onResult(3,profile.vipEndTime);
                }

            }
        } catch (Exception ignored) {
        }

    }
    /**
     * Posts three refresh events on the same "refresh" tag, told apart by the BusEvent label.
     */
    private void refreshUserInfo() {
        //刷新信息
        RxBus.get().post("refresh",new BusEvent("userinfo"));
        RxBus.get().post("refresh",new BusEvent("vip"));
        RxBus.get().post("refresh", new BusEvent("export"));
    }

    /**
     * When the directory is missing, a new list holding only this record is built. Otherwise the
     * cached list is parsed and the record appended. The whole list is then written back,
     * replacing the file contents.
     */
    private void saveConsumeRecord(String consumecoins,String descinfo, String consumetype){
        String dir = AppPaths.getConsumeCachePath();
        File dirFile = new File(dir);
        Gson gson = new Gson();
        ConsumeCoinInfo info = new ConsumeCoinInfo();
        info.consumecoins = consumecoins;
        info.consumetype = consumetype;
        info.descinfo = descinfo;
        ConsumeCoinInfo list;
        if(!dirFile.exists()){
            list = new ConsumeCoinInfo();
            List<ConsumeCoinInfo> list1 = new ArrayList<>();
            list1.add(info);
            list.list = list1;
        }else {
            //解析
            list = gson.fromJson(CommonUtils.readCacheFile(dir, "consumeCache"), ConsumeCoinInfo.class);
            list.list.add(info);
        }
        FileUtils.writeFile(dir, CacheUtils.wrap(gson.toJson(list), "consumeCache"),false);
    }




    //刷新余额
    public void refreshCoinAccount(RefreshListener listener,String consumecoins,String descinfo, String consumetype) {
        refreshCoinAccount(listener, consumecoins, descinfo, consumetype, false);
    }

    /**
     * replay: the spend was read back from the consume cache by ConsumeQueueManager, where it was
     * already booked locally. It goes to the server once and is never cached or subtracted again,
     * so a replay can't re-cache its own entries.
     */
    public void refreshCoinAccount(RefreshListener listener,String consumecoins,String descinfo, String consumetype, boolean replay) {
        // A logged-out user gets no listener call at all.
        if (!UserInfo.getInstance(context).isLoggedIn()) {
            return;
        }
        File dirFile = new File(AppPaths.getConsumeCachePath());
        // When the local directory exists, spending is only recorded in the cache and the helper
        // cache cleared; the server is not asked, and the listener hears the booking succeed.
        if (dirFile.exists() && !replay) {
            saveConsumeRecord(consumecoins,descinfo,consumetype);
            CacheUtils.clear(context);
            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            callback.requestUserInfo(new UserInfoRequest.FetchCallback() {
                @Override
                public void onSuccess(String response) {
                    if(listener != null){
                        listener.onSuccess();
                    }
                    //更新为最新的余额
                    CoinAccount.getInstance(context).setCoinCount(Integer.parseInt(response));
                    RxBus.get().post("refresh",new BusEvent("coin"));
                    RxBus.get().post("refresh", new BusEvent("userinfo"));
                }
                @Override
                public void onFailed(String msg) {
                    //本地缓存
                    if (!replay) {
                    saveConsumeRecord(consumecoins,descinfo,consumetype);
                    int count = CoinAccount.getInstance(context).getCoinCount();
                    // Offline fallback: the spent amount is subtracted from the cached balance, so
                    // a balance of 100 with consumecoins "30" becomes 70.
                    CoinAccount.getInstance(context).setCoinCount(count - Integer.parseInt(consumecoins));
                    }
                    RxBus.get().post("refresh",new BusEvent("coin"));

                    RxBus.get().post("refresh", new BusEvent("userinfo"));
                    if(listener != null){
                        listener.onFailed();
                    }
                    Logger.e("PayInfoManage", "onFailed info==" + msg);
                }
            },consumecoins,descinfo,consumetype);
        }
    }

    public void payWithReporter(String section, ResultReporter eventCallback) {
        payInternal(section, eventCallback, null);
    }

    /**
     * Ends the session on the server (UserLogout); only then are both coin counters zeroed and the
     * refresh flag cleared. The callback must not be null, since it is always invoked.
     */
    public void logout(PayCallback callback) {
        ApiClient.sendAppRequest(context, ApiPath.BASE_API.getPath(), "10010", "", new ResultCallback() {
            @Override
            public void onSuccess(String payload) {
                CoinAccount.getInstance(context).setCoinCount(0);
                CoinAccount.getInstance(context).setPendingCount(0);
                SettingsStore.getInstance().setNeedRefresh(false);
                callback.onSuccess();
            }

            @Override
            public void onFailed(String message) {
                callback.onFailed(message);
            }
        });
    }

    public interface PayCallback {

        void onSuccess();

        void onFailed(String msg);
    }

//支付回调监听器
    public interface ResultReporter {
        /**
         * Event codes used here are 400 for failures, 1 for a VIP expiring within three days, and
         * 3 for an expired profile of type "0".
         */
        void onResult(int eventCode, String msg);
    }

    //刷新回调
    public interface RefreshListener{
        void onSuccess();
        void onFailed();
    }
}
