/*
 * Decides which armour tags are reweighted and maps a profile's protection fields to a gear-care
 * family identifier. It also turns skill ranks into integer weights: weights() passes each
 * family's rank through numerator() and reduces the results by their greatest common divisor.
 * weight() lets a reweighted entry apply its fixed value only while the wrapped entry reports
 * weight 1.
 */
package com.ixnovik.immersiveloot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Armour-loot model with no Minecraft, Survival or B7 classes: the accepted tags
 * and the fixed 1..33 weight curve.
 */
final class ArmorLootRules {
    /**
     * Sets the member limit shared by the plan, the bridge and weights(). Larger tags get no
     * reweighting.
     */
    static final int MAX_MEMBERS = 128;
    private static final String CARE = "b7_skills:";
    /**
     * Lists full namespace:path strings compared exactly against the tag location. Only these tags
     * are reweighted.
     */
    private static final Set<String> TAGS = Set.of(
            "b7_loot:loot/armor/laundry/tier_1", "b7_loot:loot/armor/laundry/tier_3",
            "b7_loot:loot/armor/law_enforcement/tier_2", "b7_loot:loot/armor/medical/tier_4",
            "b7_loot:loot/armor/medical/tier_5",
            "b7_loot:loot/armor/military/tier_2", "b7_loot:loot/armor/military/tier_3",
            "b7_loot:loot/armor/military/tier_4",
            "b7_loot:loot/armor/military/tier_5", "b7_loot:loot/armor/military/tier_6",
            "b7_loot:loot/armor/residential/tier_1",
            "b7_loot:loot/armor/residential/tier_2", "b7_loot:loot/armor/secure_safe/tier_1",
            "b7_loot:loot/armor/secure_safe/tier_2",
            "b7_loot:loot/armor/secure_safe/tier_3", "b7_loot:loot/armor/secure_safe/tier_4",
            "b7_loot:loot/armor/secure_safe/tier_5",
            "b7_loot:loot/armor/secure_safe/tier_6", "b7_loot:loot/armor/tools/tier_2",
            "b7_loot:loot/armor/tools/tier_3",
            "b7_loot:loot/armor/tools/tier_5", "b7_loot:loot/armor/travel/tier_1",
            "b7_loot:loot/armor/travel/tier_2",
            "b7_loot:loot/armor/travel/tier_3", "b7_loot:loot/armor/travel/tier_5");

    private ArmorLootRules() {}

    static boolean tagAllowed(String tag) {
        return TAGS.contains(tag);
    }

    /**
     * Protective equipment only, with a complete exact slot and no climate/marker role.
     */
    static String family(String protectionStatus, String selectorKind, boolean slot,
            boolean noRole, String cushioning, String weightClass) {
        if (!"ACTIVE".equals(protectionStatus)
                || !("EXACT_ID".equals(selectorKind) || "TAG".equals(selectorKind))
                || !slot || !noRole || "NO_PHYSICAL_ARMOR".equals(cushioning)) return "";
        return switch (weightClass) {
            case "LIGHT" -> CARE + "light_gear_care";
            case "MEDIUM" -> CARE + "medium_gear_care";
            case "HEAVY" -> CARE + "heavy_gear_care";
            default -> "";
        };
    }

    /**
     * Rank 0, a missing rank and any value outside 1..4 all map to 3. Ranks 1 to 4 step by 8, from
     * 9 up to 33.
     */
    static int numerator(int tier) {
        return switch (tier) {
            case 1 -> 9;
            case 2 -> 17;
            case 3 -> 25;
            case 4 -> 33;
            default -> 3;
        };
    }

    /**
     * Maps each family's rank to a weight numerator and divides all of them by their
     * greatest common divisor.
     */
    static List<Integer> weights(List<String> families, Map<String, Integer> ranks) {
        if (families.isEmpty() || families.size() > MAX_MEMBERS) return List.of();
        List<Integer> numerators = new ArrayList<>(families.size());
        // The divisor starts at 0 because gcd(0, v) is v, and every numerator is at least 3, so
        // the divisor never ends at 0. For example, numerators 9, 9 and 3 have divisor 3 and
        // become 3, 3 and 1.
        int divisor = 0;
        for (String family : families) {
            // An empty family skips the rank lookup and receives the rank-0 numerator.
            int value = numerator(family.isEmpty() ? 0 : ranks.getOrDefault(family, 0));
            numerators.add(value);
            divisor = gcd(divisor, value);
        }
        for (int i = 0; i < numerators.size(); i++) numerators.set(i, numerators.get(i) / divisor);
        return List.copyOf(numerators);
    }

    static int weight(int captured, int fixed) {
        // Any wrapped weight other than 1, or a fixed value outside 1..33, leaves the wrapped
        // weight unchanged.
        return captured == 1 && fixed >= 1 && fixed <= 33 ? fixed : captured;
    }

    /**
     * Implements Euclid's algorithm; gcd(x, 0) returns x.
     */
    private static int gcd(int left, int right) {
        while (right != 0) {
            int next = left % right;
            left = right;
            right = next;
        }
        return left;
    }
}
