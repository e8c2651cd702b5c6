package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

/**
 * One collected piece of personal information: when (formatted and as a timestamp) and what.
 */
public class PersonalInfo {
    public String time = "";
    public String content = "";
    public String timestamp = "";
}
