/*
 * Checklist of the personal information the app collects: per row the item name, purpose, scene
 * and how often it was collected. Tapping the header row folds the details in and out. setItems
 * must be called before rows are bound.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PersonalAdapter extends BaseAdapter {
    Context context;
    List<Item> items;
    /**
     * Holds the items whose details are open. The state lives here and not in views so it survives
     * row recycling. Item does not override equals or hashCode, so membership goes by object
     * identity.
     */
    private final Set<Item> expanded = new HashSet<>();

    /**
     * One kind of collected information.
     */
    public static class Item {
        public String name;
        public String objective;
        public String scene;
        public int collectNum;
    }

    public PersonalAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<Item> items) {
        // The list is stored by reference. expanded is not cleared and notifyDataSetChanged is not
        // called, so the caller must refresh the list view.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws when setItems was never called, while getCount reports 0 in that case.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row reuses its tagged holder, so every view below is set again for the new
        // position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_personal, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Item item = items.get(position);
        holder.mNameTv.setText(item.name);
        holder.mObjectiveTv.setText(item.objective);
        holder.mSceneTv.setText(item.scene);
        holder.mCollectNumTv.setText(String.valueOf(item.collectNum));
        // Visibility and arrow are restored from expanded, because a recycled view may still show
        // another item's open state.
        boolean shown = expanded.contains(item);
        holder.mInfoLl.setVisibility(shown ? View.VISIBLE : View.GONE);
        holder.mArrowIv.setRotation(shown ? 90 : 0);
        // Each bind sets a new listener in place of the old one, capturing this row's item and
        // holder.
        holder.layout.setOnClickListener(v -> {
            // The toggle reads the current visibility rather than the set; the two agree because
            // binding set them together just above.
            boolean open = holder.mInfoLl.getVisibility() != View.VISIBLE;
            if (open) {
                expanded.add(item);
            } else {
                expanded.remove(item);
            }
            holder.mInfoLl.setVisibility(open ? View.VISIBLE : View.GONE);
            holder.mArrowIv.setRotation(open ? 90 : 0);
        });
        return convertView;
    }

    static class ViewHolder {
        @BindView(R.id.m_name_tv)
        TextView mNameTv;
        @BindView(R.id.m_arrow_iv)
        ImageView mArrowIv;
        @BindView(R.id.m_info_ll)
        LinearLayout mInfoLl;
        @BindView(R.id.layout)
        LinearLayout layout;
        @BindView(R.id.m_objective_tv)
        TextView mObjectiveTv;
        @BindView(R.id.m_scene_tv)
        TextView mSceneTv;
        @BindView(R.id.m_collect_num_tv)
        TextView mCollectNumTv;
        @BindView(R.id.m_look_tv)
        TextView mLookTv;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
