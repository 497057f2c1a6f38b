// Stand-in for the host's GameType, written from the project's calls.
package net.minecraft.world.level;

import java.util.Locale;

/** A player's game mode. */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The mode with the name, or the fallback for an unknown one. */
    public static GameType byName(String name, GameType fallback) {
        for (GameType type : values()) if (type.getName().equals(name)) return type;
        return fallback;
    }
}
