/*
 * Shows a list of picture strings, with each row loading its image through FixLoader and offering
 * a close icon. Tapping the close icon reports the row index to the OnItemClickListener, and the
 * adapter itself never changes pics. The context must be an Activity. setPics and setListener must
 * be called before the list is shown or clicked.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.bl.common.ImageLoader;

import java.util.List;

public class PicAdapter extends BaseAdapter {
    Context context;
    List<String> pics;
    OnItemClickListener listener;

    public PicAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Reports zero rows until setPics supplies a list.
        return pics == null ? 0 : pics.size();
    }

    @Override
    public Object getItem(int i) {
        return pics.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null){
            view = LayoutInflater.from(context).inflate(R.layout.adapter_pic, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.mCloseIv.setVisibility(View.VISIBLE);
        // The cast requires the adapter's context to be an Activity; any other Context type throws
        // ClassCastException on the first bind. A fresh loader is created on every bind.
        ImageLoader loader = ImageLoader.with((Activity)context);
        loader.reset();
        loader.load(pics.get(i));
        loader.into(viewHolder.mPicIv);
        // The handler is replaced on every bind, so a recycled row reports its current index
        // rather than the one it had before.
        viewHolder.mCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(i);
            }
        });
        return view;
    }

    /**
     * Keeps the caller's list reference. Changes appear only after notifyDataSetChanged.
     */
    public void setPics(List<String> pics) {
        this.pics = pics;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    static class ViewHolder {
        @BindView(R.id.m_pic_iv)
        ImageView mPicIv;
        @BindView(R.id.m_close_iv)
        ImageView mCloseIv;
        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
