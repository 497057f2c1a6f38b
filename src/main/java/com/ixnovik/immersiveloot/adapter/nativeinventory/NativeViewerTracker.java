/*
 * Keeps, for each container key, a map from player to the menu that player has open on it, so
 * callers learn when a key gains its first viewer and when it loses its last. opened adds or
 * replaces an entry, so a player holds at most one menu per key. closed and removeIf strip
 * matching entries, drop keys whose viewer map becomes empty and report those keys.
 */
package com.ixnovik.immersiveloot.adapter.nativeinventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** Generic container-identity lifecycle ledger; it drives cues and transitions, never native storage. */
public final class NativeViewerTracker<K, P, M> {
    public record Viewer<K, P, M>(K key, P player, M menu) {}
    private final Map<K, Map<P, M>> viewers = new HashMap<>();

    /** @return true only for the first tracked viewer for this key. */
    public boolean opened(K key, P player, M menu) {
        var entries = viewers.computeIfAbsent(key, ignored -> new HashMap<>());
        // first is read before the put, so a player reopening on a key that is already tracked
        // gets false.
        boolean first = entries.isEmpty(); entries.put(player, menu); return first;
    }

    /** @return keys that transitioned from viewed to unviewed. */
    public List<K> closed(P player, M menu) {
        // The player is compared with equals but the menu by reference, so only the same menu
        // instance ends an entry.
        return removeIf(viewer -> Objects.equals(viewer.player(), player) && viewer.menu() == menu);
    }

    public boolean tracks(P player, M menu) {
        return viewers.values().stream().anyMatch(entries -> entries.get(player) == menu);
    }

    public List<K> removeIf(Predicate<Viewer<K, P, M>> match) {
        var vacated = new ArrayList<K>();
        var keys = viewers.entrySet().iterator();
        while (keys.hasNext()) {
            var key = keys.next(); K keyValue = key.getKey();
            key.getValue().entrySet().removeIf(entry ->
                    match.test(new Viewer<>(keyValue, entry.getKey(), entry.getValue())));
            // Keys are dropped through the iterator so the outer map can shrink during the scan.
            if (key.getValue().isEmpty()) { vacated.add(keyValue); keys.remove(); }
        }
        return List.copyOf(vacated);
    }

    /**
     * Returns a snapshot copy, so later changes to the tracker do not show in it.
     */
    public Set<K> keys() { return Set.copyOf(viewers.keySet()); }
    public void clear() { viewers.clear(); }
}
