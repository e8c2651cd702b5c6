/*
 * Holds a favourite voice as three strings, anchorId, name and type, each starting empty so the
 * getters give "" rather than null until a setter stores something else.
 */
package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

/**
 * A favourite voice.
 */
public class AnchorCollectionBean {
    private String anchorId = "";
    private String name = "";
    private String type = "";

    public String getAnchorId() {
        return anchorId;
    }

    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
