package com.ixnovik.immersiveloot;

/**
 * Loot decisions for trash dumpsters.
 */
final class DumpsterSeedLootRules {
    private DumpsterSeedLootRules() { }

    /** Recognises only the single-compartment trashcan_4 dumpster profile. */
    static boolean measuredDumpster(FurnitureProfile profile, int compartment, String blockId) {
        // Profile id, provider-neutral block id, and the caller's exact block id must all agree.
        // Only compartment 0 qualifies.
        if (profile == null || compartment != 0 || !"trashcan_4".equals(profile.id())
                || !DecorProviders.is(profile.blockId(), "doomsday_decoration:trashcan_4")
                || !profile.blockId().equals(blockId) || profile.compartments().size() != 1) {
            return false;
        }
        FurnitureProfile.Compartment slots = profile.compartments().get(0);
        // The single compartment must be "interior" with exactly 18 slots and "trash" loot.
        return "interior".equals(slots.id()) && slots.slots() == 18 && "trash".equals(slots.lootProfile());
    }

    /** Only branches 2 and 3 get seed loot weight. */
    static int seedBranchWeight(int branch) {
        // Every other branch gets weight 0.
        return branch == 2 || branch == 3 ? 8 : 0;
    }

    /** Items treated as plantable. */
    static boolean mappedPlantable(String rootItem) {
        return "minecraft:potato".equals(rootItem) || "minecraft:pumpkin_seeds".equals(rootItem);
    }
}
