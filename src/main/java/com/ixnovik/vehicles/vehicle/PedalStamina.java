package com.ixnovik.vehicles.vehicle;

/** Pure bicycle-stamina transition, independent of a live vanilla player. */
public final class PedalStamina {
    /**
     * A tired rider can only recover on ticks that are multiples of 20.
     */
    public static final int RECOVERY_CHECK_TICKS = 20;

    private PedalStamina() {
    }

    /** A fresh bicycle is usable only with enough capacity for the mount spend. */
    public static boolean tiredOnMount(Port player) {
        // 15 is the same spend that a tired rider needs to recover.
        return !player.canAfford(15.0F);
    }

    /**
     * Returns whether the rider is tired afterwards. Active pedaling spends its
     * cost, or tires the rider when it cannot be afforded; a tired rider only
     * recovers on a check tick with enough stamina for the mount spend.
     */
    public static boolean tick(
            Port player,
            boolean resting,
            boolean pedaling,
            boolean climbing,
            int tickCount) {
        if (resting) {
            // The rider stays tired on ticks that are not check ticks. Tick 40 is a check tick, 41
            // is not.
            return tickCount % RECOVERY_CHECK_TICKS != 0
                    || !player.canAfford(15.0F);
        }
        // A rider who is not pedaling is never tired and spends nothing.
        if (!pedaling) {
            return false;
        }
        float cost = VehicleRules.pedalCost(true, climbing);
        if (!player.canAfford(cost)) {
            return true;
        }
        player.spend(cost);
        return false;
    }

    public interface Port {
        boolean canAfford(float costs);

        void spend(float costs);
    }
}
