/*
 * Computes salvage reward amounts from a rank between 0 and 5, which is read from skill evidence
 * under ROLE.
 */
package com.ixnovik.immersiveloot;

final class FieldSalvageRules {
    static final String ROLE = "b7_skills:field_foresight";
    static final String CART = "doomsday_decoration:shopping_cart";

    private FieldSalvageRules() {}

    /**
     * Rank 0 yields nothing, and from rank 1 the amount is 5 plus floor, so floor 3 gives 8; floor
     * must be 0 to 10.
     */
    static int money(int rank, int floor) {
        if (rank < 0 || rank > 5 || floor < 0 || floor >= 11) {
            throw new IllegalArgumentException("cart find");
        }
        return rank < 1 ? 0 : 5 + floor;
    }

    static int steel(int rank, int slot) {
        if (rank < 0 || rank > 5 || slot < 0 || slot >= 2) {
            throw new IllegalArgumentException("cart steel");
        }
        // Ranks below 2 yield nothing; otherwise slot 0 gives 1 and slot 1 gives 2.
        return rank < 2 ? 0 : 1 + slot;
    }

    static int rank(CarefulStrippingSkillBridge.Evidence evidence) {
        // Missing evidence, or evidence without a ROLE entry, means rank 0.
        return evidence == null ? 0 : evidence.ranks().getOrDefault(ROLE, 0);
    }
}
