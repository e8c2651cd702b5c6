/*
 * Wires a MultiFragment's views and clicks to an inflated layout, and later undoes that wiring.
 * The constructor looks up each required view by id in the source tree and stores a typed
 * reference in the fragment's matching field. It also attaches debounced click listeners to seven
 * views, and all of them forward to the fragment's single onViewClicked, which gets the clicked
 * view so it can tell them apart. The clickable views are also kept in this object's own fields so
 * unbind can detach their listeners later. After unbind the fragment's bound fields are null, and
 * calling unbind again throws.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.widget.DelayTimeView;

public class MultiFragment_ViewBinding implements Unbinder {
    /**
     * Holds the fragment until unbind. Null afterwards, so it also serves as the "already unbound"
     * flag.
     */
    private MultiFragment target;
    /**
     * The view fields exist only so unbind can reach the clicked views again and remove their
     * listeners; they are not exposed to the fragment.
     */
    private View viewAddAnchor;
    private View viewInsert;
    private View viewCompose;
    private View viewMusic;
    private View viewSpeed;
    private View viewPlayBtn;
    private View viewPlay;

    public MultiFragment_ViewBinding(final MultiFragment target, View source) {
        this.target = target;
        // findRequiredViewAsType fails immediately if the id is absent or the view has another
        // type, and the quoted text names the field in that error.
        target.mMultiLv = Utils.findRequiredViewAsType(source, R.id.m_multi_lv, "field 'mMultiLv'", ListView.class);
        target.mMusicNameTv = Utils.findRequiredViewAsType(source, R.id.m_music_name_tv, "field 'mMusicNameTv'", TextView.class);
        target.mSpeedTv = Utils.findRequiredViewAsType(source, R.id.m_speed_tv, "field 'mSpeedTv'", TextView.class);
        // play_btn is both a bound field and a click target. It is looked up once, cast for the
        // field, and the same View is kept for unbinding.
        View view = Utils.findRequiredView(source, R.id.play_btn, "field 'mPlayBtn' and method 'onViewClicked'");
        target.mPlayBtn = Utils.castView(view, R.id.play_btn, "field 'mPlayBtn'", TextView.class);
        this.viewPlayBtn = view;
        // The debouncing listener filters rapid repeated clicks before forwarding to the fragment,
        // so a double tap does not run onViewClicked twice in a row.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.delayView = Utils.findRequiredViewAsType(source, R.id.delay, "field 'delayView'", DelayTimeView.class);
        target.mDelayPanel = Utils.findRequiredViewAsType(source, R.id.delay_panel, "field 'mDelayPanel'", LinearLayout.class);
        target.mTTSPanel = Utils.findRequiredViewAsType(source, R.id.tts_panel, "field 'mTTSPanel'", LinearLayout.class);
        target.mProgressTv = Utils.findRequiredViewAsType(source, R.id.m_progress_tv, "field 'mProgressTv'", TextView.class);
        target.mRootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'mRootView'", LinearLayout.class);
        // R.id.play and the views after it are click targets only, with no fragment field. Their
        // error text therefore names just the method.
        View view2 = Utils.findRequiredView(source, R.id.play, "method 'onViewClicked'");
        this.viewPlay = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        View view3 = Utils.findRequiredView(source, R.id.m_insert_tv, "method 'onViewClicked'");
        this.viewInsert = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        View view4 = Utils.findRequiredView(source, R.id.m_add_anchor_ll, "method 'onViewClicked'");
        this.viewAddAnchor = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        View view5 = Utils.findRequiredView(source, R.id.m_music_ll, "method 'onViewClicked'");
        this.viewMusic = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        View view6 = Utils.findRequiredView(source, R.id.m_speed_ll, "method 'onViewClicked'");
        this.viewSpeed = view6;
        view6.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        View view7 = Utils.findRequiredView(source, R.id.m_compose_tv, "method 'onViewClicked'");
        this.viewCompose = view7;
        view7.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied and this.target is cleared first, so a second unbind call throws
        // rather than touching the fragment again.
        MultiFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // Nulling the fragment's fields stops it from holding views of a layout that is being torn
        // down.
        target.mMultiLv = null;
        target.mMusicNameTv = null;
        target.mSpeedTv = null;
        target.mPlayBtn = null;
        target.delayView = null;
        target.mDelayPanel = null;
        target.mTTSPanel = null;
        target.mProgressTv = null;
        target.mRootView = null;
        // Each anonymous listener captures the fragment. Removing the listeners breaks that link
        // from the views back to the fragment.
        this.viewPlayBtn.setOnClickListener(null);
        this.viewPlayBtn = null;
        this.viewPlay.setOnClickListener(null);
        this.viewPlay = null;
        this.viewInsert.setOnClickListener(null);
        this.viewInsert = null;
        this.viewAddAnchor.setOnClickListener(null);
        this.viewAddAnchor = null;
        this.viewMusic.setOnClickListener(null);
        this.viewMusic = null;
        this.viewSpeed.setOnClickListener(null);
        this.viewSpeed = null;
        this.viewCompose.setOnClickListener(null);
        this.viewCompose = null;
    }
}
