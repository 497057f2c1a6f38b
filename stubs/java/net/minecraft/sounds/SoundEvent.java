// Stand-in for the host's SoundEvent, written from the project's calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        // Holds no optional fixed range, unlike Minecraft's.
        return new SoundEvent(location);
    }
}
