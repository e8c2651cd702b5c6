package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.util.ArrayList;

/**
 * The online music list reply (QueryOnlineMusicList): status and the categories.
 */
public class BgmMusicResult {
    public String status = "";
    public ArrayList<BgMusicItems> items = new ArrayList<>();
}
