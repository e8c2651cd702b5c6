/*
 * Shows charge plans as priced rows from a list handed over by setChargeList; until that call the
 * list counts as empty. Each row colours its price by product type and highlights itself when it
 * is at the public selectedPosition. Only the last row shows the tag view. Each row also writes a
 * period and a per-day price tip from the plan's title and quantity, the quantity being a month
 * count.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.ChargeInfo;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.widget.GradientView;

import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

import java.util.List;

public class VipAdapter extends BaseAdapter{
	Context context;
	public int type;
	/**
	 * Starts at 0, so the first plan is highlighted until a caller changes it; a change shows only
	 * after the list redraws.
	 */
	public int selectedPosition = 0; 
	List<ChargeInfo> chargeList;
	
	public VipAdapter(Context context){
		this.context = context;
	}


	@Override
	public int getCount() {
		return chargeList == null ? 0 : chargeList.size();
	}

	@Override
	public Object getItem(int position) {
		return chargeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VipViewHolder holder;
		// A recycled row keeps its holder in its tag, so findViewById runs only for newly inflated
		// rows.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_vip, null);
			holder = new VipViewHolder();
			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.timeView = (TextView) convertView.findViewById(R.id.m_time_tv);
			holder.priceView = (TextView) convertView.findViewById(R.id.m_price_tv);
			holder.unitView = (TextView) convertView.findViewById(R.id.m_unit_tv);
			holder.tagView = (GradientView) convertView.findViewById(R.id.m_tag_tv);
			holder.tipView = (TextView) convertView.findViewById(R.id.m_tip_tv);
			convertView.setTag(holder);
		}else{
			holder = (VipViewHolder) convertView.getTag();
		}
		
		// Only the last plan shows the tag; other rows are set back to GONE because a recycled row
		// may still show it.
		if(position == chargeList.size()-1){
			holder.tagView.setVisibility(View.VISIBLE);
		}else{
			holder.tagView.setVisibility(View.GONE);
		}
		
		// Product type "3" gets the title colour for price and unit, and every other type gets the
		// accent colour. getProductType must not return null here, or equals throws.
		if(chargeList.get(position).getProductType().equals("3")){
			holder.unitView.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
			holder.priceView.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
		}else{
			holder.unitView.setTextColor(ContextCompat.getColor(context, R.color.color_fa4e56));
			holder.priceView.setTextColor(ContextCompat.getColor(context, R.color.color_fa4e56));
		}
		
		// Selected rows also pick their background by product type. Unselected rows share one
		// background and title-coloured time text.
		if(selectedPosition == position){
			holder.timeView.setTextColor(ContextCompat.getColor(context, R.color.color_e58117));
			if(chargeList.get(position).getProductType().equals("3")){
				holder.layout.setBackgroundResource(R.drawable.rect_black_5);
			}else{
				holder.layout.setBackgroundResource(R.drawable.rect_vip_selected_r5);
			}
		}else{
			holder.timeView.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
			holder.layout.setBackgroundResource(R.drawable.rect_part_white_5);
		}
		
		// Without a usable title the period is built from the quantity in months
		if (StringUtils.isEmpty(chargeList.get(position).getTitle())) {
			// Quantity must be an integer string or parseInt throws. A value of 360 or more gets a
			// fixed lifetime label and a fixed tip.
			if (Integer.parseInt(chargeList.get(position).getQuantity()) >= 360) {
				holder.timeView.setText("终身会员");
				holder.tipView.setText("低至0.1元/天");
			} else {
				holder.timeView.setText(chargeList.get(position).getQuantity() + "个月");
				// The tip passes the promotion price and the quantity times 30 as a day count; for
				// example, quantity 12 passes "360" to CalcPriceText.
				holder.tipView.setText("低至" + CommonUtils.CalcPriceText(chargeList.get(position).getPromotionPrice(),
						(Integer.parseInt(chargeList.get(position).getQuantity()) * 30) + "", 1) + "元/天");
			}
		} else {
			// With a title, the title replaces the month label, and quantities of 360 or more get
			// a different fixed tip than in the untitled branch.
			holder.timeView.setText(chargeList.get(position).getTitle());
			if (Integer.parseInt(chargeList.get(position).getQuantity()) >= 360) {
				holder.tipView.setText("低至0.01元/天");
			} else {
				holder.tipView.setText("低至" + CommonUtils.CalcPriceText(chargeList.get(position).getPromotionPrice(),
						(Integer.parseInt(chargeList.get(position).getQuantity()) * 30) + "", 1) + "元/天");
			}
		}
		
		holder.priceView.setText(CommonUtils.formatDecimal("#.##", chargeList.get(position).getPromotionPrice()));
		return convertView;
	}
	
	private static class VipViewHolder{
		LinearLayout layout;
		TextView timeView;
		TextView tipView;
		TextView priceView;
		TextView unitView;
		GradientView tagView;
	}
	
	/**
	 * Keeps the caller's list itself; getView reads it on every bind, so changes to it appear once
	 * the list redraws.
	 */
	public void setChargeList(List<ChargeInfo> chargeList){
		this.chargeList = chargeList;
	}
}
