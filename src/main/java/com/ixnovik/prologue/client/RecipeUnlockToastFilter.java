/*
 * Cancels recipe-unlock toasts on the client before they are shown, using a client-only subscriber
 * to the toast-add event that is registered automatically.
 */
package com.ixnovik.prologue.client;

import net.minecraft.client.gui.components.toasts.RecipeToast;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ToastAddEvent;

/**
 * Registered only on the client side, so the toast classes it references are never loaded on a
 * dedicated server.
 */
@EventBusSubscriber(modid = "b7_prologue", value = Dist.CLIENT)
public final class RecipeUnlockToastFilter {
    private RecipeUnlockToastFilter() {}

    @SubscribeEvent
    public static void onToastAdd(ToastAddEvent event) {
        // Exact type: subclasses of the recipe toast are not cancelled.
        if (event.getToast().getClass() == RecipeToast.class) event.setCanceled(true);
    }
}
