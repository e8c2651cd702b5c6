/*
 * Shows a list of sample texts of one type, loaded through SamplesManager, and hands the chosen
 * sample back to the rest of the app. newInstance stores the type in the arguments, and
 * onCreateView binds the views and calls initView, which builds the adapter and starts the load. A
 * failed load is retried through SchedulerHelper a limited number of times, and after that an
 * error tip replaces the list. Picking an item saves its text, may set the background music, posts
 * a refresh event on RxBus and finishes the host activity.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamples;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.tts.SamplesManager;
import com.telnelia.cuxiaopeiyin.core.handler.Scheduler;
import com.telnelia.cuxiaopeiyin.core.handler.SchedulerHelper;
import com.telnelia.cuxiaopeiyin.core.presenter.Presenter;
import com.telnelia.cuxiaopeiyin.ui.adapter.ExampleAdapter;
import com.hwangjr.rxbus.RxBus;

import java.util.List;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class ExampleTxtFragment extends Fragment implements Presenter.Lifecycle, Scheduler {

    @BindView(R.id.checkProgressBar)
    ProgressBar checkProgressBar;
    @BindView(R.id.loading_layout)
    LinearLayout loadingLayout;
    @BindView(R.id.fail_tip)
    TextView failTip;
    @BindView(R.id.m_music_lv)
    ListView mMusicLv;
    /**
     * Because this field is static, every instance shares one Presenter; each initView replaces
     * it, and cancelRequest acts on whichever one was created last.
     */
    private static Presenter presenter;
    String type;
    /**
     * Counts failed loads across retries and is never reset in this class, so the retry limit
     * covers this instance's whole life.
     */
    private int failCount = 0;
    List<TextSamples.ItemsBean> items;
    ExampleAdapter adapter ;

    private void initPresenter() {
        presenter = new Presenter();
        presenter.attach(this);
    }

    /**
     * Clears the adapter selection and cancels the presenter request first. It saves the trimmed
     * text under the key "cache", posts a refresh event tagged txtInput and finishes the host
     * activity. The background music name changes only when the sample carries a non-empty one.
     */
    private void onSampleClick(TextSamples.ItemsBean item) {

        adapter.onItemSelected(-1);
        adapter.notifyDataSetChanged();
        cancelRequest();
        String text = item.getText().trim();
        SharedPrefs.put(getActivity(), "cache", text);

        if (!StringUtils.isEmpty(item.getBgname())) {
            SettingsStore.getInstance().setBackgroundMusicName(item.getBgname());
        }
        RxBus.get().post("refresh", new BusEvent("txtInput"));
        getActivity().finish();
    }

    private void initView() {
        // With no arguments, type stays null and is passed to SamplesManager unchanged.
        if (getArguments() != null) {
            type = getArguments().getString("type");
        }
        // The loading layout stays visible until a load succeeds or the retry limit is reached.
        loadingLayout.setVisibility(View.VISIBLE);
        adapter = new ExampleAdapter(getActivity());
        // Taps reach onSampleClick through two paths: this adapter listener and OnItemClick from
        // the ListView binding.
        adapter.setListener(new ExampleAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(TextSamples.ItemsBean item) {

                ExampleTxtFragment.this.onSampleClick(item);
            }
        });

        mMusicLv.setAdapter(adapter);

        initPresenter();
        loadSamples();
    }


    private void loadSamples() {
        SamplesManager.instance().getTextSamplesByType(new SamplesManager.TextSamplesListener() {
            @Override
            public void onSuccess(TextSamples samples) {

                loadingLayout.setVisibility(View.GONE);
                items = samples.getItems();
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail() {
                failCount++;
                // With a limit of 5, failures one to four each schedule a retry after 2500 ms. The
                // fifth failure hides the loading layout and the list and shows the fail tip. That
                // makes at most five requests, with about 10 seconds of waiting between them.
                if (failCount < 5) {
                    postDelayed(()->retry(), 2500);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    failTip.setVisibility(View.VISIBLE);
                    mMusicLv.setVisibility(View.GONE);
                }
            }

            private void retry() {
                loadSamples();
            }
        }, type);
    }

    public static ExampleTxtFragment newInstance(String type) {

        ExampleTxtFragment fg = new ExampleTxtFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fg.setArguments(bundle);
        return fg;
    }

    @OnItemClick(R.id.m_music_lv)
    public void OnItemClick(int position){
        // This check guards against a position past the end and against a click before any items
        // arrive; items stays null until the first successful load.
        if (items != null && items.size() > position) onSampleClick(items.get(position));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saveInstanceState) {
        // The view is inflated without a parent and bound before initView, because initView uses
        // the bound views.
        View v = inflater.inflate(R.layout.fragment_example_txt, null);
        ButterKnife.bind(this, v);
        initView();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels the presenter request when the view goes away, then calls onStarted, which
        // registers this fragment with SchedulerHelper again.
        cancelRequest();
        onStarted();
    }


    public void cancelRequest() {
        if (presenter != null) presenter.cancel();
    }
    @Override
    public void onCreate() {

    }

    @Override
    public void onStarted() {
        SchedulerHelper.register(this);
    }

    @Override
    public void onResumed() {

    }

    @Override
    public boolean postAtTime(Runnable r, long uptimeMillis) {
        return SchedulerHelper.postAtTime(this, r, uptimeMillis);
    }

    @Override
    public boolean postDelayed(Runnable r, long timeInMillis) {
        // Delayed work is posted through SchedulerHelper, keyed by this fragment; loadSamples
        // schedules its retries this way.
        return SchedulerHelper.postDelayed(this, r, timeInMillis);
    }

    @Override
    public void onViewDestroyed() {

    }

    @Override
    public void onDestroyed() {

    }
}
