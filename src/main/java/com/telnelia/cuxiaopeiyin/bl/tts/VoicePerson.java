/*
 * One voice row of a multi-voice text: the anchor (id, name, icon), its text and emotion. Kept in
 * SettingsStore as JSON, whose stored default spells the text key "intput".
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 多人配音的发音人
 */
public class VoicePerson implements Serializable {
    public String id = "";
    public String name = "";
    public String code = "";
    public int icon;
    @SerializedName(value = "input", alternate = {"intput"})
    public String input = "";
    public boolean issvip;
    public String emotion = "";
    public String degree = "";
}
