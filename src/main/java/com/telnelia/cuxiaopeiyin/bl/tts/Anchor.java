/*
 * An anchor (voice) of the catalog: its AnchorDetail as the server sends it, plus the avatar
 * resource the app picks for it. Gender and language come from the detail.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;

import java.io.Serializable;

/**
 * 主播
 */
public class Anchor implements Serializable {
    private final AnchorDetail detail;
    private int icon = -1;

    public Anchor(AnchorDetail detail) {
        this.detail = detail;
    }

    public AnchorDetail getDetail() {
        return detail;
    }

    /**
     * Avatar mipmap id, -1 when none was set.
     */
    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isMan() {
        String gender = detail.getAnchor().getGender();
        return "1".equals(gender) || "男".equals(gender) || "male".equalsIgnoreCase(gender);
    }

    /**
     * A child voice is tagged or described as such ("童"/"child").
     */
    public boolean isChild() {
        AnchorDetail.AnchorBean bean = detail.getAnchor();
        return contains(bean.getTag(), "童") || contains(bean.getCharacter(), "童")
                || contains(bean.getTag(), "child");
    }

    /**
     * Any language other than Chinese.
     */
    public boolean isForeigner() {
        String lg = detail.getAnchor().getLg();
        return lg != null && !lg.isEmpty() && !lg.toLowerCase().startsWith("zh");
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase().contains(part);
    }
}
