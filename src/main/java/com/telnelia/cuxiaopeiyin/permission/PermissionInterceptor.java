package com.telnelia.cuxiaopeiyin.permission;

import android.app.Activity;

import com.hjq.permissions.IPermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;

import java.util.List;

/**
 * The app's permission request hooks: a refusal for good points the user to the app's settings
 * page with an explanation of what the permission is for.
 */
public class PermissionInterceptor implements IPermissionInterceptor {

    @Override
    public void deniedPermissionRequest(Activity activity, List<String> allPermissions, List<String> deniedPermissions,
                                        boolean doNotAskAgain, OnPermissionCallback callback) {
        if (callback != null) {
            callback.onDenied(deniedPermissions, doNotAskAgain);
        }
        if (doNotAskAgain && activity != null && !activity.isFinishing()) {
            StoragePermissionHelper.showPermissionRationale(activity, permissionName(deniedPermissions));
        }
    }

    private static String permissionName(List<String> permissions) {
        String permission = permissions == null || permissions.isEmpty() ? "" : permissions.get(0);
        if (permission.contains("RECORD_AUDIO")) {
            return "录音权限";
        } else if (permission.contains("PHONE_STATE")) {
            return "手机状态权限";
        }
        return "存储权限";
    }
}
