/*
 * Adapts a server player to PedalStamina.Port. Pedaling is paid from an optional external stamina
 * service when reflection can find it, and from vanilla food exhaustion otherwise. Either port
 * method resolves the two static handles once on first use. A failed call logs a warning and nulls
 * both handles, so this port and every later one use the food fallback. Creative players can
 * always afford and never pay.
 */
package com.ixnovik.vehicles.vehicle;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Reflective, optional adapter to the DTC Survival stamina model. Symbols are
 * resolved once; a missing or failing service degrades to ordinary food
 * exhaustion instead of throwing.
 */
public final class StaminaBridge {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String SERVICE = "com.ixnovik.survival.engine.StaminaService";

    private static volatile boolean looked;
    private static MethodHandle spend;
    private static MethodHandle canAfford;

    private StaminaBridge() {
    }

    private static void lookup() {
        if (looked) {
            return;
        }
        synchronized (StaminaBridge.class) {
            if (looked) {
                return;
            }
            try {
                Class<?> service = Class.forName(SERVICE);
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                spend = lookup.findStatic(service, "spend",
                        MethodType.methodType(float.class, ServerPlayer.class,
                                float.class, int.class));
                canAfford = lookup.findStatic(service, "canAfford",
                        MethodType.methodType(boolean.class, ServerPlayer.class,
                                float.class));
                LOGGER.info("DTC vehicles: bicycles use DTC Survival stamina");
            } catch (LinkageError | ReflectiveOperationException e) {
                spend = null;
                canAfford = null;
                LOGGER.info("DTC vehicles: DTC Survival stamina not present, "
                        + "bicycles use food exhaustion");
            }
            looked = true;
        }
    }

    /** Binds a server player to the stamina service, or to food exhaustion without it. */
    public static PedalStamina.Port port(ServerPlayer player) {
        return new PedalStamina.Port() {
            @Override
            public boolean canAfford(float costs) {
                if (player.getAbilities().instabuild) {
                    return true;
                }
                lookup();
                MethodHandle query = StaminaBridge.canAfford;
                if (query == null) {
                    // Food fallback: a food level above 6 on vanilla's 20-point scale is enough,
                    // so 7 can pedal and 6 cannot.
                    return player.getFoodData().getFoodLevel() > 6;
                }
                try {
                    // invoke adapts the boolean result for the cast.
                    return (boolean) query.invoke(player, costs);
                } catch (Throwable e) {
                    disable(e);
                    // A failing service call lets the rider pedal instead of blocking them.
                    return true;
                }
            }

            @Override
            public void spend(float costs) {
                if (player.getAbilities().instabuild || costs <= 0.0F) {
                    // Zero or negative costs spend nothing on either path.
                    return;
                }
                lookup();
                MethodHandle depleting = StaminaBridge.spend;
                if (depleting == null) {
                    // A cost of 5.0 adds 2.0 food exhaustion.
                    player.causeFoodExhaustion(costs * 0.4F);
                    return;
                }
                try {
                    depleting.invoke(player, costs, 1);
                } catch (Throwable e) {
                    disable(e);
                }
            }
        };
    }

    /**
     * looked is not changed here; it is already true because every caller runs lookup first, so
     * the nulled handles are never resolved again.
     */
    private static void disable(Throwable e) {
        LOGGER.warn("DTC vehicles: stamina call failed, falling back to "
                + "food exhaustion", e);
        spend = null;
        canAfford = null;
    }
}
