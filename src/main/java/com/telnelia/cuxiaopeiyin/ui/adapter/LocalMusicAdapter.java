/*
 * Lists the device's music tracks as rows showing title, size in megabytes and a play or pause
 * icon. The tracks are loaded once, when the adapter is built. The row at selectedPosition shows
 * the pause icon and every other row the play icon. Taps on the icon and on the rest of the row go
 * to the listener with the row position and its track.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.data.MusicLoader;
import com.telnelia.cuxiaopeiyin.data.MusicLoader.Track;

import java.util.List;

public class LocalMusicAdapter extends BaseAdapter {
	List<Track> items;
	LocalMusicListener listener;
	
	/**
	 * -1 matches no row, so every row starts with the play icon.
	 */
	private int selectedPosition  = -1;
	
	private Drawable playIcon;
	private Drawable pauseIcon;

	public LocalMusicAdapter(Context context, LocalMusicListener listener) {
		items = MusicLoader.getLocalMusic(context);
		this.listener = listener;
		
		playIcon = context.getResources().getDrawable(R.mipmap.icon_record_play);
		pauseIcon = context.getResources().getDrawable(R.mipmap.icon_record_pause);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LocalMusicViewHolder holder;
		// A recycled row already carries its holder in its tag, so the child views are looked up
		// only when a row is first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.localmusic_item, null);
			holder = new LocalMusicViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.localmusic_title);
			holder.iconView = (ImageView) convertView.findViewById(R.id.localmusic_img);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.localmusic_subtitle);
			convertView.setTag(holder);
		} else {
			holder = (LocalMusicViewHolder) convertView.getTag();
		}
		final Track track = items.get(position);
		holder.titleView.setText(track.title);
		// Bytes become megabytes with one decimal, so 5,242,880 bytes gives 5.0MB. String.format
		// uses the default locale, which sets the decimal separator.
		holder.subtitleView.setText(String.format("%.1fMB", ((double)track.size/1024/1024)));
		// Both branches set the icon because a recycled row may still show the icon of the row it
		// held before.
		if(position == selectedPosition) {
			holder.iconView.setImageDrawable(pauseIcon);
		}else{
			holder.iconView.setImageDrawable(playIcon);
		}
		// Both listeners are set on every bind, not only on inflate, so a recycled row reports the
		// position and track it shows now.
		holder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onPlayClick(position, track);
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onItemClick(position, track);
				}
			}
		});
		return convertView;
	}

	/**
	 * Only stores the index; the icons change once getView runs again for the affected rows.
	 */
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	private static class LocalMusicViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageView iconView;
	}

	public interface LocalMusicListener{
		void onPlayClick(int id,Track track);
		void onItemClick(int id,Track track);
	}
}
