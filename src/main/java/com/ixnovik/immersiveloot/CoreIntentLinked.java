/*
 * Holds the only direct calls into the optional API, forwarding the keyboard-intent and
 * break-denial questions unchanged. CoreIntentBridge loads it only after confirming those API
 * classes exist.
 */
package com.ixnovik.immersiveloot;

import de.morau.dtccore.api.AreaProtectionApi;
import de.morau.dtccore.api.InteractionIntentContext;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Nur mit vorhandenem b7_core geladen. */
final class CoreIntentLinked {

    private CoreIntentLinked() {
    }

    static boolean keyboard(PlayerInteractEvent.RightClickBlock event) {
        return InteractionIntentContext.isKeyboardBlockOnly(event);
    }

    static boolean breakDenied(ServerLevel level, BlockPos pos, Player player) {
        // Only the BREAK operation is asked about, for this player at this position.
        return AreaProtectionApi.isDenied(level, pos, AreaProtectionApi.Operation.BREAK, player);
    }
}
