// Stand-in for the host's Containers, written from the project's calls.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drops a container's contents into the world. */
public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, Entity at, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) continue;
            if (level instanceof net.minecraft.server.level.ServerLevel server) {
                server.addFreshEntity(new ItemEntity(level, at.getX(), at.getY(), at.getZ(), stack));
            }
            container.setItem(slot, ItemStack.EMPTY);
        }
    }
}
