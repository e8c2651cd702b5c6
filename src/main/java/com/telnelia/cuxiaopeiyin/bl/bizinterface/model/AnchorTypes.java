/*
 * Holds the catalogue's voice categories as a status string and a list of ItemsBean entries, each
 * with id, name, type and tag strings.
 */
package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The voice categories of the catalogue (getCata reply).
 */
public class AnchorTypes implements Serializable {
    private String status = "";
    /**
     * Starts as an empty list, so getItems on a fresh object gives an empty list rather than null;
     * getItems returns the list itself, and setItems swaps the reference.
     */
    private List<ItemsBean> items = new ArrayList<>();

    public void setStatus(String status) {
        this.status = status;
    }

    public List<ItemsBean> getItems() {
        return items;
    }

    public void setItems(List<ItemsBean> items) {
        this.items = items;
    }

    /**
     * Every field starts as an empty string, and the class is Serializable because AnchorTypes
     * serializes its items.
     */
    public static class ItemsBean implements Serializable {
        private String id = "";
        private String name = "";
        private String type = "";
        private String tag = "";

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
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

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }
}
