package com.telnelia.cuxiaopeiyin.base.listener;

/**
 * Receives the index of the item or button the user picked.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
