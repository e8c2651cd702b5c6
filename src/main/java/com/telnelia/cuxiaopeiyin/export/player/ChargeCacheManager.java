/*
 * Keeps the list of purchasable charge items in memory. The list comes from a network request, an
 * encrypted cache file, or an encrypted bundled asset, in that order of preference. reloadCharges,
 * also reached through onRefresh, is the entry point. It forces a fetch when the remote version is
 * newer or the last fetch is over two hours old, and otherwise loads lazily only when the list is
 * empty. Every source ends in splitByProductType. The status methods only read the VIP flags from
 * SettingsStore.
 */
package com.telnelia.cuxiaopeiyin.export.player;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ChargeInfo;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CipherUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.export.MusicApi.ChargeRequest;
import com.telnelia.cuxiaopeiyin.data.base.BaseManager;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 支付数据缓存管理
 */
public class ChargeCacheManager extends BaseManager {

    /**
     * Both are set in reloadCharges: latestVersion from RemoteConfig and localVersion from
     * SettingsStore. latestVersion is what gets saved as the local version after a fetch or a file
     * load.
     */
    private int latestVersion = 0;
    private int localVersion = 0;

    private List<ChargeInfo> charges = new ArrayList<>();

    /**
     * Built by splitByProductType: items with product type "1" go to specialCharges, and the rest
     * go to normalCharges, highest price first.
     */
    private List<ChargeInfo> normalCharges = new ArrayList<>();
    private List<ChargeInfo> specialCharges = new ArrayList<>();

    /**
     * Assigned only in reloadCharges, so requestChargeList and loadFromFile rely on reloadCharges
     * having run first.
     */
    private String cachePath;

    private Context context;
    private static ChargeCacheManager instance = null;

    public ChargeCacheManager(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept; later callers get the same instance whatever
     * context they pass.
     */
    public static ChargeCacheManager getInstance(Context context) {
        if (null == instance) {
            synchronized (ChargeCacheManager.class) {
                if (null == instance) {
                    instance = new ChargeCacheManager(context);
                }
            }
        }
        return instance;
    }

    private void splitByProductType() {
        normalCharges.clear();
        specialCharges.clear();
        for (int ii = 0; ii < charges.size(); ++ii) {
            if (charges.get(ii).getProductType().equals("1")) {
                specialCharges.add(charges.get(ii));
            } else {
                normalCharges.add(charges.get(ii));
            }
        }
        // sortByPriceDesc reorders the list in place and returns it, so normalCharges stays the
        // same object.
        normalCharges = sortByPriceDesc(normalCharges);
    }

    private void requestChargeList() {
        // Offline, no request is made and charge_time is left unchanged. The cache file is used if
        // present; otherwise the asset is decrypted with the same key as the cache.
        if (!CommonUtils.isNetworkAvailable(context)) {
            File fileCache = new File(cachePath);
            if (fileCache.exists()) {
                loadFromFile(fileCache);
            } else {
                String ret = CipherUtils.decrypt(
                        CommonUtils.readAssetFile(context, "charge.data"),
                        "charge_key^");

                charges = new Gson().fromJson(
                        ret,
                        new TypeToken<List<ChargeInfo>>() {

                        }.getType());
                // Split like every other source of the list.
                charges = charges == null ? new ArrayList<>() : charges;
                splitByProductType();
            }
            return;
        }
        // Saved in seconds before the request is sent, so the two-hour check in reloadCharges
        // counts from the attempt even if it then fails.
        SharedPrefs.put(context, "charge_time", System.currentTimeMillis() / 1000L);
        ChargeRequest request = new ChargeRequest(context);
        request.requestCharges(new ChargeRequest.ChargeListener() {
            @Override
            public void onSuccess(List<ChargeInfo> list) {
                charges = list;

                splitByProductType();
                // Saving the remote version stops reloadCharges from forcing another fetch until
                // RemoteConfig reports a higher one.
                SettingsStore.getInstance().setRechargeVersion(latestVersion);
                Gson gson = new Gson();
                // The whole list is written as one encrypted JSON string, replacing the old file
                // (append is false); loadFromFile reads it back line by line.
                FileUtils.writeFile(cachePath,
                        CipherUtils.encrypt(gson.toJson(charges)
                                , "charge_key^"),
                        false);
            }

            @Override
            public void onFailed(String msg) {
                File fileCache = new File(cachePath);
                if (fileCache.exists()) {
                    // 取缓存文件进行读取操作
                    loadFromFile(fileCache);
                } else {
                    String ret = CipherUtils.decrypt(
                            CommonUtils.readAssetFile(context, "charge.data"),
                            "charge_key^");

                    charges = new Gson().fromJson(
                            ret,
                            new TypeToken<List<ChargeInfo>>() {

                            }.getType());
                    charges = charges == null ? new ArrayList<>() : charges;
                    splitByProductType();

                }
            }
        });
    }

    private void loadFromFile(File cacheFile) {
        try {
            InputStream instream = new FileInputStream(cacheFile);
            InputStreamReader inputreader
                    = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;

            //分行读取
            while ((line = buffreader.readLine()) != null) {
                Gson gson = new Gson();
                charges = gson.fromJson(
                        CipherUtils.decrypt(line, "charge_key^"),
                        new TypeToken<List<ChargeInfo>>() {
                        }.getType());

                // A line that parses to null, or whose first item serializes to an empty object,
                // is treated as a bad cache. The file is removed and the list is fetched again,
                // which skips the version save and the split below.
                if (null == charges) {
                    cacheFile.delete();
                    requestChargeList();
                    return;
                } else {
                    String value = gson.toJson(charges.get(0));
                    if (value.equals("{}")) {
                        cacheFile.delete();
                        requestChargeList();
                        return;
                    }
                }
            }
            SettingsStore.getInstance().setRechargeVersion(latestVersion);

            splitByProductType();
            instream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Bubble sort that swaps neighbours when the earlier price is lower, leaving the highest
     * first; every price must parse as a double. For prices 6, 30, 12, the first pass gives 30, 6,
     * 12 and then 30, 12, 6, and the second pass changes nothing.
     */
    private static List<ChargeInfo> sortByPriceDesc(List<ChargeInfo> chargeInfos) {
        ChargeInfo tmp;
        double a, b;
        for (int i = 0; i < chargeInfos.size() - 1; i++) {
            for (int j = 1; j < chargeInfos.size() - i; j++) {
                a = Double.parseDouble(chargeInfos.get(j - 1).getPrice());
                b = Double.parseDouble(chargeInfos.get(j).getPrice());
                if (((Double) a).compareTo((Double) b) < 0) {
                    tmp = chargeInfos.get(j - 1);
                    chargeInfos.set(j - 1, chargeInfos.get(j));
                    chargeInfos.set(j, tmp);
                }
            }
        }
        return chargeInfos;
    }

    @Override
    public void onRefresh(String key) {
        reloadCharges();
    }

    public List<ChargeInfo> getCharges() {
        return charges;
    }

    /**
     * The special flag is checked first, so it wins when both flags are on: 1 for special, 0 for
     * normal only, -1 for neither.
     */
    public int getChargeStatus() {
        if (isSpecialEnabled()) {
            return 1;
        } else {
            if (isNormalEnabled()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Only the exact string "1" counts as on; an empty value or any other value is off, and
     * isNormalEnabled applies the same rule.
     */
    public boolean isSpecialEnabled() {
        String svip = SettingsStore.getInstance().getSVipStatus();
        if (StringUtils.isEmpty(svip)) {
            return false;
        }
        return "1".equals(svip);
    }

    /**
     * The record is enabled when either status is on.
     */
    public void applyChargeState(WorkRecord record) {
        if (isNormalEnabled()) {
            record.enabled = true;
        } else {
            if (isSpecialEnabled()) {
                record.enabled = true;
            } else {
                record.enabled = false;
            }
        }
    }

    public boolean isNormalEnabled() {
        String vip = SettingsStore.getInstance().getVipStatus();
        if (StringUtils.isEmpty(vip)) {
            return false;
        }
        return "1".equals(vip);
    }

    public void reloadCharges() {
        cachePath = AppPaths.getChargeCachePath();
        localVersion = SettingsStore.getInstance().getRechargeVersion();
        latestVersion = RemoteConfig.getInstance(context).getRechargeVersion();

        File fileCache = new File(cachePath);
        // A newer remote version always forces a fetch and drops the cache, even when a list is
        // already loaded.
        if (latestVersion > localVersion) {
            fileCache.delete();
            requestChargeList();
        } else {
            // charge_time defaults to 0 when it was never saved, so the first call always
            // refetches. For example, a time saved at 1000 s with now at 8300 s gives 7300 s,
            // which is above 7200 (two hours), so the cache is dropped.
            long indin = (long)(SharedPrefs.get(context, "charge_time", 0L)) ;
            // 超过两小时则重新更新数据
            if ( (System.currentTimeMillis() / 1000L - indin) > 120 * 60) {
                if (fileCache.exists()) {
                    fileCache.delete();
                }
                requestChargeList();
            } else {
                // Within two hours and with no version change, a loaded list is kept as is; an
                // empty list is filled from the file first, and from the network only if there is
                // no file.
                if (null == charges || charges.size() == 0) {
                    if (fileCache.exists()) {
                        loadFromFile(fileCache);
                    } else {
                        requestChargeList();
                    }
                }
            }
        }
    }
}
