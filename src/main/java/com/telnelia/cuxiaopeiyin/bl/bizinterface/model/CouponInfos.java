package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;

/**
 * A member coupon: its text, the amount it takes off, and its validity window (start_time and
 * end_time in Unix seconds; endtime as the server's date text).
 */
public class CouponInfos implements Serializable {
    public String desc = "";
    public String price = "";
    public String start_time = "";
    public String end_time = "";
    public String endtime = "";
}
