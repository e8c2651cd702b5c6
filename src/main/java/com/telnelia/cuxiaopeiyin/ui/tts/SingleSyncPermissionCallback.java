/*
 * Adapts a permission-request callback from com.hjq.permissions to SingleSyncActivity. One
 * interface method forwards the permission list and flag to the activity's onPermissionsGranted.
 * The other passes them, together with this callback, to a static method of another class in that
 * package.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import com.hjq.permissions.u5871u6080u90e9u52f5u58c8u66a0u6855u5234u6cb5u4e1e;
import com.hjq.permissions.u7105u8a16u9185u5d7fu7be7u501cu79ae;

import java.util.List;

public final class SingleSyncPermissionCallback implements u7105u8a16u9185u5d7fu7be7u501cu79ae {
    public final SingleSyncActivity activity;

    public SingleSyncPermissionCallback(SingleSyncActivity singleSyncActivity) {
        this.activity = singleSyncActivity;
    }

    @Override // com.hjq.permissions.u7105u8a16u9185u5d7fu7be7u501cu79ae
    public final void 鼾觛项塘灅荩钭蘸烞愯堣(List list, boolean z) {
        this.activity.onPermissionsGranted(list, z);
    }

    @Override // com.hjq.permissions.u7105u8a16u9185u5d7fu7be7u501cu79ae
    public void 婡锉窦(List list, boolean z) {
        u5871u6080u90e9u52f5u58c8u66a0u6855u5234u6cb5u4e1e.鼾觛项塘灅荩钭蘸烞愯堣(this, list, z);
    }
}
