// Stand-in for the b7_settlements mod's DtcSettlements, written from the project's calls.
package de.sevendaystocraft.settlements.runtime;

import de.sevendaystocraft.settlements.runtime.loot.LootNodeInteractionService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** b7_settlements' server side of its loot search key. */
public final class DtcSettlements {
    private static final LootNodeInteractionService LOOT_NODES = new LootNodeInteractionService();

    private DtcSettlements() {
    }

    /** The player pressed the loot search key: the settlement loot node under the crosshair, if any, opens. */
    public static void handleLootSearchRequest(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange()));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.BLOCK) LOOT_NODES.openAuthoredNode(player, hit);
    }
}
