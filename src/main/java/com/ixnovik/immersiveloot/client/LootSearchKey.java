package com.ixnovik.immersiveloot.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

/** Recognizes the search-loot key binding. */
public final class LootSearchKey {
    private static final String SEARCH_LOOT_NAME = "key.b7_settlements.search_loot";

    private LootSearchKey() {}

    /**
     * The registered mapping decides, so rebinding applies. The first mapping with that name wins.
     */
    public static boolean matches(KeyEvent event) {
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (SEARCH_LOOT_NAME.equals(mapping.getName())) return mapping.matches(event);
        }
        // Fallback key code when the mapping is not registered.
        return event.key() == 8;
    }
}
