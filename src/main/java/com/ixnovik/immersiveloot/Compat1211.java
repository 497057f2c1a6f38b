package com.ixnovik.immersiveloot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Shims for vanilla/NeoForge APIs: world border checks, mod file resources, chest
 * halves, chunk height and the standard player inventory slot layout.
 */
public final class Compat1211 {
    private Compat1211() {}

    /** {@link net.minecraft.world.level.border.WorldBorder} hit at block resolution. */
    public static boolean isWorldBorderHit(Level level, BlockHitResult hit) {
        // A null level counts as no hit. Only the hit's block position is tested, so a hit is
        // judged at block resolution.
        return level != null && !level.getWorldBorder().isWithinBounds(hit.getBlockPos());
    }

    /** {@code findResource} takes the path split into segments. */
    public static boolean modFileContains(IModFile mf, String path) {
        try {
            // "a/b/c" is looked up as the segments "a", "b", "c". Any runtime error from the
            // lookup counts as not present.
            return Files.isRegularFile(mf.findResource(path.split("/")));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Reads a resource from the mod file; null if absent. */
    public static byte[] modFileRead(IModFile mf, String path) throws IOException {
        Path p = mf.findResource(path.split("/"));
        // A directory or missing entry gives null, not an exception. Read errors still throw
        // IOException.
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    /** Position of the other half of a double chest. */
    public static BlockPos connectedChestPos(BlockPos pos, BlockState state) {
        return pos.relative(ChestBlock.getConnectedDirection(state));
    }

    /** Highest buildable Y in the chunk. */
    public static int maxY(ChunkAccess chunk) {
        // The top is inclusive. For example, min -64 and height 384 give 319.
        return chunk.getMinY() + chunk.getHeight() - 1;
    }

    /** Sink for the per-slot adds. */
    public interface SlotAdder {
        Slot add(Slot slot);
    }

    /** Vanilla inventory + hotbar layout starting at ({@code playerX},{@code topY}). */
    public static void addStandardInventorySlots(SlotAdder addSlot, Container playerInventory, int playerX, int topY) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The main inventory uses indices 9..35, row-major. Row 1, col 2 is index 20 at
                // (playerX+36, topY+18).
                addSlot.add(new Slot(playerInventory, 9 + col + row * 9, playerX + col * 18, topY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar uses indices 0..8. The offset 58 is the three rows (3 * 18 = 54) plus a
            // 4px gap.
            addSlot.add(new Slot(playerInventory, col, playerX + col * 18, topY + 58));
        }
    }
}
