package com.telnelia.cuxiaopeiyin.ui.main;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;

public class BaseImmersionFragment extends Fragment
{
    /**
     * blackStyle feeds two of the bar settings, and setupImmersionBarDefault passes false.
     */
    protected void setupImmersionBar(@NonNull View topView,boolean blackStyle)
    {
        ImmersionBar bar = ImmersionBar.with(this);
        bar.伶慨葒檥泑濛癿茱砞啥(topView);
        bar.柮輏鎐爄跥(blackStyle);
        bar.貋捪堖蚜鱏蒊(blackStyle);
        bar.岍裏貪曹敹琵晛棼欆镀镔旍(true);
        bar.炉誇悮犍鹔韸崲甈棑(16);
        bar.弼虗漷();
    }
    protected void setupImmersionBarDefault(@NonNull View topView)
    {
        setupImmersionBar(topView,false);
    }
}
