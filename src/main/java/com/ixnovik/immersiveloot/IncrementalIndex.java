package com.ixnovik.immersiveloot;

import java.util.Map;

/**
 * Incremental admission guard for the profile index.
 */
public final class IncrementalIndex {

    private IncrementalIndex() {
    }

    /**
     * Rejects a new profile that overlaps an existing profile of the same block.
     */
    public static void admitNew(Map<String, FurnitureProfile> existing, FurnitureProfile next) {
        String blockId = next.blockId();
        for (FurnitureProfile current : existing.values()) {
            if (current.blockId().equals(blockId) && overlaps(next, current)) {
                throw new IllegalArgumentException("Overlapping state profiles "
                        + next.id() + " and " + current.id());
            }
        }
    }

    /**
     * Checks whether one profile may be added under {@code resourceKey} or replace
     * the profile stored there; the entry under that key itself is not compared.
     *
     * @throws IllegalArgumentException for a hard profile limit or an overlapping selector key
     */
    public static void admit(Map<String, FurnitureProfile> index, String resourceKey, FurnitureProfile next) {
        // Replacing an existing key does not grow the index. With 4096 entries, a new key makes
        // 4097 and is rejected, while an existing key stays at 4096 and passes.
        int futureSize = index.containsKey(resourceKey) ? index.size() : index.size() + 1;
        if (futureSize > 4096) {
            throw new IllegalArgumentException("Profile limit exceeded");
        }
        String newBlockId = next.blockId();
        // Entries that come before resourceKey in the map's iteration order fail immediately,
        // naming next first. Later ones are remembered and reported after the loop, naming the
        // existing profile first. If the key is absent, every entry counts as before it. Which
        // conflicting id is reported depends on that iteration order.
        boolean beforeNewEntry = true;
        FurnitureProfile existingConflict = null;
        for (Map.Entry<String, FurnitureProfile> entry : index.entrySet()) {
            if (entry.getKey().equals(resourceKey)) {
                beforeNewEntry = false;
                continue;
            }
            FurnitureProfile existing = entry.getValue();
            if (!existing.blockId().equals(newBlockId)) {
                continue;
            }
            if (beforeNewEntry) {
                if (overlaps(next, existing)) {
                    throw new IllegalArgumentException("Overlapping state profiles "
                            + next.id() + " and " + existing.id());
                }
            } else if (existingConflict == null && overlaps(existing, next)) {
                existingConflict = existing;
            }
        }
        if (existingConflict != null) {
            throw new IllegalArgumentException("Overlapping state profiles "
                    + existingConflict.id() + " and " + next.id());
        }
    }

    /** Two profiles overlap if some pair of their variants agrees on every shared property. */
    static boolean overlaps(FurnitureProfile first, FurnitureProfile second) {
        // Properties only one variant sets never conflict. So {facing=north} overlaps {open=true}
        // but not {facing=south}, and a variant with no properties overlaps any variant. A profile
        // with no variants never overlaps.
        for (FurnitureProfile.Variant one : first.variants()) {
            for (FurnitureProfile.Variant two : second.variants()) {
                Map<String, String> properties = two.properties();
                boolean conflict = false;
                for (Map.Entry<String, String> entry : one.properties().entrySet()) {
                    if (properties.containsKey(entry.getKey())
                            && !properties.get(entry.getKey()).equals(entry.getValue())) {
                        conflict = true;
                        break;
                    }
                }
                if (!conflict) {
                    return true;
                }
            }
        }
        return false;
    }
}
