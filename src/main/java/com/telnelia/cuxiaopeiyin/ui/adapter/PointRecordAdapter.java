/*
 * Shows a list of points records, one row per record, with a title, a time and a quantity.
 * updateRecords replaces the whole list and the shared type string in one step, then forces every
 * row to rebind. The type applies to every row at once: it is passed to PointRecord.formatQuantity
 * to build the quantity text, and it picks the quantity colour.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.member.pay.PointsRecordParser;

import java.util.ArrayList;
import java.util.List;

public final class PointRecordAdapter extends RecyclerView.Adapter<PointRecordAdapter.PointRecordViewHolder> {
    /**
     * Owned by the adapter; updateRecords copies the caller's elements in, so later changes to the
     * caller's list do not reach the rows.
     */
    private final List<PointsRecordParser.PointsRecord> records = new ArrayList<>();
    /**
     * Holds "add" until the first update; "add" gives member_blue quantities, and any other value
     * gives member_text.
     */
    private String type = "add";

    public void updateRecords(List<PointsRecordParser.PointsRecord> newRecords, String newType) {
        records.clear();
        records.addAll(newRecords);
        type = newType;
        // A full refresh is needed because both the list and the type changed, and the type
        // affects every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public PointRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_point_record, parent, false);
        return new PointRecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PointRecordViewHolder holder, int position) {
        PointsRecordParser.PointsRecord record = records.get(position);
        // An empty title falls back to the default string; title must not be null, since isEmpty
        // is called on it.
        holder.titleView.setText(record.desc.isEmpty()
                ? holder.itemView.getContext().getString(R.string.points_record_default) : record.desc);
        holder.timeView.setText(record.time);
        holder.quantityView.setText(holder.itemView.getContext().getString(R.string.points_quantity, record.formatPoints(type)));
        holder.quantityView.setTextColor(holder.itemView.getResources()
                .getColor("add".equals(type) ? R.color.member_blue : R.color.member_text));
    }

    static final class PointRecordViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView timeView;
        final TextView quantityView;

        PointRecordViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.point_record_title);
            timeView = itemView.findViewById(R.id.point_record_time);
            quantityView = itemView.findViewById(R.id.point_record_quantity);
        }
    }
}
