package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Dubbing text templates (GetTextSamples): a title, the text, the name of the background music
 * that goes with it and the id of its type.
 */
public class TextSamples implements Serializable {
    private List<ItemsBean> items = new ArrayList<>();

    public List<ItemsBean> getItems() {
        return items;
    }

    public void setItems(List<ItemsBean> items) {
        this.items = items;
    }

    public static class ItemsBean implements Serializable {
        private String title = "";
        private String text = "";
        private String bgname = "";
        private String typeId = "";

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getBgname() {
            return bgname;
        }

        /**
         * The id of the template's type.
         */
        public String getType() {
            return typeId;
        }
    }
}
