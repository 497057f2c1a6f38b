// Stand-in for the host's ItemEntityPickupEvent, written from the project's calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/** Posted on the game bus about a player picking up an item entity. */
public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;

    protected ItemEntityPickupEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /** The pickup is done: what entered the inventory has left the item entity's stack. */
    public static class Post extends ItemEntityPickupEvent {
        private final ItemEntity item;
        private final ItemStack originalStack;

        /** {@code originalStack}: a copy of the item entity's stack from before the pickup. */
        public Post(Player player, ItemEntity item, ItemStack originalStack) {
            super(player);
            this.item = item;
            this.originalStack = originalStack;
        }

        /** The stack as it was before the pickup. */
        public ItemStack getOriginalStack() {
            return originalStack;
        }

        /** What is left on the ground: the item entity's stack now. */
        public ItemStack getCurrentStack() {
            return item.getItem();
        }
    }
}
