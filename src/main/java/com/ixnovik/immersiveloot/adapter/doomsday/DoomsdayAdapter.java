package com.ixnovik.immersiveloot.adapter.doomsday;

import com.ixnovik.immersiveloot.adapter.ContentAdapter;

import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;

/** Decides which Doomsday blocks use the native crate inventory and which mechanism DIL owns. */
public final class DoomsdayAdapter implements ContentAdapter {
    private final String modId;
    /**
     * Null until the first ownMechanism query for a block in this namespace, then cached.
     */
    private Boolean providerAnimates;

    public DoomsdayAdapter() {
        this("doomsday_decoration");
    }

    public DoomsdayAdapter(String modId) {
        this.modId = modId;
    }

    @Override
    public String modId() {
        return modId;
    }

    @Override
    public boolean usesNativeInventory(Identifier blockId) {
        // Only the acrate in this adapter's own namespace uses the native inventory.
        return blockId.toString().equals(modId + ":acrate");
    }

    @Override
    public boolean ownMechanism(Identifier blockId) {
        // Only blocks in this provider's namespace are handled.
        if (!blockId.getNamespace().equals(modId())) {
            return false;
        }
        // If the provider declares its own mechanism, DIL keeps only the acrate. Otherwise it owns
        // every block in the namespace.
        return !providerAnimates() || blockId.getPath().equals("acrate");
    }

    /** Whether the provider declares its own mechanism in its mod properties; read once. */
    private boolean providerAnimates() {
        if (providerAnimates == null) {
            providerAnimates = declaresOwnMechanism(modId);
        }
        return providerAnimates;
    }

    static boolean declaresOwnMechanism(String providerId) {
        try {
            return ModList.get().getModContainerById(providerId)
                    .map(mod -> String.valueOf(mod.getModInfo().getModProperties().get("own_mechanism")))
                    .map(Boolean::parseBoolean)
                    .orElse(false);
        } catch (LinkageError | RuntimeException ignored) {
            // A missing or unreadable provider manifest is treated as no declared mechanism.
            return false;
        }
    }
}
