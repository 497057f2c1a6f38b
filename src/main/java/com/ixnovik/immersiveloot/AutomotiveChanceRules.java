/*
 * Recognises automotive bonus rolls by table name and exact base chance, then scales those chances
 * by a skill level. slot() returns bit 1 or 2 for the two known chances of each table.
 * probability() returns base unchanged for unknown rolls and for levels outside 1..5.
 */
package com.ixnovik.immersiveloot;

/**
 * Table and bonus decisions with no Minecraft classes.
 */
final class AutomotiveChanceRules {
    private AutomotiveChanceRules() {}

    /**
     * Uses exact float equality, so any other base value gives slot 0.
     */
    static int slot(String table, float base) {
        return switch (table) {
            case "automotive_vehicle_bonus" ->
                    base == 0.04F ? 1 : base == 0.01F ? 2 : 0;
            case "automotive_passenger_vehicle_bonus" ->
                    base == 0.035F ? 1 : base == 0.006F ? 2 : 0;
            case "automotive_workshop_bonus" ->
                    base == 0.01F ? 1 : base == 0.0015F ? 2 : 0;
            case "automotive_repair_shop_bonus" ->
                    base == 0.025F ? 1 : base == 0.006F ? 2 : 0;
            case "automotive_industrial_bonus" ->
                    base == 0.015F ? 1 : base == 0.004F ? 2 : 0;
            default -> 0;
        };
    }

    static float probability(String table, float base, int level) {
        if (level < 1 || level > 5 || slot(table, base) == 0) return base;
        // Each level adds 20% of the base chance.
        return (float)(base * (1D + 0.2D * level));
    }
}
