/*
 * Extends the block look ray so it can select a compartment of tall furniture through the air
 * above the furniture's own block. It reuses VehicleShapes.nearest, scanning only downward from
 * the ray, and admits only profiles that have a selector box above the top face of the block. If
 * nothing nearer is found, the earlier hit is kept unchanged.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lets the look ray hit tall furniture above its block. A wardrobe or shelf whose model rises past
 * its cell declares selector boxes above 16 pixels; a ray through that upper part, where the world
 * may hold only air, still hits the furniture and selects the compartment there.
 */
final class TallPick {
    /**
     * How many blocks a tall piece may rise above its own cell. Example: 2 covers a selector box
     * up to y 48 pixels, three blocks in all.
     */
    static final int TALL_REACH = 2;

    private TallPick() {
    }

    /**
     * The nearest hit on an upper selector box in front of the earlier hit, or the earlier hit
     * itself. Only cells below the ray need scanning, since a tall box rises from its block.
     */
    static BlockHitResult reach(BlockGetter level, Vec3 eye, Vec3 view, BlockHitResult earlier) {
        // The arguments give two blocks of downward widening, none upward or sideways. Every block
        // state is a candidate, and only profiles that pass tall are tested against the ray.
        BlockHitResult tall = VehicleShapes.nearest(level, eye, view, earlier, TALL_REACH, 0, 0,
                state -> true, TallPick::tall);
        return tall != null ? tall : earlier;
    }

    /** True when a selector box of the profile reaches above its block's top face (16 pixels). */
    static boolean tall(FurnitureProfile profile) {
        for (FurnitureProfile.Compartment compartment : profile.compartments()) {
            // Index 4 is the top (maxY) of a selector box in model pixels; VehicleShapes.local
            // reads it the same way. A box reaching to 24 counts as tall, and one ending at
            // exactly 16 does not.
            if (compartment.selectorBounds()[4] > 16.0D) {
                return true;
            }
        }
        return false;
    }
}
