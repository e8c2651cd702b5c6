/*
 * Shows a list of invitation records, or an empty-state hint, and accepts the records through
 * setHistory whether or not the view exists yet. A setHistory call that comes before onCreateView
 * only copies the records into historyList. onCreateView then finds the views, runs
 * checkEmptyState, and replays any buffered records through setHistory. Once the view exists,
 * setHistory either shows the hint for null or empty input, or refills historyList and reuses one
 * InvitedAdapter.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.Bills;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.ui.adapter.InvitedAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseImmersionFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 已邀请列表Fragment
 */
public class InvitedListFragment extends BaseImmersionFragment {

    View rootView;
    ConstraintLayout emptyLayout;
    RecyclerView recyclerView;
    InvitedAdapter adapter;

    /**
     * Serves as the buffer before the view exists and as the list the adapter is given, so it is
     * cleared and refilled in place rather than replaced.
     */
    private List<Bills.HistoryBean> historyList = new ArrayList<>();

    public InvitedListFragment() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        Bills bills = (Bills) msg.obj;
                        List<Bills.HistoryBean> historyList = bills.getHistory();
                        if (historyList == null || historyList.isEmpty()) {
                            showEmptyHint();
                            return;
                        }
                        adapter = new InvitedAdapter(requireActivity());
                        adapter.setData(historyList);
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        showEmptyHint();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void showEmptyHint() {
        emptyLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        TextView hint = rootView.findViewById(R.id.hint);
        hint.setText("您还没有邀请~");
    }

    /**
     * The hint is shown only for a signed-out user; for a signed-in user, visibility stays as the
     * layout declares it until setHistory runs.
     */
    private void checkEmptyState() {
        // 检查空状态
        if (!UserInfo.getInstance().isLoggedIn()) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            TextView hint = rootView.findViewById(R.id.hint);
            hint.setText("您还没有邀请~");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invited, null);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        emptyLayout = rootView.findViewById(R.id.empty_layout);
        checkEmptyState();
        // The copy is needed because setHistory clears historyList before adding. Passing
        // historyList itself would empty it first: for example, 3 buffered records would become 0.
        if (!historyList.isEmpty()) {
            setHistory(new ArrayList<>(historyList));
        }
        return rootView;
    }

    /**
     * 设置邀请历史
     *
     * @param history 邀请历史记录
     */
    public void setHistory(List<Bills.HistoryBean> history) {
        // A reply that arrives before the pager built this page is kept for onCreateView.
        if (rootView == null) {
            // Clearing first makes a second early call replace the buffer rather than append to
            // it. A null history leaves the buffer empty, so onCreateView then skips the replay.
            historyList.clear();
            if (history != null) historyList.addAll(history);
            return;
        }
        // Null or empty input shows the hint but leaves historyList and any adapter as they were,
        // so an earlier list stays in memory while hidden.
        if (history == null || history.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            TextView hint = rootView.findViewById(R.id.hint);
            hint.setText("您还没有邀请~");
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            historyList.clear();
            historyList.addAll(history);
            // The adapter is created and given historyList only on the first non-empty call. Later
            // calls do not call setData again; they refill historyList and notify. requireActivity
            // throws if the fragment is not attached.
            if (adapter == null) {
                adapter = new InvitedAdapter(requireActivity());
                adapter.setData(historyList);
            }
            // The adapter is set only when the list does not already hold it, so repeat calls do
            // not reset the RecyclerView.
            if (recyclerView.getAdapter() != adapter) {
                recyclerView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
