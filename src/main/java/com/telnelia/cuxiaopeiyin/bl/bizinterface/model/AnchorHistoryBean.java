/*
 * Holds one usage-history row: a numeric ID plus the voice's anchorId, name and type as strings,
 * which start empty.
 */
package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

/**
 * A row of the voice usage history: which voice, of what type, used when.
 */
public class AnchorHistoryBean {
    /**
     * A primitive int, so it reads 0 until setID stores another value; it is separate from
     * anchorId, which names the voice.
     */
    private int ID;
    private String anchorId = "";
    private String name = "";
    private String type = "";

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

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
