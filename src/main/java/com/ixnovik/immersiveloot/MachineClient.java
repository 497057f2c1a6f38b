/*
 * Makes the client's final call on whether a furniture window is supported and whether a profile
 * is advertised to the server. Both methods take the answer FurnitureClient already worked out and
 * return it unchanged for every profile outside b7_furniture/machine/. For machine profiles they
 * also require that MachineLoot recognises the block as a machine and can read its info.
 * ownSupports checks the live block in the client's level at the given position, while ownManifest
 * checks the block's default state looked up from the registry by the profile's block id.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's last word on machine furniture. FurnitureClient works out whether it supports a window and which
 * profiles it advertises to the server; this class passes those answers on, except for machine profiles
 * ({@code b7_furniture/machine/...}): their windows also need the block mod's machine contract, which
 * MachineLoot reads by reflection, and a machine whose contract or compartment list cannot be read is neither
 * supported nor advertised.
 */
public final class MachineClient {
    /** Profile ids of machine furniture start with this, as GuiLeer's machine previews do. */
    static final String MACHINE_PROFILES = "b7_furniture/machine/";

    private MachineClient() {
    }

    /**
     * Whether this client supports the window at the position. {@code computed} is FurnitureClient's answer; it
     * is kept for every other profile, and a machine profile also needs a readable machine at the position that
     * is its own anchor (a machine's window is opened at its anchor cell; any other cell of it is not a window).
     * False is never turned into true.
     */
    public static boolean ownSupports(boolean computed, BlockPos pos, String profileId) {
        // A false answer, a null profile id or a non-machine profile returns computed unchanged,
        // so only a machine profile that FurnitureClient already supports reaches the checks
        // below.
        if (!computed || profileId == null || !profileId.startsWith(MACHINE_PROFILES)) return computed;
        Level level = Minecraft.getInstance().level;
        // With no client level loaded there is no block to read, so a machine window is refused.
        if (level == null) return false;
        BlockState state = level.getBlockState(pos);
        // The checks run in order, so info and anchor are only consulted for a block MachineLoot
        // calls a machine.
        return MachineLoot.machine(state.getBlock()) && MachineLoot.info(state) != null
                && MachineLoot.anchor(level, pos).equals(pos);
    }

    /**
     * Whether a profile whose movement the provider draws ({@code delegated}) is advertised. Profiles with their
     * own movement are advertised from their adapted models instead, so they get false here. A machine profile
     * is advertised only while its block is a machine with a readable compartment list; without the block mod
     * MachineLoot knows no machine, so no machine profile is offered.
     */
    public static boolean ownManifest(boolean delegated, FurnitureProfile profile) {
        if (!delegated) return false;
        // Any delegated profile outside the machine prefix is advertised without further checks.
        if (!profile.id().startsWith(MACHINE_PROFILES)) return true;
        Identifier id = Identifier.tryParse(profile.blockId());
        // Identifier.tryParse gives null for a malformed block id, and such a profile is not
        // advertised.
        if (id == null) return false;
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        return block != null && MachineLoot.machine(block) && MachineLoot.info(block.defaultBlockState()) != null;
    }
}
