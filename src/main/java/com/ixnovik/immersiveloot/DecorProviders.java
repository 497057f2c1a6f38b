package com.ixnovik.immersiveloot;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.fml.ModList;

/**
 * Compatibility rules between the Doomsday Decoration and DTC Decor block providers.
 */
public final class DecorProviders {
    public static final String DOOMSDAY = "doomsday_decoration";
    public static final String DTC_DECOR = "b7_decor";
    private static final String DTC_PREFIX = DTC_DECOR + ":";

    private DecorProviders() {
    }

    /** Whether the namespace belongs to one of the Decor providers. */
    public static boolean owner(String namespace) {
        return DOOMSDAY.equals(namespace) || DTC_DECOR.equals(namespace);
    }

    /** Maps a DTC Decor id to its Doomsday Decoration form; other ids are returned unchanged. */
    public static String legacy(String blockId) {
        // A null id passes through unchanged. Only the namespace is rewritten: "b7_decor:x"
        // becomes "doomsday_decoration:x".
        return blockId != null && blockId.startsWith(DTC_PREFIX)
                ? DOOMSDAY + ":" + blockId.substring(DTC_PREFIX.length())
                : blockId;
    }

    public static boolean is(String blockId, String doomsdayBlockId) {
        // doomsdayBlockId must not be null. blockId may be null. Comparing in the Doomsday
        // namespace lets ids from either provider match.
        return doomsdayBlockId.equals(legacy(blockId));
    }

    /** Maps a Doomsday Decoration id to DTC Decor when only DTC Decor is loaded. */
    public static String current(String blockId) {
        if (blockId == null || !blockId.startsWith(DOOMSDAY + ":")) return blockId;
        ModList mods = ModList.get();
        // The id is rewritten only when Doomsday Decoration is absent and DTC Decor is loaded.
        // With both loaded, or no mod list yet, the Doomsday id is kept.
        return mods != null && !mods.isLoaded(DOOMSDAY) && mods.isLoaded(DTC_DECOR)
                ? DTC_PREFIX + blockId.substring(DOOMSDAY.length() + 1) : blockId;
    }

    /** Adds the DTC Decor equivalent of every Doomsday Decoration id. */
    public static Set<String> withReplacements(Collection<String> ids) {
        // ids must not contain null, because startsWith throws on it. Duplicates collapse, and the
        // returned set is immutable.
        LinkedHashSet<String> unified = new LinkedHashSet<>(ids);
        for (String id : ids) {
            if (id.startsWith(DOOMSDAY + ":")) {
                unified.add(DTC_PREFIX + id.substring(DOOMSDAY.length() + 1));
            }
        }
        return Set.copyOf(unified);
    }

    /** Whether the class name is one of the plain Decor block classes. */
    public static boolean plainDecorClass(String blockClassName) {
        return "net.mcreator.doomsdaydecoration.port.PortedBlock$FacingWaterlogged".equals(blockClassName)
                || "de.morau.dtcdecor.block.DecorBlock".equals(blockClassName);
    }

    /** Whether the class name is one of the crate block classes. */
    public static boolean crateBlockClass(String blockClassName) {
        return "net.mcreator.doomsdaydecoration.block.PortedAcrateBlock".equals(blockClassName)
                || "de.morau.dtcdecor.block.CrateBlock".equals(blockClassName);
    }
}
