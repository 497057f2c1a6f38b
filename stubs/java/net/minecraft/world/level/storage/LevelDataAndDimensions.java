// Stand-in for the host's LevelDataAndDimensions, written from the project's calls.
package net.minecraft.world.level.storage;

/** The settings of a world and its dimensions. */
public final class LevelDataAndDimensions {
    private LevelDataAndDimensions() {
    }

    /** The settings a new world is made with: the stand-in's worlds differ only in their name. */
    public record WorldDataAndGenSettings(String levelName) {
    }
}
