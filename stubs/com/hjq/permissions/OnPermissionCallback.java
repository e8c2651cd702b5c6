/*
 * Stand-in for XXPermissions' com.hjq.permissions.OnPermissionCallback
 * (com.github.getActivity:XXPermissions): the result of a permission request.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * Called with the permissions that were granted; allGranted is true when that is all of them.
     */
    void onGranted(List<String> permissions, boolean allGranted);

    /**
     * Called with the permissions that were refused; doNotAskAgain is true when the system will
     * not ask again, so only the app's settings page can grant them.
     */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
