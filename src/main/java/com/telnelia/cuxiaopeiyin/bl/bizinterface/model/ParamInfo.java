package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

/**
 * What a login hands over: the sign-in type and its identifiers, and the profile from the
 * third party.
 */
public class ParamInfo {
    public String authtype = "";
    public String authname = "";
    public String authpassword = "";
    public String authunionid = "";
    public String name = "";
    public String sex = "";
    public String photo = "";
    public String email = "";
    public String qq = "";
    public String telephone = "";
    public String weixin = "";
}
