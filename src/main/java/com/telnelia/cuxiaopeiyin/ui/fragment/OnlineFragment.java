/*
 * Shows background-music categories as tabs over a ViewPager, with one MusicFragment per category.
 * onCreateView binds the views and calls setupViews, which starts loadData. A background task asks
 * BgmMusicLoader for the category list and hands the result to handler as message 1, or posts a
 * network-error toast. The handler builds typeNames and fragments, installs the pager adapter and
 * tabs, then refreshes page 0 after 500 ms. That refresh is skipped if the user has already
 * changed pages. pageChanged is the state shared between the page listener and this delayed
 * refresh.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.auth.BgmMusicLoader;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.BgMusicItem;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.BgMusicItems;
import com.telnelia.cuxiaopeiyin.ui.adapter.FragmentTabAdapter;
import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

public class OnlineFragment extends Fragment implements OnTabSelectListener {

    @BindView(R.id.slidetab)
    SlidingTabLayout mTabLayout;
    @BindView(R.id.viewpager)
    ViewPager mViewPager;

    /**
     * Tab titles, index-aligned with fragments and the pager pages.
     */
    String[] typeNames;
    /**
     * Filled in category order by the handler, so position i here is page i and tab typeNames[i].
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Created lazily on the worker thread on the first load and reused afterwards.
     */
    BgmMusicLoader loader;

    /**
     * Set by onPageSelected and read by the delayed refresh, so a page the user already opened is
     * not followed by a refresh of page 0.
     */
    boolean pageChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online, null);
        ButterKnife.bind(this, view);

        setupViews();

        return view;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 carries the ArrayList<BgMusicItems> from onMusicLoaded; other message values
            // are ignored.
            if (msg.what == 1) {
                @SuppressWarnings("unchecked")
                ArrayList<BgMusicItems> list = (ArrayList<BgMusicItems>) msg.obj;
                if (getContext() == null) return;
                // An empty result leaves the pager without an adapter and typeNames unchanged.
                if (list.isEmpty()) return;
                fragments.clear();
                typeNames = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    BgMusicItems item = list.get(i);
                    // The category with type id "1" must start with the bundled free track
                    if ("1".equals(item.typeid)) {
                        // flag ends up true when the category is empty or its first entry has a
                        // different name. For example, a list starting with any other track gets
                        // the bundled item inserted at index 0, while a list already starting with
                        // it is left as is.
                        boolean flag = item.item.isEmpty();
                        if (!flag) {
                            BgMusicItem one = item.item.get(0);
                            if (!"免费音乐".equals(one.name))
                                flag = true;
                        }
                        if (flag) item.item.add(0, BgMusicItem.bundledFreeMusic());
                    }
                    fragments.add(MusicFragment.newInstance(item.item));
                    typeNames[i] = item.typename;
                }
                // Checked only after the fragments are built, so when it fails they remain in the
                // list but nothing is shown.
                if (!isAdded()) return;
                FragmentTabAdapter adapter = new FragmentTabAdapter(getChildFragmentManager());
                adapter.setFragments(fragments);
                mViewPager.setAdapter(adapter);
                mViewPager.setCurrentItem(0);
                // Gets the same pager and typeNames, so tab i is titled for page i.
                mTabLayout.setViewPager(mViewPager, typeNames);
                // Load the first page unless the user already switched pages
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!pageChanged) {
                            MusicFragment f0 = (MusicFragment) fragments.get(0);
                            f0.registerBus();
                        }
                    }
                }, 500);
            }
        }
    };

    private void loadData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Runs off the main thread; everything that touches views goes back through
                // handler.
                if (loader == null) loader = new BgmMusicLoader();
                loader.load(false, new BgmMusicLoader.Callback() {
                    @Override
                    public void onMusicLoaded(ArrayList<BgMusicItems> arrayList) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = arrayList;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onMusicFailed() {
                        handler.post(() -> showNetworkError());
                    }

                    private void showNetworkError() {
                        if (getContext() != null)
                            Toast.makeText(requireContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }

                }, getActivity());
                // The task's result is unused; all output reaches the UI through handler.
                return null;
            }
        }.execute();
    }

    private void setupViews() {
        loadData();
        mTabLayout.setOnTabSelectListener(this);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any page selection sets this, which cancels the pending refresh of page 0.
                pageChanged = true;
                // The position indexes fragments directly, which matches the pages because the
                // adapter was given this same list.
                MusicFragment f = (MusicFragment) fragments.get(position);
                f.registerBus();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onTabSelect(int position) {
    }

    @Override
    public void onTabReselect(int position) {
    }
}
