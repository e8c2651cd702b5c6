package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.util.List;

/**
 * A coin spending made offline, kept for replay; the cache file holds them under "list".
 */
public class ConsumeCoinInfo {
    public String consumecoins = "";
    public String descinfo = "";
    public String consumetype = "";
    public List<ConsumeCoinInfo> list;
}
