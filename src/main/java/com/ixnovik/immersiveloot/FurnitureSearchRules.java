package com.ixnovik.immersiveloot;

import java.util.Set;

/** Policy: only known safe blocks may become first-search entries. */
final class FurnitureSearchRules {
    private FurnitureSearchRules() {
    }

    private static final Set<String> SAFES = Set.of(
            "doomsday_decoration:safe",
            "zcraft_decorations:sfz_baoxianxiang",
            "zcraft_decorations:sfz_baoxiangui",
            "b7_ruins:safe",
            "b7_ruins:safe_small");

    static boolean supported(String furnitureId) {
        // A null id is unsupported. Other ids are normalized through DecorProviders.legacy before
        // the lookup.
        return furnitureId != null && SAFES.contains(DecorProviders.legacy(furnitureId));
    }

    /** Maps search rank 0..5 to a percentage of a 20-tick search, rounded up to whole ticks. */
    static int durationTicks(int rank) {
        final int percent = switch (rank) {
            case 0 -> 100;
            case 1 -> 90;
            case 2 -> 80;
            case 3 -> 60;
            case 4 -> 40;
            case 5 -> 21;
            default -> throw new IllegalArgumentException("search rank");
        };
        // The percentage is rounded up to whole ticks. Rank 5 gives 21% of 20 = 4.2, which becomes
        // 5. Rank 0 gives 20.
        return (20 * percent + 99) / 100;
    }
}
