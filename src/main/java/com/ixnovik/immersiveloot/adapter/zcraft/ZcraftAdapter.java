/*
 * Maps a click on a Zcraft collision proxy block to the position of the block it stands for, found
 * through reflection. The constructor looks up a static resolveTarget and its result's origin
 * accessor once. anchor calls them on each click and returns the clicked position if the lookup
 * failed, the block is not the proxy, or the result is null or too far away.
 */
package com.ixnovik.immersiveloot.adapter.zcraft;

import com.ixnovik.immersiveloot.adapter.ContentAdapter;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;

public final class ZcraftAdapter implements ContentAdapter {
    /**
     * Null after a failed lookup or a failed call, so anchor returns clicks unchanged.
     */
    private Method resolve;
    private Method origin;

    public ZcraftAdapter() {
        try {
            Class<?> type = Class.forName("com.zcraft.decorations.block.CollisionProxyBlock");
            resolve = type.getMethod("resolveTarget", BlockGetter.class, BlockPos.class);
            // origin is looked up on the type resolveTarget returns, so it must be a public
            // no-argument method there.
            origin = resolve.getReturnType().getMethod("origin");
        } catch (LinkageError | ReflectiveOperationException exception) {
            LogUtils.getLogger().warn("DTC Immersive Loot: Zcraft proxy contract unavailable; proxy interaction disabled: {}", exception.toString());
        }
    }

    @Override public String modId() { return "zcraft_decorations"; }

    @Override
    public BlockPos anchor(BlockGetter levels, BlockPos clicked) {
        if (resolve == null || !BuiltInRegistries.BLOCK.getKey(levels.getBlockState(clicked).getBlock()).toString().equals("zcraft_decorations:collision_proxy")) return clicked;
        try {
            Object binding = resolve.invoke(null, levels, clicked);
            if (binding == null) return clicked;
            BlockPos root = (BlockPos) origin.invoke(binding);
            // A distSqr of up to 256 means within 16 blocks: a root 10 east and 12 up gives 244
            // and is used, while 12 and 12 gives 288 and the click stays.
            return root != null && clicked.distSqr(root) <= 256 ? root.immutable() : clicked;
        } catch (RuntimeException | ReflectiveOperationException exception) {
            // With resolve cleared, the check at the top returns early on later calls, so the
            // warning is logged once.
            resolve = null;
            LogUtils.getLogger().warn("DTC Immersive Loot: Zcraft proxy contract changed; disabled proxy interaction: {}", exception.toString());
            return clicked;
        }
    }
}
