package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

/**
 * A titled option with an image, e.g. a feedback type.
 */
public class TextBean {
    public String title = "";
    public int imgId;

    public TextBean(String title, int imgId) {
        this.title = title;
        this.imgId = imgId;
    }
}
