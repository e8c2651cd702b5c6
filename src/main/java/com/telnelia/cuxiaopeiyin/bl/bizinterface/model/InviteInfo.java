package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.util.List;

/**
 * An inviter of the user (GetInviterList); the reply holds them under "invitor".
 */
public class InviteInfo {
    public String userid = "";
    public String name = "";
    public String time = "";
    public List<InviteInfo> invitor;
}
