/*
 * Explains why storage access is needed before a work is played or exported; confirm hands over to
 * the caller's listener, which requests the permission or goes on.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.content.Context;

public class StoragePermissionDialog extends ConfirmDialog {

    public StoragePermissionDialog(Context context) {
        super(context, "使用提示", "存储权限用于将合成作品存储到存储卡,保存您的作品", "同意", "不同意");
    }
}
