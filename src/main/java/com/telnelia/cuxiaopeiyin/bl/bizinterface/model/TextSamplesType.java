/*
 * Holds the template categories as a list of typeId and name pairs; TextSamplesTypeLoader fills it
 * by mapping the whole 1026 reply with Gson.
 */
package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The types of the text templates (GetTextSampleType).
 */
public class TextSamplesType implements Serializable {
    private List<ItemsBean> items = new ArrayList<>();

    public List<ItemsBean> getItems() {
        return items;
    }

    /**
     * typeId matches what TextSamples.ItemsBean.getType returns, which groups templates under a
     * category name.
     */
    public static class ItemsBean implements Serializable {
        private String typeId = "";
        private String name = "";

        public String getTypeId() {
            return typeId;
        }

        public String getName() {
            return name;
        }
    }
}
