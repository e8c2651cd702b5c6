package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Finished-recording samples (GetRecordSamples): each has a title, an MP3 URL, a fee in coins, a
 * size in bytes and the id of its type.
 */
public class RecordSamples implements Serializable {
    private List<ItemsBean> items = new ArrayList<>();

    public List<ItemsBean> getItems() {
        return items;
    }

    public void setItems(List<ItemsBean> items) {
        this.items = items;
    }

    public static class ItemsBean implements Serializable {
        private String id = "";
        private String title = "";
        private String mp3url = "";
        private String fee = "";
        private String size = "";
        private String typeId = "";

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getMp3url() {
            return mp3url;
        }

        public String getFee() {
            return fee;
        }

        public String getSize() {
            return size;
        }

        /**
         * The id of the sample's type.
         */
        public String getType() {
            return typeId;
        }
    }
}
