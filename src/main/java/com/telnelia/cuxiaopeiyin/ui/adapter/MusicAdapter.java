/*
 * Shows background-music items as rows, each with a name, an unlocked size, a play/pause icon and
 * a status button whose text and click action follow the item's download state. getView reuses row
 * views through a ViewHolder kept as the view tag and sets the play icon from playingPosition. It
 * then hands the status button to bindItemView, which looks the item up in DownloadManager by URL.
 * With no task, a click starts a download at once for a paid item or first asks for storage
 * permission; with a task, a click pauses the download, resumes it or passes the item to the
 * listener.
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

import androidx.core.content.ContextCompat;

import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.BgMusicItem;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.permission.StoragePermissionHelper;
import com.telnelia.cuxiaopeiyin.core.download.DownloadManager;
import com.telnelia.cuxiaopeiyin.core.download.MusicInfo;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends BaseAdapter {
    Context context;
    ArrayList<BgMusicItem> musicList;
    /**
     * Holds -1 when no row is playing, which matches no position because positions start at 0;
     * only setPlayingPosition changes it.
     */
    int playingPosition = -1;
    MusicActionListener listener;

    public MusicAdapter(Context context) {
        this.context = context;
    }


    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter shows no rows until setMusicList supplies
        // one.
        return musicList == null ? 0 : musicList.size();
    }

    @Override
    public Object getItem(int position) {
        return musicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it does not follow an item if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means there is no recycled row, so one is inflated and its ViewHolder is
        // stored as the tag; otherwise the holder comes from the tag, so every field below must be
        // reset for the new position.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_music, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.mNameTv.setText(musicList.get(position).name);
        // For an item with size 12, the label reads 已解锁12M.
        viewHolder.mSizeTv.setText("已解锁" + musicList.get(position).size + "M");

        // A recycled row can carry either icon, so both branches set the icon explicitly.
        if (playingPosition == position) {
            viewHolder.mPlayIv.setImageResource(R.mipmap.icon_record_pause4);
        } else {
            viewHolder.mPlayIv.setImageResource(R.mipmap.icon_record_play4);
        }
        // The listener reads playingPosition when the icon is tapped, not when the row was bound,
        // so after setPlayingPosition(3) a tap on row 3 reports isPlaying as true even if that row
        // was not redrawn.
        viewHolder.mPlayIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPlayClick(musicList.get(position), playingPosition == position, position);
                }
            }
        });
        final BgMusicItem item = musicList.get(position);
        bindItemView(viewHolder, item);
        return view;
    }

    public void setListener(MusicActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the status button's background, text colour, text and root click action from the item's
     * download state; because it is public, it can also refresh one row outside getView.
     */
    public void bindItemView(final ViewHolder viewHolder, final BgMusicItem item) {
        // Tasks are keyed by the item's URL, so two items with the same URL share one download
        // state.
        MusicInfo task = DownloadManager.getInstance(context).getTask(item.url);
        if (task == null) {   // no download task for this item yet
            String musicId = item.id;
            // A music id stored on the user together with a score above zero marks the item as
            // paid; item.score must parse as an integer, or parseInt throws NumberFormatException.
            // A known id with score 0 falls through to the permission branch.
            if (UserInfo.getInstance(context).containsMusicId(musicId) && Integer.parseInt(item.score) > 0) {
                //已付费
                //download the paid music when user clicks on
                viewHolder.mStatusTv.setBackgroundResource(R.drawable.rect_gray_13);
                viewHolder.mStatusTv.setText("已付费");
                viewHolder.mStatusTv.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
                viewHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MusicInfo music = new MusicInfo();
                        music.id = item.id;
                        // The task gets score 0 here because the item is already paid, while the
                        // other branch copies the item's own score.
                        music.score = 0;
                        // The target path is the download directory string with the item name
                        // appended directly.
                        music.path = AppPaths.getDownloadDir() + item.name;
                        music.url = item.url;
                        music.name = item.name;
                        music.size = item.size;
                        DownloadManager.getInstance(context).startDownload(music);
                    }
                });
            } else {
                viewHolder.mStatusTv.setBackgroundResource(R.drawable.rect_gray_13);
                viewHolder.mStatusTv.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
                viewHolder.mStatusTv.setText("下载");
                viewHolder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This path asks for MANAGE_EXTERNAL_STORAGE through XXPermissions, with
                        // PermissionInterceptor attached, and only starts the download inside the
                        // callback.
                        XXPermissions permissions = XXPermissions.with(context);
                        permissions.permission("android.permission.MANAGE_EXTERNAL_STORAGE");
                        permissions.interceptor(new PermissionInterceptor());
                        permissions.request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissionsGranted, boolean all) {
                                // all is true only when every requested permission was granted,
                                // which here means the single one requested;
                                // initAfterPermissionGranted runs before the task is created.
                                if (all) {
                                    MyApplication.getInstance().initAfterPermissionGranted();
                                    MusicInfo music = new MusicInfo();
                                    music.id = item.id;
                                    music.score = Integer.parseInt(item.score);
                                    music.path = AppPaths.getDownloadDir() + item.name;
                                    music.url = item.url;
                                    music.name = item.name;
                                    music.size = item.size;
                                    DownloadManager.getInstance(context).startDownload(music);
                                } else {
                                    ToastUtils.show(context, "下载失败");
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissionsDenied, boolean never) {
                                OnPermissionCallback.super.onDenied(permissionsDenied, never);
                                // never marks a permanent denial. The first one only sets the
                                // stored flag, and each later one shows the rationale, so the
                                // guide appears from the second permanent denial onward.
                                if (never) {
                                    // only show the guide once the permanent denial has been recorded before
                                    if ((Boolean) SharedPrefs.get(context, "permanently_deny_storage_permission_first_time", Boolean.FALSE)) {
                                        StoragePermissionHelper.showPermissionRationale(context, "存储权限");
                                    } else {
                                        SharedPrefs.put(context, "permanently_deny_storage_permission_first_time", Boolean.TRUE);
                                    }
                                }
                                // This toast shows on every denial, permanent or not.
                                ToastUtils.show(context, "下载需要文件存储权限，请手动开启");
                            }
                        });
                    }
                });
            }

        } else {
            //正在下载或者已完成
            switch (task.state) {
                // With a task present, Waiting, Paused and Failed all resume on click, Downloading
                // pauses, and Finished passes the item to onUseClick.
                case Waiting:
                    viewHolder.mStatusTv.setBackgroundResource(R.drawable.rect_gray_13);
                    viewHolder.mStatusTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                    viewHolder.mStatusTv.setText("等待");
                    viewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadManager.getInstance(context).resume(task);
                        }
                    });
                    break;
                case Downloading:
                    viewHolder.mStatusTv.setBackgroundResource(R.drawable.rect_gray_13);
                    viewHolder.mStatusTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                    // Gives a whole percentage: progress 512 of total 2048 gives 512 * 100 / 2048
                    // = 25, shown as 25%. The int cast truncates, so 99.9 shows as 99%.
                    viewHolder.mStatusTv.setText((int) (task.progress * 100.0f / task.total) + "%");
                    viewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadManager.getInstance(context).pause(task);
                        }
                    });
                    break;
                case Paused:
                    viewHolder.mStatusTv.setBackgroundResource(R.drawable.rect_gray_13);
                    viewHolder.mStatusTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                    viewHolder.mStatusTv.setText("暂停");
                    viewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadManager.getInstance(context).resume(task);
                        }
                    });
                    break;
                case Failed:
                    viewHolder.mStatusTv.setBackgroundResource(R.drawable.rect_gray_13);
                    viewHolder.mStatusTv.setTextColor(ContextCompat.getColor(context, R.color.title_txt));
                    viewHolder.mStatusTv.setText("失败");
                    viewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DownloadManager.getInstance(context).resume(task);
                        }
                    });
                    break;
                case Finished:
                    // Only finished items get the theme background with white text.
                    viewHolder.mStatusTv.setBackgroundResource(R.drawable.rect_theme_13);
                    viewHolder.mStatusTv.setTextColor(ContextCompat.getColor(context, R.color.white));
                    viewHolder.mStatusTv.setText("使用");
                    viewHolder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onUseClick(item);
                        }
                    });
                    break;
            }
        }

    }

    /**
     * Only stores the index; neither this method nor setMusicList calls notifyDataSetChanged, so
     * icons change on the next redraw.
     */
    public void setPlayingPosition(int position) {
        playingPosition = position;
    }

    static class ViewHolder {
        @BindView(R.id.m_name_tv)
        TextView mNameTv;
        @BindView(R.id.m_size_tv)
        TextView mSizeTv;
        @BindView(R.id.m_play_iv)
        ImageView mPlayIv;
        @BindView(R.id.m_status_tv)
        TextView mStatusTv;
        @BindView(R.id.root)
        LinearLayout root;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * The list is kept by reference, so later changes to it appear on the next redraw.
     */
    public void setMusicList(ArrayList<BgMusicItem> musicList) {
        this.musicList = musicList;
    }

    /**
     * onPlayClick receives the item, whether its row is the playing one, and its position;
     * onUseClick fires only for finished downloads.
     */
    public interface MusicActionListener {

        public void onPlayClick(BgMusicItem music, boolean isPlaying, int position);

        public void onUseClick(BgMusicItem music);
    }
}
