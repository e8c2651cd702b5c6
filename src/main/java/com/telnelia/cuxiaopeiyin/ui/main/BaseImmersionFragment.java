/*
 * Sets up the ImmersionBar library for a fragment. The given view acts as the title bar, one flag
 * darkens both the status-bar font and the navigation icons, and keyboard handling is turned on.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;

public class BaseImmersionFragment extends Fragment
{
    protected void setupImmersionBar(@NonNull View topView,boolean blackStyle)
    {
        ImmersionBar bar = ImmersionBar.with(this);
        bar.titleBar(topView);
        bar.navigationBarDarkIcon(blackStyle);
        bar.statusBarDarkFont(blackStyle);
        bar.keyboardEnable(true);
        bar.keyboardMode(16);
        // init applies everything configured by the calls above, so it must stay last.
        bar.init();
    }
    protected void setupImmersionBarDefault(@NonNull View topView)
    {
        setupImmersionBar(topView,false);
    }
}
