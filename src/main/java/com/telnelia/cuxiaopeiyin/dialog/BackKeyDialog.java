/*
 * Dialog with no title bar and a transparent window background, letting subclasses react to the
 * back key by overriding onBackKey.
 */
package com.telnelia.cuxiaopeiyin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.Window;

import com.telnelia.cuxiaopeiyin.R;

public class BackKeyDialog extends Dialog {

    public BackKeyDialog(Context context) {
        super(context, R.style.DialogStyle);
        // Requested in the constructor because window features must be set before any content view
        // is installed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
           onBackKey();
        }
        // Still delegates to the superclass, so the normal back handling runs after the hook
        // instead of being replaced by it.
        return super.onKeyDown(keyCode, event);
    }

    // Hook for subclasses; called when the back key is pressed.
    protected void onBackKey(){

    }
}
