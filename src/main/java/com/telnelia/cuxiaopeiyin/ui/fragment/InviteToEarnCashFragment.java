/*
 * Shows one of two views on one page, chosen by an integer argument. newInstance stores the value
 * under "type" in the arguments bundle. onCreateView inflates the layout and then calls initViews,
 * which reads the value back. A type of 0 shows the tutorial image and hides the list; any other
 * value hides the image and attaches a new PayBillsAdapter to the list. initViews reads rootView,
 * so it has to run after the inflate call.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.ui.adapter.PayBillsAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseImmersionFragment;

public class InviteToEarnCashFragment extends BaseImmersionFragment {

    private View rootView;
    private int type;
    private ImageView howToMakeMoneyIv;
    private RecyclerView recyclerView;
    private PayBillsAdapter adapter;

    public static InviteToEarnCashFragment newInstance(int type) {
        InviteToEarnCashFragment fragment = new InviteToEarnCashFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initViews() {
        howToMakeMoneyIv = rootView.findViewById(R.id.how_to_make_money_iv);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // 获取传递过来的参数
        type = requireArguments().getInt("type", 0);
        if (type == 0) {
            // 显示赚钱教程
            howToMakeMoneyIv.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            howToMakeMoneyIv.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter is built only on the list branch, so for type 0 the adapter field stays
            // null.
            adapter = new PayBillsAdapter(requireContext());
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the layout's root element are not applied,
        // and the view is not attached here.
        rootView = inflater.inflate(R.layout.fragment_invite_to_earn_cash, null);
        initViews();
        return rootView;
    }
}
