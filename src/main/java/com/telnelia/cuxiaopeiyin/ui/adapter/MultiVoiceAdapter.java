/*
 * Shows a ListView row for each VoicePerson, with an editable text, an anchor button showing the
 * voice's name and icon, a play button and a delete button. Each position inflates its row once
 * and keeps it in viewCache, and the row's holder is stored as the view tag. Typing writes
 * straight back into the VoicePerson's input. Clicks and focus changes go to an
 * OnVoiceItemListener, which must be set before the user touches a row. focusPosition, set when a
 * row's text field is touched, tells insertAtCursor which row to edit.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.widget.GradientView;

import java.util.HashMap;
import java.util.List;

import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class MultiVoiceAdapter extends BaseAdapter {
    Context context;
    List<VoicePerson> voices;
    // One inflated row per position, reused instead of convertView
    private HashMap<Integer, View> viewCache = new HashMap<>();
    OnVoiceItemListener listener;
    /**
     * Set on each touch: true when the touch moved focus to another row, false when it hit the row
     * already focused.
     */
    boolean inputFocusChanged;
    /**
     * Stays -1 until the first touch; insertAtCursor needs it to name a row that is already in
     * viewCache.
     */
    int focusPosition = -1;

    public MultiVoiceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A list that was never set gives an empty adapter, so getView is not called before
        // setVoices.
        return null == voices ? 0 : voices.size();
    }

    @Override
    public Object getItem(int position) {
        return voices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder holder;
        // convertView is ignored, so each row keeps its own view for the adapter's lifetime and no
        // two positions share a view.
        if (viewCache.get(position) == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_multi_voice, null);
            holder = new ViewHolder(view);
            viewCache.put(position, view);
            view.setTag(holder);
        } else {
            view = viewCache.get(position);
            holder = (ViewHolder) view.getTag();
        }
        // The first two rows cannot be deleted
        if (position != 0 && position != 1) {
            holder.mDelTv.setVisibility(View.VISIBLE);
            holder.mDelTv.setText("删除");
        } else {
            holder.mDelTv.setVisibility(View.GONE);
        }

        // An anchor that is not found, or whose icon is -1, gets the default avatar at 18dp
        // square.
        if (null != AnchorManager.instance().getAnchorByName(voices.get(position).name)) {
            int icon = AnchorManager.instance().getAnchorByName(voices.get(position).name).getIcon();
            if (-1 != icon) {
                holder.mAnchorTv.setIcon(icon, DisplayUtils.dp2px(18f), DisplayUtils.dp2px(18f));
            } else {
                holder.mAnchorTv.setIcon(R.mipmap.avatar_default, DisplayUtils.dp2px(18f), DisplayUtils.dp2px(18f));
            }
        } else {
            holder.mAnchorTv.setIcon(R.mipmap.avatar_default, DisplayUtils.dp2px(18f), DisplayUtils.dp2px(18f));
        }

        holder.mAnchorTv.setText(voices.get(position).name);

        if (StringUtils.isEmpty(voices.get(position).input)) {
            holder.mInputTv.setText("");
        } else {
            holder.mInputTv.setText(voices.get(position).input);
        }

        // After a refresh, focus returns to the row last touched, with the cursor at the end of
        // its text.
        if (focusPosition == position) {
            holder.mInputTv.setFocusable(true);
            holder.mInputTv.requestFocus();
            holder.mInputTv.setSelection(holder.mInputTv.getText().length());
        }

        final ViewHolder inputHolder = holder;

        holder.mInputTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (focusPosition == position) {
                            inputFocusChanged = false;
                        } else {
                            inputFocusChanged = true;
                            listener.onInputFocused(position, inputHolder.mInputTv);
                        }
                        focusPosition = position;
                        break;
                }
                // Returning false lets the EditText still handle the touch itself, so it still
                // gains focus and places the cursor.
                return false;
            }
        });
        holder.mInputTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also runs when setText above fills the field, which writes the stored value back
                // unchanged.
                voices.get(position).input = inputHolder.mInputTv.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        holder.mAnchorTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAnchorClick(position);
            }
        });
        holder.mPlayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlayClick(position);
            }
        });
        holder.mDelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that isFastClick rejects are dropped, so a quick double tap does not delete
                // two rows.
                if (!CommonUtils.isFastClick()) {
                    listener.onDeleteClick(position);
                }
            }
        });
        return view;
    }

    public void setVoices(List<VoicePerson> voices) {
        this.voices = voices;
    }

    /**
     * Every callback gets the adapter position of the row that was tapped or touched.
     */
    public interface OnVoiceItemListener {
        public void onAnchorClick(int position);

        public void onPlayClick(int position);

        public void onDeleteClick(int position);

        public void onInputFocused(int position, EditText editText);
    }

    /**
     * The fields are filled by the generated binding when the constructor runs.
     */
    static class ViewHolder {
        @BindView(R.id.m_input_tv)
        EditText mInputTv;
        @BindView(R.id.m_anchor_tv)
        GradientView mAnchorTv;
        @BindView(R.id.m_play_tv)
        GradientView mPlayTv;
        @BindView(R.id.m_del_tv)
        GradientView mDelTv;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }

    public void setListener(OnVoiceItemListener listener) {
        this.listener = listener;
    }

    // Inserts text at the cursor of the focused row and stores the result
    public void insertAtCursor(String text) {
        // The insert goes in at the selection start. For example, with "abc" and the cursor after
        // "a", inserting "X" gives "aXbc".
        ViewHolder holder = (ViewHolder) viewCache.get(focusPosition).getTag();
        int startIndex = holder.mInputTv.getSelectionStart();
        holder.mInputTv.getText().insert(startIndex, text);
        // The edited text is copied back into the row's VoicePerson, so the model matches the
        // field.
        voices.get(focusPosition).input = holder.mInputTv.getText().toString();
    }
}
