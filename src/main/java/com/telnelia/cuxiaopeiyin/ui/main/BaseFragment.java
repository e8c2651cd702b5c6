package com.telnelia.cuxiaopeiyin.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;

/**
 * Base of the tab fragments that open other screens: the hosting activity, the application
 * context, the title bar under the status bar and the login gate before a screen opens.
 */
public class BaseFragment extends BaseImmersionFragment
{
    /**
     * Null while the fragment is not attached.
     */
    public Activity getHostActivity()
    {
        return getActivity();
    }

    /**
     * Still usable after the fragment is detached, for toasts and stores.
     */
    public Context getAppContext()
    {
        return MyApplication.getInstance();
    }

    /**
     * The given view is padded below the status bar with the default (light) icons.
     */
    protected void setHeadView(@NonNull View headView)
    {
        setupImmersionBarDefault(headView);
    }

    /**
     * Opens the screen unless LoginManager2 asks for a login first; then the login page shows and
     * nothing else opens.
     */
    protected void requireLoginRedirect(Intent intent)
    {
        Activity activity = getActivity();
        if (activity == null || LoginManager2.getInstance().requireLogin(activity)) {
            return;
        }
        startActivity(intent);
    }
}
