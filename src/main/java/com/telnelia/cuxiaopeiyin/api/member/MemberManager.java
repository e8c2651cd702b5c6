package com.telnelia.cuxiaopeiyin.api.member;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;

/**
 * Holds the text being prepared for synthesis and tells whether a member may synthesize all of it.
 */
public class MemberManager {
    private static MemberManager instance;
    private final Context context;
    private WorkRecord record;

    private MemberManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized MemberManager getInstance(Context context) {
        if (instance == null) {
            instance = new MemberManager(context);
        }
        return instance;
    }

    public void setRecord(WorkRecord record) {
        this.record = record;
    }

    /**
     * The text is within the members' length limit.
     */
    public boolean isAvailable() {
        int length = record == null || record.text == null ? 0 : record.text.length();
        return length <= RemoteConfig.getInstance(context).getVipMaxTextSize();
    }
}
