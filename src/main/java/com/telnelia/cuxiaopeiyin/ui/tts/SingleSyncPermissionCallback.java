/*
 * Adapts a permission-request callback from com.hjq.permissions to SingleSyncActivity. One
 * interface method forwards the permission list and flag to the activity's onPermissionsGranted.
 * The other passes them, together with this callback, to a static method of another class in that
 * package.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import com.hjq.permissions.OnPermissionCallback;

import java.util.List;

public final class SingleSyncPermissionCallback implements OnPermissionCallback {
    public final SingleSyncActivity activity;

    public SingleSyncPermissionCallback(SingleSyncActivity singleSyncActivity) {
        this.activity = singleSyncActivity;
    }

    @Override // com.hjq.permissions.OnPermissionCallback
    public final void onGranted(List list, boolean z) {
        this.activity.onPermissionsGranted(list, z);
    }

    @Override // com.hjq.permissions.OnPermissionCallback
    public void onDenied(List list, boolean z) {
        OnPermissionCallback.super.onDenied(list, z);
    }
}
