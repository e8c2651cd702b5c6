/*
 * Binds TTSFragment2's fields to the views of the layout passed in and routes their events. The
 * constructor assigns thirteen plain view fields and the anchor grid, sets the grid's item
 * listener, and sets click listeners on ten more views; each view that gets a listener is also
 * kept in a field here. unbind reverses all of it: it nulls the fragment's fields and detaches
 * every listener. The constructor needs a source view that contains every id used, because
 * ButterKnife's findRequiredView throws when one is missing, and unbind follows once the
 * fragment's view is done.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.DelayTimeView;

/**
 * Written by hand in the form of the other bindings, since TTSFragment2 has no generated one:
 * wires the fragment's views, sends item clicks on the anchor grid to OnItemClick and clicks on
 * ten views to onViewClicked. unbind() may run only once.
 */
public class TTSFragment2_ViewBinding implements Unbinder {
    /**
     * Null only after unbind; unbind checks this field to refuse a second run.
     */
    private TTSFragment2 target;
    /**
     * These views are kept only so unbind can reach them again and clear their listeners; only the
     * grid also has a field in the fragment.
     */
    private View viewAnchorGv;
    private View viewMSpeedLl;
    private View viewMMusicLl;
    private View viewMTxtLl;
    private View viewSingleTv;
    private View viewPolyphonicTv;
    private View viewMComposeTv;
    private View viewMPlayTv;
    private View viewMTryTv;
    private View viewMInsertTv;
    private View viewMDeleteTv;

    public TTSFragment2_ViewBinding(final TTSFragment2 target, View source) {
        this.target = target;
        // The quoted descriptions are used only in the exception text ButterKnife raises when an
        // id is missing or has the wrong type.
        target.mRoot = Utils.findRequiredViewAsType(source, R.id.layout_root, "field 'mRoot'", LinearLayout.class);
        target.mTTSPanel = Utils.findRequiredViewAsType(source, R.id.layout_tts_panel, "field 'mTTSPanel'", LinearLayout.class);
        target.mEditText = Utils.findRequiredViewAsType(source, R.id.et_text, "field 'mEditText'", EditText.class);
        target.mSizeTv = Utils.findRequiredViewAsType(source, R.id.layout_size, "field 'mSizeTv'", TextView.class);
        target.mSpeedLl = Utils.findRequiredViewAsType(source, R.id.layout_speed, "field 'mSpeedLl'", LinearLayout.class);
        target.mSpeedTv = Utils.findRequiredViewAsType(source, R.id.tv_tts_speed, "field 'mSpeedTv'", TextView.class);
        target.mTxtTv = Utils.findRequiredViewAsType(source, R.id.tv_txt, "field 'mTxtTv'", TextView.class);
        target.mMusicNameTv = Utils.findRequiredViewAsType(source, R.id.tv_music_name, "field 'mMusicNameTv'", TextView.class);
        target.mProgressTv = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'mProgressTv'", TextView.class);
        target.mPlayTv = Utils.findRequiredViewAsType(source, R.id.tv_play, "field 'mPlayTv'", TextView.class);
        target.delayLayout = Utils.findRequiredViewAsType(source, R.id.layout_delay, "field 'delayLayout'", RelativeLayout.class);
        target.delayView = Utils.findRequiredViewAsType(source, R.id.delay_view, "field 'delayView'", DelayTimeView.class);
        target.mDelayPanel = Utils.findRequiredViewAsType(source, R.id.delayPanel, "field 'mDelayPanel'", LinearLayout.class);
        // The grid is found once as a plain View, so the same reference can be cast for mAnchorGv
        // and also kept in viewAnchorGv for unbind.
        View view = Utils.findRequiredView(source, R.id.id_anchor_gv, "field 'mAnchorGv' and method 'OnItemClick'");
        target.mAnchorGv = Utils.castView(view, R.id.id_anchor_gv, "field 'mAnchorGv'", GridView.class);
        this.viewAnchorGv = view;
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
                // Only the position is passed on, so a tap on the third anchor calls
                // OnItemClick(2); the row view and row id are dropped.
                target.OnItemClick(p2);
            }
        });
        // m_speed_ll is a different id from layout_speed, which fills mSpeedLl above, so this
        // click target and that field are separate views.
        view = Utils.findRequiredView(source, R.id.m_speed_ll, "method 'onViewClicked'");
        this.viewMSpeedLl = view;
        // ButterKnife's DebouncingOnClickListener shares one enabled flag across all its instances
        // and sets it again on a later main-thread post, so a quick double tap, or taps on two of
        // these views at once, reach onViewClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // All ten listeners call the same method and pass the clicked view, so
                // onViewClicked has to branch on its id.
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.m_music_ll, "method 'onViewClicked'");
        this.viewMMusicLl = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.m_txt_ll, "method 'onViewClicked'");
        this.viewMTxtLl = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.single_tv, "method 'onViewClicked'");
        this.viewSingleTv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.polyphonic_tv, "method 'onViewClicked'");
        this.viewPolyphonicTv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.m_compose_tv, "method 'onViewClicked'");
        this.viewMComposeTv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.m_play_tv, "method 'onViewClicked'");
        this.viewMPlayTv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.m_try_tv, "method 'onViewClicked'");
        this.viewMTryTv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.m_insert_tv, "method 'onViewClicked'");
        this.viewMInsertTv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.m_delete_tv, "method 'onViewClicked'");
        this.viewMDeleteTv = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // A local copy lets this.target be cleared before the fragment's fields are nulled through
        // it.
        TTSFragment2 target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // A fragment can outlive its view; nulling these fields lets the old views be freed while
        // the fragment instance stays alive.
        target.mRoot = null;
        target.mTTSPanel = null;
        target.mEditText = null;
        target.mSizeTv = null;
        target.mSpeedLl = null;
        target.mSpeedTv = null;
        target.mTxtTv = null;
        target.mMusicNameTv = null;
        target.mProgressTv = null;
        target.mPlayTv = null;
        target.delayLayout = null;
        target.delayView = null;
        target.mDelayPanel = null;
        // Once mAnchorGv is null, the grid can still be reached through viewAnchorGv, which is why
        // its item listener can still be cleared.
        target.mAnchorGv = null;
        ((AdapterView<?>) this.viewAnchorGv).setOnItemClickListener(null);
        this.viewAnchorGv = null;
        // Each listener holds the fragment. Removing it means a late click can no longer call a
        // fragment whose view fields are already null.
        this.viewMSpeedLl.setOnClickListener(null);
        this.viewMSpeedLl = null;
        this.viewMMusicLl.setOnClickListener(null);
        this.viewMMusicLl = null;
        this.viewMTxtLl.setOnClickListener(null);
        this.viewMTxtLl = null;
        this.viewSingleTv.setOnClickListener(null);
        this.viewSingleTv = null;
        this.viewPolyphonicTv.setOnClickListener(null);
        this.viewPolyphonicTv = null;
        this.viewMComposeTv.setOnClickListener(null);
        this.viewMComposeTv = null;
        this.viewMPlayTv.setOnClickListener(null);
        this.viewMPlayTv = null;
        this.viewMTryTv.setOnClickListener(null);
        this.viewMTryTv = null;
        this.viewMInsertTv.setOnClickListener(null);
        this.viewMInsertTv = null;
        this.viewMDeleteTv.setOnClickListener(null);
        this.viewMDeleteTv = null;
    }
}
