/*
 * Backs a list of text samples, showing each row's title, a collapsible preview of its normalized
 * text and a gradient badge with the title's first character. Badge colors come from two parallel
 * eight-entry palettes chosen by row position. A tap on the row's share area hands that row's item
 * to the OnItemClickListener. setItems and setListener supply the data and the callback, and
 * neither redraws the list.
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
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamples;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.widget.ExpandableTextView;
import com.telnelia.widget.GradientView;

import java.util.List;

import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

public class ExampleAdapter extends BaseAdapter {
    Context context;
    List<TextSamples.ItemsBean> samples;
    /**
     * normalColors and highlightColors are paired by index, so entry i of each forms one badge
     * gradient; both must keep eight entries to match the modulus in getView.
     */
    int[] normalColors = {R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5, R.color.color6, R.color.color7, R.color.color8};
    int[] highlightColors = {R.color.color11, R.color.color12, R.color.color13, R.color.color14, R.color.color15, R.color.color16, R.color.color17, R.color.color18};
    OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClicked(TextSamples.ItemsBean sample);
    }

    public ExampleAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return samples == null ? 0 : samples.size();
    }

    @Override
    public Object getItem(int position) {
        return samples.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_example, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The expandable text settings below are reapplied on every call, not only on inflation,
        // so a recycled row always starts from the same configuration.
        holder.mNameTv.setText(samples.get(position).getTitle());

        //设置ExpandableTextView最大显示宽度
        holder.mContentTv.initWidth(DisplayUtils.dp2px(275f));
        //最大显示行数
        holder.mContentTv.setMaxLines(2);
        //是否开启动画
        holder.mContentTv.setHasAnimation(false);
        //展开的文字单起一行
        holder.mContentTv.setCloseInNewLine(true);
        //展开折叠文字的颜色
        holder.mContentTv.setOpenSuffixColor(context.getResources().getColor(R.color.theme_color));
        holder.mContentTv.setCloseSuffixColor(context.getResources().getColor(R.color.theme_color));

        String content = samples.get(position).getText();
        // Null or empty text becomes an empty string, so normalize only sees non-empty input.
        String normalizeContent = StringUtils.isNotEmpty(content) ? StringUtils.normalize(content) : "";
        holder.mContentTv.setOriginalText(normalizeContent);
        holder.mShareLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time and receives the item at the captured position,
                // so it must be set before any share area is tapped.
                listener.onItemClicked(samples.get(position));
            }
        });
        // Rows cycle through the palettes every eight positions, e.g. position 10 gives 10 % 8 =
        // 2, a gradient from color13 to color3.
        int intIndex = position % 8;
        holder.mTipTv.setStartColor(context.getResources().getColor(highlightColors[intIndex]));
        holder.mTipTv.setEndColor(context.getResources().getColor(normalColors[intIndex]));
        // The title must be non-null and at least one character long, since substring(0, 1) throws
        // on an empty string.
        holder.mTipTv.setText(samples.get(position).getTitle().substring(0, 1));
        return convertView;
    }

    /**
     * Stores the list by reference without redrawing; call notifyDataSetChanged afterwards.
     */
    public void setItems(List<TextSamples.ItemsBean> samples) {
        this.samples = samples;
    }


    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void onItemSelected(int position) {

    }

    /**
     * Fields stay package-private because ExampleAdapter$ViewHolder_ViewBinding writes them
     * directly.
     */
    static class ViewHolder {
        @BindView(R.id.m_name_tv)
        TextView mNameTv;
        @BindView(R.id.m_content_tv)
        ExpandableTextView mContentTv;
        @BindView(R.id.m_tip_tv)
        GradientView mTipTv;
        @BindView(R.id.m_play_iv)
        ImageView mPlayIv;
        @BindView(R.id.m_share_ll)
        LinearLayout mShareLl;
        @BindView(R.id.m_play_ll)
        LinearLayout mPlayLl;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
