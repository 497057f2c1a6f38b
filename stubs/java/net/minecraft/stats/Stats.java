// Stand-in for the host's Stats, written from the project's calls.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

/** The host's statistics that the project reads. */
public final class Stats {
    /**
     * Not registered, unlike Minecraft's CUSTOM stat type.
     */
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    /** Ticks the player has been in the game. */
    public static final Identifier PLAY_TIME = Identifier.withDefaultNamespace("play_time");

    private Stats() {
    }
}
