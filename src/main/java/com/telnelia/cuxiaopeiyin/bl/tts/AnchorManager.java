/*
 * Keeps the app's anchor catalog (anchor list plus AnchorTypes) in memory and answers lookups,
 * pricing, filtering and search against it, falling back to a stored selected anchor and to
 * anchors bundled in the assets. A catalog load first tries a versioned on-disk cache, then runs
 * two network loads in parallel that share one CatalogRequest and are published only when both
 * succeed. Per-category loads share one request per category and merge their results into the
 * catalog. Listener lists and request state are touched only through onMain, so they are used on
 * the main thread. Any load restarts if the known resource version rises while it runs.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorCollectionBean;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorTypes;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.auth.AnchorTypesLoader;
import com.telnelia.cuxiaopeiyin.auth.DetailLoader;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.member.favorite.FavoriteManager;
import com.google.gson.Gson;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import okhttp3.Call;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Anchor catalog, resource and selection manager.
 * <p>
 * Catalog and anchor resources are cached together under the current
 * resource version.
 */
public class AnchorManager {

    /**
     * Preferences key for the JSON of the last selected AnchorDetail, written by
     * rememberSelectedAnchor and read back by loadLocalAnchor.
     */
    private static final String SELECTED_ANCHOR = "selected_anchor_v9";
    /**
     * Used when an anchor's price string is blank; e.g. 60 words passes the 20 and 50 tiers and
     * stops at "100,160", giving {160, 100}.
     */
    private static final String DEFAULT_PRICE = "20,40|50,80|100,160|300,240|1000,400|5000,560|20000,1040";
    /**
     * Rows are indexed by the category that createAnchors computes: 0 man, 1 woman, 2 child, 3
     * foreign man, 4 foreign woman; icons within a row are handed out in turn.
     */
    private static final int[][] ICONS = {
            {R.mipmap.man_1, R.mipmap.man_2, R.mipmap.man_3, R.mipmap.man_4, R.mipmap.man_5,
                    R.mipmap.man_6, R.mipmap.man_7, R.mipmap.man_8, R.mipmap.man_9},
            {R.mipmap.woman_1, R.mipmap.woman_2, R.mipmap.woman_3, R.mipmap.woman_4,
                    R.mipmap.woman_5, R.mipmap.woman_6, R.mipmap.woman_7, R.mipmap.woman_8,
                    R.mipmap.woman_9, R.mipmap.woman_10, R.mipmap.woman_11, R.mipmap.woman_12,
                    R.mipmap.woman_13, R.mipmap.woman_14, R.mipmap.woman_15, R.mipmap.woman_16,
                    R.mipmap.woman_17, R.mipmap.woman_18},
            {R.mipmap.child_1, R.mipmap.child_2, R.mipmap.child_3, R.mipmap.child_4},
            {R.mipmap.f_man_1, R.mipmap.f_man_2},
            {R.mipmap.f_woman_1, R.mipmap.f_woman_2},
    };

    private final Context context;
    private final Handler main;
    /**
     * Holds catalogs and category lists keyed by resource version.
     */
    private final AnchorResourceCache cache;
    private final Gson gson;
    /**
     * One-shot waiters for the next catalog result; cleared on every notify.
     */
    private final List<ILoadListener> catalogListeners = new ArrayList<>();
    /**
     * Listeners waiting on an in-flight load, keyed by category; a key is present only while that
     * category is loading.
     */
    private final Map<String, List<AnchorListListener>> categoryListeners = new HashMap<>();
    /**
     * Anchors read from assets at construction, used when the catalog is empty or has no match.
     */
    private final List<Anchor> bundled;

    /**
     * Always replaced by a new list, never changed in place, so readers iterate a stable snapshot.
     */
    private volatile List<Anchor> anchors = Collections.emptyList();
    private volatile AnchorTypes anchorTypes;
    private volatile Anchor selectedAnchor;
    /**
     * Non-null while a network catalog load is in flight; used to drop duplicate starts and stale
     * callbacks.
     */
    private CatalogRequest activeCatalog;
    /**
     * Stays -1 until the first publish, so the first beginCatalog never short-cuts on an old
     * version.
     */
    private int catalogVersion = -1;
    /**
     * True until a catalog is published, then true only if it holds an anchor with id "al_sijia".
     */
    public volatile boolean isSiJiaEnable = true;

    private static volatile AnchorManager instance;

    public interface ILoadListener {
        void onLoadFinish();
        void onLoadFail();
    }

    public interface AnchorListListener {
        void onSuccess(List<Anchor> list);
        void onFailed(String msg);
    }

    /**
     * Pairs both network calls with their results so failCatalog can cancel both and
     * completeCatalog can wait until both types and details are set.
     */
    private static final class CatalogRequest {
        final int version;
        Call categories;
        Call resources;
        AnchorTypes types;
        List<AnchorDetail> details;

        CatalogRequest(int version) {
            this.version = version;
        }
    }

    /**
     * gson must exist before readBundledAnchors and loadLocalAnchor, which parse with it. Whatever
     * catalog the cache returns for version 0 is published right away so lookups have data before
     * the network answers. beginCatalog is posted rather than called, so it runs on the main
     * thread after construction.
     */
    private AnchorManager() {
        context = MyApplication.getContext();
        main = new Handler(Looper.getMainLooper());
        cache = new AnchorResourceCache(new File(context.getCacheDir(), "anchor_resources_v9"));
        gson = new Gson();
        bundled = readBundledAnchors();
        loadLocalAnchor();

        AnchorResourceCache.Catalog ready = cache.getCatalog(0);
        if (ready != null) publish(ready.types, ready.anchors, ready.version);
        main.post(this::beginCatalog);
    }

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static AnchorManager instance() {
        if (instance == null) {
            synchronized (AnchorManager.class) {
                if (instance == null) instance = new AnchorManager();
            }
        }
        return instance;
    }

    public Anchor getAnchorById(String id) {
        String anchorId = normalizeId(id);
        SettingsStore config = SettingsStore.getInstance();
        // For the configured default id, the configured default name is used to pick among anchors
        // that share that id.
        if (anchorId != null && anchorId.equals(normalizeId(config.getDefaultAnchorId()))) {
            Anchor configured = getAnchorByIdAndName(anchorId, config.getVoicePersonName());
            if (configured != null) return configured;
        }
        // Catalog first, then bundled; unlike the id-and-name lookup, the selected anchor is not
        // checked here.
        Anchor anchor = findById(anchors, anchorId);
        return anchor != null ? anchor : findById(bundled, anchorId);
    }

    /**
     * Search order is catalog, then the remembered selected anchor, then bundled, so a selected
     * anchor still resolves when the catalog lacks it.
     */
    public Anchor getAnchorByIdAndName(String id, String name) {
        String anchorId = normalizeId(id);
        Anchor anchor = findByIdAndName(anchors, anchorId, name);
        if (anchor != null) return anchor;
        Anchor selected = selectedAnchor;
        if (selected != null && matches(selected, anchorId, name)) return selected;
        return findByIdAndName(bundled, anchorId, name);
    }

    /**
     * Exact, case-sensitive name match in the same order as getAnchorByIdAndName; the first match
     * wins.
     */
    public Anchor getAnchorByName(String name) {
        for (Anchor anchor : anchors) {
            if (anchor.getDetail().getAnchor().getName().equals(name)) return anchor;
        }
        Anchor selected = selectedAnchor;
        if (selected != null && selected.getDetail().getAnchor().getName().equals(name)) {
            return selected;
        }
        for (Anchor anchor : bundled) {
            if (anchor.getDetail().getAnchor().getName().equals(name)) return anchor;
        }
        return null;
    }

    /**
     * Rows whose anchor cannot be resolved are left out, so the result can be shorter than the
     * stored collection.
     */
    public List<Anchor> getAnchorCollectionsFromDbList() {
        List<Anchor> collections = new ArrayList<>();
        for (AnchorCollectionBean bean : FavoriteManager.getInstance().getFavorites()) {
            Anchor anchor = getAnchorByIdAndName(bean.getAnchorId(), bean.getName());
            if (anchor != null) collections.add(anchor);
        }
        return collections;
    }

    public String getAnchorNameById(String id) {
        Anchor anchor = getAnchorById(id);
        return anchor != null ? anchor.getDetail().getAnchor().getName()
                : SettingsStore.getInstance().getVoicePersonName();
    }

    /**
     * Price tiers are "words,price" pairs separated by '|', with ascending word counts.
     * Returns {price, tierWords} of the first tier covering the given word count, the last
     * tier if none does, or the default record price for malformed tiers.
     */
    public int[] getAnchorPriceById(String name, int words) {
        // The second element is 1 so callers always get a tier size, even when the anchor is
        // unknown or the word count is not positive.
        int[] fallback = {RemoteConfig.getInstance(context).getRecordPrice(), 1};
        Anchor anchor = getAnchorByName(name);
        if (anchor == null || words <= 0) return fallback;

        String config = anchor.getDetail().getAnchor().getPrice();
        if (config == null || config.trim().isEmpty()) config = DEFAULT_PRICE;
        int price = 0;
        int previousTotal = 0;
        try {
            for (String part : config.split("\\|")) {
                String[] tier = part.split(",");
                if (tier.length != 2) return fallback;
                int total = Integer.parseInt(tier[0].trim());
                price = Integer.parseInt(tier[1].trim());
                // Tiers must rise strictly and prices cannot be negative; "50,80|20,40" fails at
                // the second tier and returns fallback.
                if (total <= previousTotal || price < 0) return fallback;
                if (words <= total) return new int[]{price, total};
                previousTotal = total;
            }
        } catch (NumberFormatException ignored) {
            return fallback;
        }
        // Reached only when words exceed every tier; with DEFAULT_PRICE and 25000 words this gives
        // {1040, 20000}.
        return new int[]{price, previousTotal};
    }

    public AnchorTypes getAnchorTypes() {
        return anchorTypes;
    }

    public List<Anchor> getAnchors() {
        // A copy, so callers may change it; bundled anchors stand in until a catalog is published.
        return new ArrayList<>(anchors.isEmpty() ? bundled : anchors);
    }

    /**
     * Only the loaded catalog is searched, not bundled anchors, so this is empty before the first
     * publish.
     */
    public List<Anchor> getAnchorsByType(String type) {
        List<Anchor> selected = new ArrayList<>();
        for (Anchor anchor : anchors) {
            if (hasType(anchor, type)) selected.add(anchor);
        }
        return selected;
    }

    /**
     * The id is compared as given, without the yzs-to-xzs mapping; a miss returns 0, the same as a
     * match on the first entry.
     */
    public int getPositionById(String id) {
        List<Anchor> source = getAnchors();
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).getDetail().getAnchor().getId().equals(id)) return i;
        }
        return 0;
    }

    public List<Anchor> getShowAnchors(String type) {
        return visible(getAnchorsByType(type));
    }

    public boolean isEmotion(Anchor anchor) {
        // Type "9" alone is not enough; the anchor also needs at least one sample.
        return hasType(anchor, "9") && !anchor.getDetail().getSample().isEmpty();
    }

    public void loadAnchors() {
        onMain(this::beginCatalog);
    }

    public void loadAnchorsByCategory(final String category, final AnchorListListener listener) {
        onMain(() -> addCategoryListener(category, listener));
    }

    public void loadData(final ILoadListener listener) {
        onMain(() -> addCatalogListener(listener));
    }

    /**
     * Any parse failure, or a detail that createAnchors drops for a missing id or name, leaves
     * selectedAnchor unchanged.
     */
    public void loadLocalAnchor() {
        try {
            String json = (String) SharedPrefs.get(context, SELECTED_ANCHOR, "");
            AnchorDetail detail = gson.fromJson(json, AnchorDetail.class);
            if (detail == null || detail.getAnchor() == null) return;
            List<Anchor> local = createAnchors(Collections.singletonList(detail));
            if (!local.isEmpty()) selectedAnchor = local.get(0);
        } catch (RuntimeException ignored) {
        }
    }

    public void rememberSelectedAnchor(Anchor anchor) {
        selectedAnchor = anchor;
        // Persists only the detail; the icon is assigned again by createAnchors when it is read
        // back.
        SharedPrefs.put(context, SELECTED_ANCHOR, gson.toJson(anchor.getDetail()));
    }

    public void removeLoadListener(final ILoadListener listener) {
        onMain(() -> removeCatalogListener(listener));
    }

    /**
     * Case-sensitive substring match over visible catalog anchors only; a null or blank query
     * returns an empty list.
     */
    public List<Anchor> searchByName(String name) {
        List<Anchor> matched = new ArrayList<>();
        String query = name == null ? "" : name.trim();
        if (query.isEmpty()) return matched;
        for (Anchor anchor : visible(anchors)) {
            if (anchor.getDetail().getAnchor().getName().contains(query)) matched.add(anchor);
        }
        return matched;
    }

    private void beginCatalog() {
        // A load is already running; listeners added before this call are notified when it ends.
        if (activeCatalog != null) return;
        int version = knownVersion();
        // The catalog in memory is already at the known version or newer, so waiters are answered
        // at once.
        if (anchorTypes != null && catalogVersion >= version) {
            notifyCatalogListeners(true);
            return;
        }

        AnchorResourceCache.Catalog cached = cache.getCatalog(version);
        if (cached != null) {
            publish(cached.types, cached.anchors, cached.version);
            notifyCatalogListeners(true);
            return;
        }

        // Both calls share this request, and its callbacks may arrive in either order;
        // completeCatalog acts only when the second half lands.
        CatalogRequest request = new CatalogRequest(version);
        activeCatalog = request;
        request.categories = new AnchorTypesLoader(context).load(new AnchorTypesLoader.Callback() {
            @Override
            public void onSuccess(AnchorTypes types) {
                request.types = types;
                completeCatalog(request);
            }

            @Override
            public void onFailed(String message) {
                failCatalog(request);
            }
        });
        request.resources = new DetailLoader(context).load(null, new DetailLoader.Callback() {
            @Override
            public void onSuccess(List<AnchorDetail> details) {
                request.details = details;
                completeCatalog(request);
            }

            @Override
            public void onFailed(String message) {
                failCatalog(request);
            }
        });
    }

    private void completeCatalog(CatalogRequest request) {
        // Ignores a half-finished request, and any request that has been failed or replaced.
        if (activeCatalog != request || request.types == null || request.details == null) return;
        activeCatalog = null;
        int latest = knownVersion();
        // The version rose during the load, so the result is discarded and a new load starts;
        // queued listeners stay registered for it.
        if (latest > request.version) {
            beginCatalog();
            return;
        }
        cache.putCatalog(request.version, request.types, request.details);
        publish(request.types, request.details, request.version);
        notifyCatalogListeners(true);
    }

    private void failCatalog(CatalogRequest request) {
        if (activeCatalog != request) return;
        activeCatalog = null;
        // Cancels both calls, since one failure voids the whole catalog; a late callback from the
        // other call is ignored by the activeCatalog check.
        if (request.categories != null) request.categories.cancel();
        if (request.resources != null) request.resources.cancel();
        if (knownVersion() > request.version) {
            beginCatalog();
            return;
        }
        notifyCatalogListeners(false);
    }

    private void beginCategory(String category) {
        int version = knownVersion();
        // A cache hit completes synchronously, before this method returns.
        List<AnchorDetail> cached = cache.getCategory(category, version);
        if (cached != null) {
            completeCategory(category, version, cached, null);
            return;
        }
        new DetailLoader(context).load(category, new DetailLoader.Callback() {
            @Override
            public void onSuccess(List<AnchorDetail> details) {
                completeCategory(category, version, details, null);
            }

            @Override
            public void onFailed(String message) {
                completeCategory(category, version, null, message);
            }
        });
    }

    private void completeCategory(String category, int version, List<AnchorDetail> details,
                                  String message) {
        // A stale result is dropped and the category is fetched again under the newer version; its
        // listeners keep waiting.
        if (knownVersion() > version) {
            beginCategory(category);
            return;
        }
        // Removed before notifying, so a listener that asks again from its callback starts a new
        // load instead of joining a finished one.
        List<AnchorListListener> listeners = categoryListeners.remove(category);
        if (details == null) {
            for (AnchorListListener listener : listeners) listener.onFailed(message);
            return;
        }
        // The cache is written only when the result came from the network, not when it came from
        // the cache.
        if (cache.getCategory(category, version) == null) {
            cache.putCategory(category, version, details);
        }
        List<Anchor> resolved = createAnchors(details);
        // Merged in with full details, but listeners get only the filtered copy of this category.
        mergeCategory(resolved);
        List<Anchor> visible = visible(resolved);
        for (AnchorListListener listener : listeners) listener.onSuccess(visible);
    }

    /**
     * Replaces the whole catalog, so entries added by earlier category merges are dropped until
     * those categories load again.
     */
    private void publish(AnchorTypes types, List<AnchorDetail> details, int version) {
        List<Anchor> resolved = createAnchors(details);
        isSiJiaEnable = findById(resolved, "al_sijia") != null;
        anchors = resolved;
        anchorTypes = types;
        catalogVersion = version;
    }

    /**
     * Anchors match on id plus name; a match replaces the old entry in its slot but keeps the old
     * icon so icons stay stable, and new anchors are appended at the end.
     */
    private void mergeCategory(List<Anchor> detailed) {
        List<Anchor> merged = new ArrayList<>(anchors);
        Map<String, Integer> positions = new HashMap<>();
        for (int i = 0; i < merged.size(); i++) {
            positions.put(identity(merged.get(i)), i);
        }
        for (Anchor anchor : detailed) {
            Integer position = positions.get(identity(anchor));
            if (position == null) {
                merged.add(anchor);
            } else {
                anchor.setIcon(merged.get(position).getIcon());
                merged.set(position, anchor);
            }
        }
        anchors = merged;
    }

    /**
     * Drops details without an id or name and fills a missing language with "zh" and a missing
     * sample with an empty list, changing the passed details in place. Icon counters start fresh
     * on every call, so icons depend on order within the list: the 19th woman gets counters[1] =
     * 18, and 18 % 18 = 0 gives woman_1.
     */
    private List<Anchor> createAnchors(List<AnchorDetail> details) {
        List<Anchor> result = new ArrayList<>();
        int[] counters = new int[ICONS.length];
        for (AnchorDetail detail : details) {
            AnchorDetail.AnchorBean data = detail.getAnchor();
            if (data.getId() == null || data.getName() == null) continue;
            if (data.getLg() == null) data.setLg("zh");
            if (detail.getSample() == null) detail.setSample(Collections.emptyList());

            Anchor anchor = new Anchor(detail);
            int category;
            if (anchor.isChild()) {
                category = 2;
            } else if (anchor.isForeigner()) {
                category = anchor.isMan() ? 3 : 4;
            } else {
                category = anchor.isMan() ? 0 : 1;
            }
            anchor.setIcon(ICONS[category][counters[category]++ % ICONS[category].length]);
            result.add(anchor);
        }
        return result;
    }

    private List<Anchor> readBundledAnchors() {
        List<AnchorDetail> details = new ArrayList<>();
        // One JSON object per line; only entries whose getVaild() is "1" are kept.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("anchors.data"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                AnchorDetail detail = gson.fromJson(line, AnchorDetail.class);
                if (detail != null && detail.getAnchor() != null
                        && "1".equals(detail.getAnchor().getVaild())) {
                    details.add(detail);
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return createAnchors(details);
    }

    /**
     * Passes the larger of the configured version and the published version to the cache, then
     * returns whatever version the cache reports, so the version used never lags behind what has
     * already been published.
     */
    private int knownVersion() {
        int version = RemoteConfig.getInstance(context).getAnchorDetailVersion();
        cache.updateVersion(Math.max(version, catalogVersion));
        return cache.getVersion();
    }

    private List<Anchor> visible(List<Anchor> source) {
        // Unless "isShowYZS" is set, anchors whose id starts with "xzs_" are hidden.
        boolean showChild = (boolean) SharedPrefs.get(context, "isShowYZS", false);
        if (showChild) return new ArrayList<>(source);
        List<Anchor> visible = new ArrayList<>();
        for (Anchor anchor : source) {
            if (!anchor.getDetail().getAnchor().getId().startsWith("xzs_")) visible.add(anchor);
        }
        return visible;
    }

    private void addCategoryListener(String category, AnchorListListener listener) {
        // The category must be all digits; anything else, null included, fails at once and starts
        // no load.
        if (category == null || !category.matches("[0-9]+")) {
            listener.onFailed("主播分类无效，请重试");
            return;
        }
        List<AnchorListListener> listeners = categoryListeners.get(category);
        // A load for this category is in flight, so the listener just joins it.
        if (listeners != null) {
            listeners.add(listener);
            return;
        }
        listeners = new ArrayList<>();
        listeners.add(listener);
        categoryListeners.put(category, listeners);
        beginCategory(category);
    }

    private void addCatalogListener(ILoadListener listener) {
        // Duplicate listeners are ignored, and a null listener still starts a load.
        if (listener != null && !catalogListeners.contains(listener)) catalogListeners.add(listener);
        beginCatalog();
    }

    private void removeCatalogListener(ILoadListener listener) {
        catalogListeners.remove(listener);
    }

    private void notifyCatalogListeners(boolean success) {
        // Listeners are one-shot; the list is copied and cleared first so callbacks can add or
        // remove listeners safely.
        List<ILoadListener> snapshot = new ArrayList<>(catalogListeners);
        catalogListeners.clear();
        for (ILoadListener listener : snapshot) {
            if (success) listener.onLoadFinish();
            else listener.onLoadFail();
        }
    }

    private void onMain(Runnable task) {
        // Runs inline when already on the main thread, which keeps cache hits synchronous for
        // main-thread callers.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else main.post(task);
    }

    private Anchor findById(List<Anchor> source, String id) {
        for (Anchor anchor : source) {
            if (anchor.getDetail().getAnchor().getId().equals(id)) return anchor;
        }
        return null;
    }

    private Anchor findByIdAndName(List<Anchor> source, String id, String name) {
        for (Anchor anchor : source) {
            if (matches(anchor, id, name)) return anchor;
        }
        return null;
    }

    private boolean matches(Anchor anchor, String id, String name) {
        return anchor.getDetail().getAnchor().matchesIdentity(id, name);
    }

    // Ids with the "yzs" prefix are looked up under the "xzs" prefix.
    private String normalizeId(String id) {
        return id != null && id.startsWith("yzs") ? "xzs" + id.substring(3) : id;
    }

    private String identity(Anchor anchor) {
        AnchorDetail.AnchorBean data = anchor.getDetail().getAnchor();
        // The newline separator keeps different id and name pairs from joining into the same key.
        return data.getId() + "\n" + data.getName();
    }

    private boolean hasType(Anchor anchor, String type) {
        String types = anchor.getDetail().getAnchor().getType();
        // Types are a comma-separated list matched exactly, so "1,9" has type "9" but "19" does
        // not.
        return types != null && Arrays.asList(types.split(",")).contains(type);
    }
}
