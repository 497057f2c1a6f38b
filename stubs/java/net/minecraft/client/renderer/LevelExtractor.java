// Stand-in for the host's LevelExtractor, written from the project's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/**
 * Turns the client's level into what a frame draws. It holds the level's render sections; a change to blocks
 * marks the sections holding them for rebuilding.
 */
public class LevelExtractor {
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();

    public SectionRenderDispatcher getSectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    /** Marks every section holding a block of the box (both corners included) for rebuilding. */
    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX >> 4; x <= maxX >> 4; x++) {
            for (int y = minY >> 4; y <= maxY >> 4; y++) {
                for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                    sectionRenderDispatcher.setDirty(x, y, z);
                }
            }
        }
    }
}
