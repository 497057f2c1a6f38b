// Stand-in for the b7_physik mod's VivecraftBridge, written from the project's calls.
package de.block7.physik.client;

import org.jspecify.annotations.Nullable;

import net.minecraft.world.phys.Vec3;

/** Positions of the VR hands. No VR runtime runs in this process, so no hand position is known. */
public final class VivecraftBridge {
    private VivecraftBridge() {
    }

    /** The main (true) or off (false) hand's position, or null when unknown. */
    public static @Nullable Vec3 hand(boolean mainHand) {
        return null;
    }
}
