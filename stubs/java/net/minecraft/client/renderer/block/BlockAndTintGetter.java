// Stand-in for the host's BlockAndTintGetter, written from the project's calls.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

/** What block models are built from: the blocks of a level around the one being meshed. */
public interface BlockAndTintGetter extends BlockGetter {
}
