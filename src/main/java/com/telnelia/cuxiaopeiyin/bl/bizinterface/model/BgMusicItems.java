package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One category of online background music with its pieces.
 */
public class BgMusicItems implements Serializable {
    public String typeid = "";
    public String typename = "";
    public ArrayList<BgMusicItem> item = new ArrayList<>();
}
