/*
 * Prepares bill history rows from a server reply for BillsAdapter: a missing list becomes empty and
 * null entries are dropped, so the adapter never binds a null row.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills;

import java.util.ArrayList;
import java.util.List;

public final class HistoryUtils {

    public static List<Bills.HistoryBean> convert(List<Bills.HistoryBean> history) {
        List<Bills.HistoryBean> rows = new ArrayList<>();
        if (history != null) {
            for (Bills.HistoryBean bean : history) {
                if (bean != null) rows.add(bean);
            }
        }
        return rows;
    }
}
