// Stand-in for the host's Containers, written from the project's calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drops a container's contents into the world. */
public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, Entity at, Container container) {
        dropContents(level, at.getX(), at.getY(), at.getZ(), container);
    }

    /** Drops every stack at the block, each as an item entity. */
    public static void dropContents(Level level, BlockPos pos, Container container) {
        dropContents(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, container);
    }

    private static void dropContents(Level level, double x, double y, double z, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) continue;
            // Each stack drops whole, as one entity at the exact point and with no motion; the
            // host splits it into small random stacks at random spots in the block, each with
            // random velocity.
            if (level instanceof ServerLevel server) server.addFreshEntity(new ItemEntity(level, x, y, z, stack));
            container.setItem(slot, ItemStack.EMPTY);
        }
    }
}
