// Stand-in for the host's GameType, written from the project's calls.
package net.minecraft.world.level;

/** A player's game mode. */
public enum GameType {
    SURVIVAL,
    CREATIVE
}
