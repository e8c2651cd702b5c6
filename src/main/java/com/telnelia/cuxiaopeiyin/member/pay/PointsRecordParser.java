/*
 * Builds paged points-record requests and turns their JSON responses into filtered record pages.
 * Paginator tracks which page to fetch next and whether more pages exist. A caller takes a token
 * from startRequest, sends buildRequest, parses the reply with parseRecords, and hands the Page to
 * applyPage with the same token. Tokens tie each response to the latest request, so superseded or
 * cancelled responses are refused.
 */
package com.telnelia.cuxiaopeiyin.member.pay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.telnelia.cuxiaopeiyin.api.account.ResponseUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class PointsRecordParser {
    /**
     * Sent as pageSize, and also used by Paginator to judge whether a page was full when no total
     * is given.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * Any failure is rethrown as one IllegalArgumentException that keeps the cause, including a
     * non-"0" code, a missing records array, or a non-numeric total or quantity.
     */
    public static Page parseRecords(String response) {
        try {
            JsonObject root = new JsonParser()
                    .parse(response).getAsJsonObject();
            if (!"0".equals(ResponseUtils.getStringField(root,
                    "code"))) {
                throw new IllegalArgumentException();
            }
            JsonObject outerData = root.getAsJsonObject("data");
            if (outerData == null || !outerData.has("records")
                    || !outerData.get("records").isJsonArray()) {
                throw new IllegalArgumentException();
            }

            Page page = new Page();
            String serverTotal = ResponseUtils.getStringField(outerData,
                    "total");
            // An empty total leaves -1, which Paginator reads as unknown.
            if (!serverTotal.isEmpty()) {
                page.total = Integer.parseInt(serverTotal);
            }
            for (JsonElement element : outerData.getAsJsonArray("records")) {
                // Counted before filtering, so count reflects what the server returned even when
                // records are skipped.
                page.count++;
                JsonObject item = element.getAsJsonObject();
                String sellGroup = ResponseUtils.getStringField(item,
                        "sellGroup");
                if (sellGroup.isEmpty()) {
                    sellGroup = ResponseUtils.getStringField(item,
                            "sellgroup");
                }
                // Only records without a group or of group "3" are listed
                if (!sellGroup.isEmpty() && !"3".equals(sellGroup)) {
                    continue;
                }

                PointsRecord record = new PointsRecord();
                record.points = new BigDecimal(ResponseUtils.getStringField(item,
                        "quantity"));
                record.desc = ResponseUtils.getStringField(item, "desc");
                if (record.desc.isEmpty()) {
                    record.desc = ResponseUtils.getStringField(item, "fromDesc");
                }
                record.time = ResponseUtils.getStringField(item, "timeformat");
                if (record.time.isEmpty()) {
                    record.time = ResponseUtils.getStringField(item, "timeStr");
                }
                page.items.add(record);
            }
            return page;
        } catch (Exception exception) {
            throw new IllegalArgumentException("积分记录异常，请重试", exception);
        }
    }

    public static String buildRequest(String userId, String flag, int pageNum) {
        // Only the add and expend flags and pages from 1 up are accepted, while userId is passed
        // through unchecked.
        if (!("add".equals(flag) || "expend".equals(flag)) || pageNum < 1) {
            throw new IllegalArgumentException("积分记录参数异常");
        }
        JsonObject request = new JsonObject();
        request.addProperty("userid", userId);
        request.addProperty("flag", flag);
        request.addProperty("pageNum", pageNum);
        request.addProperty("pageSize", PAGE_SIZE);
        return request.toString();
    }

    public static final class Page {
        public final List<PointsRecord> items = new ArrayList<>();
        public int count;
        public int total = -1;
    }

    // Tracks paging state; each request gets a token so stale responses are ignored
    public static final class Paginator {
        public final List<PointsRecord> items = new ArrayList<>();
        public boolean hasMore = true;
        public boolean pending;
        public boolean loaded;
        public boolean reset;
        private int currentPage;
        private int requestPage;
        private int loadedCount;
        private int requestSeq;

        public int nextPage() {
            return currentPage + 1;
        }

        public int startRequest(boolean reset) {
            // A reset is allowed even while a request is pending, and it supersedes that request
            // because the sequence advances.
            if (!reset && (pending || !hasMore)) {
                return -1;
            }
            requestPage = reset ? 1 : nextPage();
            pending = true;
            // Callers keep this token to match the response, and the -1 above means no request
            // should be sent.
            return ++requestSeq;
        }

        public void cancelRequest() {
            // Advancing the sequence makes any token already handed out stale.
            requestSeq++;
            pending = false;
        }

        public boolean acceptRequest(int token) {
            if (!pending || token != requestSeq) {
                return false;
            }
            pending = false;
            // Marks a first-page response without touching items or paging state.
            reset = requestPage == 1;
            return true;
        }

        public boolean applyPage(int token, Page page) {
            if (!pending || token != requestSeq) {
                return false;
            }
            // A first-page response replaces the list instead of appending to it.
            if (requestPage == 1) {
                items.clear();
                loadedCount = 0;
            }
            items.addAll(page.items);
            // This includes filtered-out records and drives hasMore. For example, with total 45,
            // pages of 20, 20 and 5 reach 45 and end paging. With no total, a 5-record page ends
            // paging while a 20-record one does not.
            loadedCount += page.count;
            currentPage = requestPage;
            // Without a known total, a full page means more may follow
            hasMore = page.count > 0
                    && (page.total >= 0 ? loadedCount < page.total
                    : page.count >= PAGE_SIZE);
            pending = false;
            loaded = true;
            reset = false;
            return true;
        }
    }

    public static final class PointsRecord {
        public String time;
        public String desc;
        private BigDecimal points;

        public String formatPoints(String flag) {
            // Zero prints unsigned whatever the flag.
            if (points.signum() == 0) {
                return "0";
            }
            // The expend flag forces a minus even for positive stored values, so 5.500 gives -5.5,
            // while under add it gives +5.5.
            String sign = "expend".equals(flag) || points.signum() <= 0 ? "-" : "+";
            return sign + points.abs().stripTrailingZeros().toPlainString();
        }
    }
}
