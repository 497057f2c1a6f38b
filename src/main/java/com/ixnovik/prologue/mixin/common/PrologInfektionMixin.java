/*
 * Hooks two static methods of PrologueDirector: in infect, the result of Optional.orElse becomes
 * null when PrologInfektion.anstecken returns true for the player, and cleanup ends by calling
 * PrologInfektion.heilen for that player.
 */
package com.ixnovik.prologue.mixin.common;

import com.ixnovik.prologue.compat.PrologInfektion;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.ixnovik.prologue.game.PrologueDirector")
abstract class PrologInfektionMixin {

    /**
     * Without an ordinal every orElse call in infect is affected; the player is read from the
     * method's own arguments.
     */
    @ModifyExpressionValue(method = "infect",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/Optional;orElse(Ljava/lang/Object;)Ljava/lang/Object;"))
    private static Object b7$infektion(Object wunde, @Local(argsOnly = true) ServerPlayer spieler) {
        return PrologInfektion.anstecken(spieler) ? null : wunde;
    }

    /**
     * TAIL runs this after cleanup has done its own work.
     */
    @Inject(method = "cleanup", at = @At("TAIL"))
    private static void b7$heilen(ServerPlayer spieler, CallbackInfo ci) {
        PrologInfektion.heilen(spieler);
    }
}
