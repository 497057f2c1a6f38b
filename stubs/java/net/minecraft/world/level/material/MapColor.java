// Stand-in for the host's MapColor, written from the project's calls.
package net.minecraft.world.level.material;

/** The colour a block shows on maps. */
public final class MapColor {
    public static final MapColor NONE = new MapColor();
    public static final MapColor DEEPSLATE = new MapColor();

    /**
     * Holds no colour, unlike the game's.
     */
    private MapColor() {
    }
}
