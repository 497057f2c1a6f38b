/*
 * Maps a townsfolk look index to its texture path, wrapping any int into 0..LOOKS-1 the same way
 * Townsfolk.setLook does, so both agree on which file a look names.
 */
package com.ixnovik.prologue.town;

/**
 * Where the skin of each townsfolk look lies, as a path in the b7_prologue namespace.
 */
public final class TownsfolkSkinPaths {
    /** Number of looks; look indexes run from 0 to LOOKS - 1. */
    static final int LOOKS = 32;

    private TownsfolkSkinPaths() {
    }

    /**
     * Path of the 64x64 player skin for a look. For example, look 7 gives
     * textures/entity/townsfolk/7.png, and look 33 wraps round to 1.
     */
    public static String texture(int look) {
        return "textures/entity/townsfolk/" + Math.floorMod(look, LOOKS) + ".png";
    }
}
