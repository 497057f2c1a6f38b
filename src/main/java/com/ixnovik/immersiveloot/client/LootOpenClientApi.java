/*
 * Decides on the client whether the block under the crosshair can be anticipated for opening,
 * combining the external furniture handler with the native one. It returns false when there is no
 * player or level, when a screen is open, or when the hit is not a block or is a world-border hit.
 * Otherwise the result is true if either handler anticipated.
 */
package com.ixnovik.immersiveloot.client;

import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.ProfileRegistry;
import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.ixnovik.immersiveloot.adapter.refurbished.client.NativeFurnitureClient;
import com.ixnovik.immersiveloot.client.external.ExternalFurnitureClient;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class LootOpenClientApi {
    private LootOpenClientApi() {
    }

    public static boolean anticipateCurrentTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.gui.screen() != null
                || !(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK || hit.isWorldBorderHit()) return false;
        // The external handler runs first on every valid block hit, so its effects happen even
        // when the native path applies later.
        boolean anticipated = ExternalFurnitureClient.anticipateCurrentTarget();
        BlockPos hitPosition = hit.getBlockPos();
        BlockPos anchor = IntegrationRegistry.anchor(minecraft.level, hitPosition);
        // Only the anchor block itself goes on to the native path; aiming at another block of the
        // same structure keeps the external result.
        if (!anchor.equals(hitPosition)) return anticipated;
        BlockState state = minecraft.level.getBlockState(anchor);
        FurnitureProfile profile = ProfileRegistry.clientForState(state);
        if (profile == null) return anticipated;
        // The native handler is tried only for native-inventory blocks whose GUI supports this
        // anchor and profile. Its call sits left of the ||, so it runs even when the external
        // handler already returned true.
        return IntegrationRegistry.nativeInventory(BuiltInRegistries.BLOCK.getKey(state.getBlock()))
                && FurnitureClient.guiSupports(anchor, profile.id())
                ? NativeFurnitureClient.anticipate(anchor, profile.id()) || anticipated
                : anticipated;
    }
}
