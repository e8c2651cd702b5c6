/*
 * Models one voice as an AnchorBean of descriptive strings plus a list of SampleBean style
 * samples, all Serializable so the whole object can go through Java serialization. Plain getters
 * and setters hold the state; the only logic is AnchorBean.matchesIdentity, which compares id and
 * name together.
 */
package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One voice (anchor) of the catalogue with its style samples, as AnchorCatalogProtocol builds it
 * from the getRes reply and AnchorManager caches it.
 */
public class AnchorDetail implements Serializable {
    /**
     * Has no initializer, so getAnchor returns null until setAnchor is called; check it before
     * reading its fields.
     */
    private AnchorBean anchor;
    /**
     * Starts as an empty list; getSample hands out this same list, so adding to it changes this
     * AnchorDetail, and setSample replaces the reference rather than copying.
     */
    private List<SampleBean> sample = new ArrayList<>();

    public AnchorBean getAnchor() {
        return anchor;
    }

    public void setAnchor(AnchorBean anchor) {
        this.anchor = anchor;
    }

    public List<SampleBean> getSample() {
        return sample;
    }

    public void setSample(List<SampleBean> sample) {
        this.sample = sample;
    }

    /**
     * Every field starts as an empty string, so a getter returns "" rather than null unless a
     * setter stores null; the class is Serializable because serializing an AnchorDetail writes its
     * anchor and would otherwise throw NotSerializableException.
     */
    public static class AnchorBean implements Serializable {
        private String id = "";
        private String name = "";
        private String type = "";
        private String url = "";
        private String desc = "";
        private String introduce = "";
        private String character = "";
        private String gender = "";
        private String lg = "";
        private String vaild = "";
        private String issvip = "";
        private String tag = "";
        private String icon = "";
        private String price = "";

        /**
         * Same voice: equal id and equal name.
         */
        public boolean matchesIdentity(String otherId, String otherName) {
            // Both parts must match: with id "7" and name "Ann", ("7", "Ann") gives true, ("7",
            // "Bo") gives false, and a null otherId gives false because String.equals(null) is
            // false; a null own id or name also gives false instead of throwing.
            return id != null && id.equals(otherId) && name != null && name.equals(otherName);
        }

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

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setIntroduce(String introduce) {
            this.introduce = introduce;
        }

        public String getCharacter() {
            return character;
        }

        public void setCharacter(String character) {
            this.character = character;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getLg() {
            return lg;
        }

        public void setLg(String lg) {
            this.lg = lg;
        }

        public String getVaild() {
            return vaild;
        }

        public void setVaild(String vaild) {
            this.vaild = vaild;
        }

        public String getIssvip() {
            return issvip;
        }

        public void setIssvip(String issvip) {
            this.issvip = issvip;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }

    /**
     * One style sample of the voice; like AnchorBean, every field starts as an empty string, and
     * the class is Serializable so it can sit in the sample list of a serialized AnchorDetail.
     */
    public static class SampleBean implements Serializable {
        private String url = "";
        private String name = "";
        private String desc = "";
        private String style = "";
        private String degree = "";

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public String getDegree() {
            return degree;
        }

        public void setDegree(String degree) {
            this.degree = degree;
        }
    }
}
