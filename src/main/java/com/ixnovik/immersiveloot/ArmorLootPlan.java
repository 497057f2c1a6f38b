/*
 * Produces per-member weights for an armour tag from captured family strings and an evidence
 * reader. Any unusable input, failed currency check or runtime exception yields an empty list,
 * which callers treat as unit weights.
 */
package com.ixnovik.immersiveloot;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Turns the captured armour families into weights while the caller's state stays current.
 */
final class ArmorLootPlan {
    private ArmorLootPlan() {}

    static List<Integer> capture(List<String> families,
            Supplier<WeaponLootRead.Evidence> reader, BooleanSupplier current) {
        // At least two distinct families are required, because identical families give identical
        // numerators. For example, three "x" members all reduce to 1 after division by their
        // common divisor.
        if (families.isEmpty() || families.size() > ArmorLootRules.MAX_MEMBERS
                || families.stream().distinct().limit(2).count() < 2) return List.of();
        try {
            if (!current.getAsBoolean()) return List.of();
            WeaponLootRead.Evidence evidence = reader.get();
            // Currency is checked again after the read, so a change during the read discards the
            // evidence.
            if (evidence == null || !current.getAsBoolean()) return List.of();
            return ArmorLootRules.weights(families, evidence.ranks());
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }
}
