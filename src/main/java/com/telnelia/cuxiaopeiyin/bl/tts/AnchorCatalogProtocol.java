/*
 * Converts anchor catalog response bodies into AnchorTypes and AnchorDetail models. Every body
 * first goes through response, which rejects it unless its "code" reads "0". The types method then
 * walks the "data" array of categories, and resources walks "data.list", building each anchor
 * through voice. Malformed or duplicate entries are skipped one by one. An empty outcome or any
 * runtime error becomes an IllegalArgumentException carrying a user-facing retry message. Every
 * string is read through text, which returns the trimmed value, or "" when the key is missing or
 * fails the value check.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;

public final class AnchorCatalogProtocol {
    private AnchorCatalogProtocol() {}

    /**
     * A protocol-relative icon such as "//x/a.png" always gets "https:" added in front. An empty
     * prefix, an empty icon or an absolute http(s) icon is returned unchanged. Otherwise the
     * slashes at the join are collapsed, e.g. prefix "img//" and icon "/a.png" give "img/a.png".
     */
    private static String avatar(String prefix, String icon) {
        if (icon.startsWith("//")) return "https:" + icon;
        if (prefix.isEmpty() || icon.isEmpty() || icon.startsWith("http://") || icon.startsWith("https://"))
            return icon;
        return prefix.replaceAll("/+$", "") + "/" + icon.replaceAll("^/+", "");
    }

    /**
     * Strict mode returns an empty list, rather than throwing, when every list entry is hidden.
     */
    public static List<AnchorDetail> categoryResources(String body) {
        return resources(body, true);
    }

    /**
     * Splits on commas, trims each part and drops empty parts and repeats, keeping the first-seen
     * order, e.g. " a, b,,a " becomes "a,b", and an empty input gives "".
     */
    private static String normalizeTypes(String value) {
        Set<String> parts = new LinkedHashSet<>();
        for (String part : value.split(","))
            if (!(part = part.trim()).isEmpty()) parts.add(part);
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) out.append(',');
            out.append(part);
        }
        return out.toString();
    }

    /**
     * Non-strict mode throws whenever no usable anchor remains.
     */
    public static List<AnchorDetail> resources(String body) {
        return resources(body, false);
    }

    private static JsonObject response(String body) {
        JsonObject root = new JsonParser().parse(body).getAsJsonObject();
        // A missing code also fails here, since text returns "" for it.
        if (!"0".equals(text(root, "code"))) throw new IllegalArgumentException();
        return root;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString().trim();
    }

    public static AnchorTypes types(String body) {
        try {
            List<AnchorTypes.ItemsBean> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (JsonElement value : response(body).getAsJsonArray("data")) {
                if (!value.isJsonObject()) continue;
                JsonObject item = value.getAsJsonObject();
                String id = text(item, "id"), name = text(item, "elegantName");
                // elegantName is preferred, and categoryName is used only when elegantName is
                // empty.
                if (name.isEmpty()) name = text(item, "categoryName");
                // The id must be all digits, so "12" passes while "12a" and "" are skipped; a
                // repeated id is dropped because seen.add returns false for it.
                if (!id.matches("[0-9]+") || name.isEmpty() || !seen.add(id)) continue;
                AnchorTypes.ItemsBean entry = new AnchorTypes.ItemsBean();
                entry.setId(id);
                entry.setName(name);
                entry.setType(normalizeTypes(text(item, "categoryType")));
                entry.setTag(text(item, "tag"));
                out.add(entry);
            }
            // A body with no usable category is rejected, and the catch below wraps that
            // rejection.
            if (out.isEmpty()) throw new IllegalArgumentException();
            AnchorTypes result = new AnchorTypes();
            result.setStatus("0");
            result.setItems(out);
            return result;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("主播分类数据异常，请重试", e);
        }
    }

    /**
     * The caller has already checked id and name. The sample list is never null: it is empty when
     * "samples" is absent or has no entry with a sampleurl.
     */
    private static AnchorDetail voice(JsonObject item, String prefix, String id, String name) {
        AnchorDetail.AnchorBean anchor = new AnchorDetail.AnchorBean();
        anchor.setId(id);
        anchor.setName(name);
        anchor.setType(normalizeTypes(text(item, "type")));
        anchor.setUrl(text(item, "introduceurl"));
        anchor.setDesc(text(item, "description"));
        anchor.setIntroduce(text(item, "introduce"));
        anchor.setCharacter(text(item, "character"));
        anchor.setGender(text(item, "gender"));
        String language = text(item, "lg");
        // A missing or blank "lg" defaults to "zh".
        anchor.setLg(language.isEmpty() ? "zh" : language);
        // resources only passes entries whose vaild is "1", so the value is fixed here.
        anchor.setVaild("1");
        anchor.setIssvip(text(item, "issvip"));
        anchor.setTag(text(item, "tag"));
        anchor.setIcon(avatar(prefix, text(item, "icon")));
        anchor.setPrice(text(item, "price"));
        List<AnchorDetail.SampleBean> samples = new ArrayList<>();
        JsonElement list = item.get("samples");
        if (list != null && list.isJsonArray()) for (JsonElement value : list.getAsJsonArray()) {
            if (!value.isJsonObject()) continue;
            JsonObject object = value.getAsJsonObject();
            String url = text(object, "sampleurl");
            if (url.isEmpty()) continue;
            AnchorDetail.SampleBean sample = new AnchorDetail.SampleBean();
            sample.setUrl(url);
            sample.setName(text(object, "name"));
            sample.setDesc(text(object, "desc"));
            sample.setStyle(text(object, "style"));
            sample.setDegree(text(object, "degree"));
            samples.add(sample);
        }
        AnchorDetail result = new AnchorDetail();
        result.setAnchor(anchor);
        result.setSample(samples);
        return result;
    }

    private static List<AnchorDetail> resources(String body, boolean strict) {
        try {
            JsonObject data = response(body).getAsJsonObject("data");
            JsonArray values = data.getAsJsonArray("list");
            // When "total" is present and passes the check, a total above the list size rejects
            // the body, e.g. a total of 30 with 20 entries throws.
            if (data.has("total") && !data.get("total").isJsonNull()
                    && data.get("total").getAsInt() > values.size()) throw new IllegalArgumentException();
            // An empty prefix leaves icons as they are, apart from the "//" case.
            String prefix = text(data, "avatarUrlPrefix");
            List<AnchorDetail> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Only a vaild of exactly "0" counts as hidden; other non-"1" values are skipped
            // without being counted.
            int hidden = 0;
            for (JsonElement value : values) {
                if (!value.isJsonObject()) continue;
                JsonObject item = value.getAsJsonObject();
                String status = text(item, "vaild");
                if (!"1".equals(status)) {
                    if ("0".equals(status)) hidden++;
                    continue;
                }
                String id = text(item, "anchorid"), name = text(item, "name");
                // Duplicates are keyed on the id and the name together, so one id with two
                // different names yields two anchors.
                if (id.isEmpty() || name.isEmpty() || !seen.add(id + "\n" + name)) continue;
                out.add(voice(item, prefix, id, name));
            }
            // In strict mode, three entries that are all vaild "0" give an empty list, and so does
            // an empty list (hidden 0 equals size 0). Non-strict mode always throws on an empty
            // result.
            if (out.isEmpty() && (!strict || hidden != values.size()))
                throw new IllegalArgumentException();
            return out;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("主播资源数据异常，请重试", e);
        }
    }
}
