/*
 * Asks for the storage-management permission and keeps the user's answer in a shared-preferences
 * flag, refuse_sdcard. checkStorageAccess is the entry point. While the permission is missing and
 * the flag is false, it shows a consent dialog, then requests the permission through
 * XXPermissions. While the flag is true, it shows a rationale dialog whose button leads to
 * handlePermissionDenied, which asks again or opens the app's system settings page. A grant clears
 * the flag and triggers the application's post-permission setup.
 */
package com.telnelia.cuxiaopeiyin.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.base.listener.AgreementListener;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

public class StoragePermissionHelper {

    // 显示读写权限说明
    public static void showReadWriteNotice(Context context, AgreementListener agreementListener) {
        // The message in this dialog explains why read and write access is needed; agreeing runs
        // the listener.
        showAgreementDialog(
                context,
                "读写权限用于读取、保存用户信息等数据，请同意授予权限!",
                agreementListener);
    }

    // 检查权限是否已授予
    public static boolean isPermissionGranted(String permission) {
        // Checks against the application context, so it works without an Activity.
        return XXPermissions.isGranted(MyApplication.getInstance(), permission);
    }

    // 显示需要权限的提示
    public static void showPermissionRationale(Context context, String permissionName) {
        // The positive button leads to handlePermissionDenied and the negative one just closes the
        // dialog.
        new AlertDialog.Builder(context)
                .setTitle("需要权限")
                .setMessage("我们需要相关权限，才能实现功能，点击前往，将转到应用的设置界面，请开启应用的" + permissionName + "。")
                .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handlePermissionDenied(context, permissionName);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 检查存储权限访问
    public static boolean checkStorageAccess(Context context) {
        // Returns true when the permission is still missing, which tells the caller to stop; false
        // means access is already granted.
        if (!hasPermission(MyApplication.getInstance(), "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            // The flag is false on first use, so the consent dialog appears. showAgreementDialog
            // sets it to true at once, so a later call with the permission still missing takes the
            // rationale branch instead.
            if (!(boolean) SharedPrefs.get(MyApplication.getInstance(), "refuse_sdcard", false)) {
                showReadWriteNotice(context, new AgreementListener() {
                    @Override
                    public void onAgree() {
                        // 处理同意授予权限的逻辑
                        requestPermission(context, "android.permission.MANAGE_EXTERNAL_STORAGE", "refuse_sdcard", new AgreementListener() {
                            @Override
                            public void onAgree() {
                                MyApplication.getInstance().initAfterPermissionGranted();
                            }
                        });
                    }
                });
            } else {
                // The name passed here contains the text that handlePermissionDenied checks, so
                // that method requests the storage permission again instead of going straight to
                // settings.
                showPermissionRationale(context, "读取手机存储权限");
            }
            return true;
        }
        // Once access is granted, clearing the flag means a later loss of the permission starts
        // again from the consent dialog.
        SharedPrefs.put(MyApplication.getInstance(), "refuse_sdcard", false);
        return false;
    }

    // 显示权限说明以及用户须知
    public static void showAgreementDialog(Context context, String s, AgreementListener agreementListener) {
        // The flag is set before the user answers, so closing the dialog without choosing also
        // counts as a refusal.
        SharedPrefs.put(MyApplication.getInstance(), "refuse_sdcard", true);
        ConfirmDialog confirmDialog2 = new ConfirmDialog(context);
        confirmDialog2.setTitle("使用提示");
        confirmDialog2.setMessage(s);
        confirmDialog2.setNegativeButton("不同意", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefs.put(MyApplication.getInstance(), "refuse_sdcard", true);
            }
        });
        // Only the agree button continues the flow; the flag stays true until a grant clears it.
        confirmDialog2.setPositiveButton("同意", 0, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementListener.onAgree();
            }
        });
        confirmDialog2.show();
    }

    // 请求权限
    public static void requestPermission(Context context, String permission, String refuseKey, AgreementListener agreementListener) {
        // The result comes back through the callback, so the caller's listener runs later and only
        // on a grant.
        XXPermissions.with(context)
                .permission(permission)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Runs the listener even when all is false, so a partial grant also counts
                        // as success.
                        agreementListener.onAgree();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // Any denial records refuseKey, which sends the next checkStorageAccess
                        // call to the rationale dialog.
                        SharedPrefs.put(MyApplication.getInstance(), refuseKey, true);
                    }
                });
    }

    // 处理拒绝权限的情况
    public static void handlePermissionDenied(Context context, String permissionName) {
        // Storage names get a fresh runtime request first; any other permission goes straight to
        // the app's settings page.
        if (permissionName.contains("存储")) {
            XXPermissions.with(context)
                    .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            SharedPrefs.put(MyApplication.getInstance(), "refuse_sdcard", false);
                            MyApplication.getInstance().initAfterPermissionGranted();
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            SharedPrefs.put(MyApplication.getInstance(), "refuse_sdcard", true);
                            // When never is true, the system will not prompt again, so the only
                            // way forward is the app details settings screen.
                            if (never) {
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // On API 9 and above the standard app-details action is used with
                                // a package URI. Older releases fall through to the legacy
                                // Settings activity, which is addressed by class name.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                    intent.setData(uri);
                                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                    intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
                                }
                                // NEW_TASK is added so that the settings screen can also be
                                // started from a non-Activity context.
                                context.startActivity(intent);
                            }
                        }
                    });
        } else {
            // Builds the same settings intent as the never-ask-again case above.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
            }
            context.startActivity(intent);
        }
    }

    // 检查权限是否已授予
    public static boolean hasPermission(Context context, String permission) {
        // Unlike isPermissionGranted, this takes the caller's context.
        return XXPermissions.isGranted(context, permission);
    }
}
