/*
 * Stand-in for XXPermissions' com.hjq.permissions.PermissionFragment: a view-less fragment added to
 * the activity that asks for the permissions (all-files access through its settings screen, the
 * others through requestPermissions) and hands the outcome to the interceptor.
 */
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class PermissionFragment extends Fragment {

    private static int sRequestCode = 1;

    private List<String> allPermissions;

    private IPermissionInterceptor interceptor;

    private OnPermissionCallback callback;

    private int requestCode;

    private boolean requested;

    public static void launch(Activity activity, List<String> allPermissions, IPermissionInterceptor interceptor, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.allPermissions = new ArrayList<>(allPermissions);
        fragment.interceptor = interceptor;
        fragment.callback = callback;
        fragment.requestCode = sRequestCode++ & 0xff;
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requested || allPermissions == null) {
            return;
        }
        requested = true;
        // Only all-files access goes to a settings screen here; the library also sends its other
        // special permissions, such as overlay and package-install access, to their own settings
        // pages, while this stub passes them to requestPermissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && allPermissions.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                && !XXPermissions.isPermissionGranted(getActivity(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getActivity().getPackageName()));
            startActivityForResult(intent, requestCode);
        } else {
            requestRuntimePermissions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            requestRuntimePermissions();
        }
    }

    private void requestRuntimePermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : allPermissions) {
            if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else if (!XXPermissions.isPermissionGranted(getActivity(), permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            dispatchResult();
        } else {
            requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            dispatchResult();
        }
    }

    private void dispatchResult() {
        Activity activity = getActivity();
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean doNotAskAgain = false;
        for (String permission : allPermissions) {
            if (XXPermissions.isPermissionGranted(activity, permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
                // All-files access is only ever granted on its settings screen, so it is never
                // counted as "don't ask again".
                if (!Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                        && !activity.shouldShowRequestPermissionRationale(permission)) {
                    doNotAskAgain = true;
                }
            }
        }
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (denied.isEmpty()) {
            interceptor.grantedPermissionRequest(activity, allPermissions, granted, true, callback);
        } else {
            interceptor.deniedPermissionRequest(activity, allPermissions, denied, doNotAskAgain, callback);
            if (!granted.isEmpty()) {
                interceptor.grantedPermissionRequest(activity, allPermissions, granted, false, callback);
            }
        }
        interceptor.finishPermissionRequest(activity, allPermissions, false, callback);
    }
}
