// Stand-in for the host's LevelResource, written from the project's calls.
package net.minecraft.world.level.storage;

/** A place within a world's folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
}
