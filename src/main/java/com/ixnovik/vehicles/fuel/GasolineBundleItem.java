/*
 * Turns one held bundle into 100 gasoline items on the server. The client only reports success,
 * while the server shrinks the bundle and hands out the gasoline in chunks no larger than a
 * gasoline stack.
 */
package com.ixnovik.vehicles.fuel;

import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Unpacks into a fixed number of gasoline items in the player's inventory. */
public final class GasolineBundleItem extends Item {
    private static final int GASOLINE_COUNT = 100;

    GasolineBundleItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack bundle = player.getItemInHand(hand);
        // Passes when the hand no longer holds this item, so a stale use event does nothing.
        if (!player.isAlive() || player.isSpectator() || !bundle.is(this)) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        ItemStack gasoline = new ItemStack(FuelUnitItems.GASOLINE.get());
        int maxStack = gasoline.getMaxStackSize();
        bundle.shrink(1);
        // With the max stack of 99 this places one stack of 99 and then one of 1.
        for (int remaining = GASOLINE_COUNT; remaining > 0; ) {
            int amount = Math.min(remaining, maxStack);
            // Hand out full stacks at most; leftovers that do not fit are dropped by the inventory.
            player.getInventory().placeItemBackInInventory(gasoline.copyWithCount(amount), Prediction.SERVER_ONLY);
            remaining -= amount;
        }
        player.getInventory().setChanged();
        // The result names the hand's current stack, which may be empty once the last bundle is
        // used.
        return InteractionResult.SUCCESS_SERVER.heldItemTransformedTo(player.getItemInHand(hand));
    }
}
