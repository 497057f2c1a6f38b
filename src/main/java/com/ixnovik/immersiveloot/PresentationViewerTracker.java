/*
 * Counts retains per player under each key. retain reports whether the key had no viewers before
 * the call. release reports whether it removed the last viewer and dropped the key. For example,
 * retain(k, a) gives true, a second retain(k, a) gives false, then release gives false and a
 * second release gives true.
 */
package com.ixnovik.immersiveloot;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Ref-counts viewers per presentation key. */
final class PresentationViewerTracker<K, P> {
    private final Map<K, Map<P, Integer>> viewers = new HashMap<>();

    boolean retain(K key, P player) {
        var retainers = viewers.computeIfAbsent(key, ignored -> new HashMap<>());
        boolean wasIdle = retainers.isEmpty();
        retainers.merge(player, 1, Integer::sum);
        return wasIdle;
    }

    boolean release(K key, P player) {
        var retainers = viewers.get(key);
        // Releasing an unknown key or player changes nothing and returns false.
        if (retainers == null) return false;
        Integer count = retainers.get(player);
        if (count == null) return false;
        if (count <= 1) retainers.remove(player);
        else retainers.put(player, count - 1);
        if (!retainers.isEmpty()) return false;
        viewers.remove(key);
        return true;
    }

    /**
     * Returns a snapshot, unaffected by later retain or release calls.
     */
    Set<K> keys() { return Set.copyOf(viewers.keySet()); }
    int keyCount() { return viewers.size(); }
    int viewerCount(K key) {
        var retainers = viewers.get(key);
        // Counts distinct players, not total retains.
        return retainers == null ? 0 : retainers.size();
    }
    void clear() { viewers.clear(); }
}
