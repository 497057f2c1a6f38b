/*
 * Reduces the non-empty slots of one or more containers to a sorted list of per-item counts plus
 * one fingerprint for the whole set. capture merges stacks with the same item and components into
 * groups and encodes each group's one-item exemplar to JSON with registry-aware ops. It digests
 * that JSON with ProfileDigests.json and passes the counts to fromCounts. fromCounts sorts them,
 * joins them into "fingerprint:count" lines and hashes the text with SHA-256.
 */
package com.ixnovik.immersiveloot;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Aggregate all slots of a set of containers into item counts keyed by a digest
 * of each encoded item stack.
 * The grouping ignores slot placement and stack splits, so moving items between
 * slots does not alter the fingerprint.
 */
final class LootInventorySnapshot {
    private LootInventorySnapshot() {
    }

    static Snapshot capture(ServerLevel level, Container container) {
        return capture(level, List.of(container));
    }

    static Snapshot capture(ServerLevel level, List<? extends Container> containers) {
        ArrayList<Group> groups = new ArrayList<>();
        for (Container container : containers)
            for (int index = 0; index < container.getContainerSize(); index++) {
                ItemStack stack = container.getItem(index);
                if (stack.isEmpty())
                    continue;
                // Linear search over the groups found so far; the match compares item and
                // components but not count, so stacks of 16 and 32 of one item land in the same
                // group.
                Group group = null;
                for (Group candidate : groups)
                    if (ItemStack.isSameItemSameComponents(candidate.exemplar, stack)) {
                        group = candidate;
                        break;
                    }
                if (group == null)
                    groups.add(new Group(stack.copyWithCount(1), stack.getCount()));
                else
                    group.count = Math.addExact(group.count, stack.getCount());
            }

        ArrayList<LootRespawnState.StackCount> counts = new ArrayList<>(groups.size());
        RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        for (Group group : groups) {
            JsonElement encoded = ItemStack.CODEC
                    .encodeStart(ops, group.exemplar).getOrThrow();
            counts.add(new LootRespawnState.StackCount(ProfileDigests.json(encoded), group.count));
        }
        counts.sort(Comparator.comparing(LootRespawnState.StackCount::fingerprint));
        return fromCounts(counts);
    }

    static Snapshot fromCounts(List<LootRespawnState.StackCount> source) {
        // Sorting a copy leaves the caller's list untouched and makes the hash independent of
        // input order; equal fingerprints keep their input order because List.sort is stable.
        ArrayList<LootRespawnState.StackCount> counts = new ArrayList<>(source);
        counts.sort(Comparator.comparing(LootRespawnState.StackCount::fingerprint));
        StringJoiner encoded = new StringJoiner("\n");
        for (LootRespawnState.StackCount count : counts)
            encoded.add(count.fingerprint() + ':' + count.count());
        return new Snapshot(counts, ProfileDigests.sha256(encoded.toString()));
    }

    record Snapshot(List<LootRespawnState.StackCount> counts, String fingerprint) {
        Snapshot {
            // List.copyOf freezes the list against later changes by the caller and rejects a null
            // list or null elements with NullPointerException.
            counts = List.copyOf(counts);
            if (fingerprint == null || fingerprint.isBlank())
                throw new IllegalArgumentException("Missing inventory fingerprint");
        }
    }

    private static final class Group {
        final ItemStack exemplar;
        int count;

        Group(ItemStack exemplar, int count) {
            this.exemplar = exemplar;
            this.count = count;
        }
    }
}
