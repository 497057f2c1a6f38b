/*
 * Holds a driver's seven movement keys, converts them to and from a 7-bit mask, and remembers the
 * latest set for each server player. received stores the keys under a lock. If the player drives
 * the DtcVehicle at the root of their ride, it also hands the keys to that vehicle as an Input.
 * last returns the stored set, or EMPTY if there is none.
 */
package com.ixnovik.vehicles.vehicle;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;

public record DriverKeys(boolean forward, boolean backward, boolean left, boolean right,
                         boolean jump, boolean shift, boolean sprint) {

    public static final DriverKeys EMPTY = new DriverKeys(false, false, false, false, false, false, false);

    /**
     * Weak keys let an entry go once the player object is unreferenced. WeakHashMap is not
     * synchronized itself, so every access locks on the map.
     */
    private static final Map<ServerPlayer, DriverKeys> LAST = new WeakHashMap<>();

    public static DriverKeys last(ServerPlayer player) {
        synchronized (LAST) {
            return LAST.getOrDefault(player, EMPTY);
        }
    }

    public static void received(ServerPlayer player, DriverKeys keys) {
        synchronized (LAST) {
            LAST.put(player, keys);
        }
        // Keys are stored even when the player is not driving.
        if (player.getRootVehicle() instanceof DtcVehicle v && v.isDriver(player)) {
            v.captureServerInput(player, new Input(keys.forward(), keys.backward(), keys.left(), keys.right(),
                    keys.jump(), keys.shift(), keys.sprint()));
        }
    }

    /**
     * Left plus sprint gives 4 | 64 = 68.
     */
    public int bits() {
        return (forward ? 1 : 0)
                | (backward ? 1 << 1 : 0)
                | (left ? 1 << 2 : 0)
                | (right ? 1 << 3 : 0)
                | (jump ? 1 << 4 : 0)
                | (shift ? 1 << 5 : 0)
                | (sprint ? 1 << 6 : 0);
    }

    /**
     * Bits above 6 are ignored.
     */
    public static DriverKeys of(int bits) {
        return new DriverKeys(
                (bits & 1) != 0,
                (bits & 1 << 1) != 0,
                (bits & 1 << 2) != 0,
                (bits & 1 << 3) != 0,
                (bits & 1 << 4) != 0,
                (bits & 1 << 5) != 0,
                (bits & 1 << 6) != 0
        );
    }
}
