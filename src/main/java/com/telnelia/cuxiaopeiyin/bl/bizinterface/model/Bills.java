/*
 * Wraps one list of HistoryBean records whose class has the fields of both kinds of entry, so a
 * record can leave the fields it does not use at their empty default.
 */
package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of bill entries or invite records, both under "history".
 */
public class Bills implements Serializable {
    /**
     * Starts as an empty list and has no setter, so a fresh Bills yields an empty, non-null
     * history; getHistory gives callers the list itself.
     */
    private List<HistoryBean> history = new ArrayList<>();

    public List<HistoryBean> getHistory() {
        return history;
    }

    public static class HistoryBean implements Serializable {
        private String userid = "";
        private String name = "";
        private String time = "";
        private String fee = "";
        private String tradeno = "";
        private String description = "";
        private String type = "";
        private String lvl = "";

        public String getUserid() {
            return userid;
        }

        public String getName() {
            return name;
        }

        public String getTime() {
            return time;
        }

        /**
         * Only time and fee have setters, so they are the fields callers can rewrite in place on a
         * record; the rest can only be read here.
         */
        public void setTime(String time) {
            this.time = time;
        }

        public String getFee() {
            return fee;
        }

        public void setFee(String fee) {
            this.fee = fee;
        }

        public String getTradeno() {
            return tradeno;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public String getLvl() {
            return lvl;
        }
    }
}
