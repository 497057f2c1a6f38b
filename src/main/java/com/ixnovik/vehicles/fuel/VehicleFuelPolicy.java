/*
 * Converts a vehicle's stored fuel value to whole gasoline units and back, refuels a vehicle from
 * gasoline, and computes how much fuel a driving step burns. Every conversion goes through
 * unitsPerStored, the ratio of full units to fuel capacity, which is zero for any spec other than
 * the motorcycle and truck, so those specs show zero units, cannot take gasoline and burn nothing.
 */
package com.ixnovik.vehicles.fuel;

import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;
import com.ixnovik.vehicles.vehicle.VehicleMotionGuard;
import com.ixnovik.vehicles.vehicle.VehicleRules;
import com.ixnovik.vehicles.vehicle.VehicleSpec;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Converts between the stored vehicle fuel value and whole gasoline units. */
public final class VehicleFuelPolicy {
    private static final int REFUEL_LIMIT = 2500;
    private static final double UNIT_EPSILON = 0.001D;

    private VehicleFuelPolicy() {
    }

    public static int fullUnits(VehicleSpec spec) {
        // Specs are matched by equality with the kind's spec, so a modified spec returns 0.
        if (spec.equals(VehicleKind.MOTORCYCLE.spec())) return 3000;
        if (spec.equals(VehicleKind.TRUCK.spec())) return 10000;
        return 0;
    }

    private static double unitsPerStored(VehicleSpec spec) {
        // Example: a capacity of 100 for the motorcycle gives 30 units per stored point; a
        // non-positive capacity gives 0 rather than dividing by zero.
        return spec.fuelCapacity() > 0F ? (double) fullUnits(spec) / spec.fuelCapacity() : 0.0D;
    }

    public static int units(VehicleSpec spec, float stored) {
        if (!Float.isFinite(stored)) return 0;
        // The epsilon lifts float error such as 29.9995 up to 30 before flooring, and the result
        // is clamped to 0 through fullUnits.
        return Math.max(0, Math.min(fullUnits(spec), (int) Math.floor(stored * unitsPerStored(spec) + UNIT_EPSILON)));
    }

    public static int displayedUnits(float stored, VehicleSpec spec) {
        return units(spec, stored);
    }

    public static boolean canRefuel(VehicleSpec spec, float stored, float amount, ItemStack held) {
        return FuelDrain.isGasoline(held) ? missingUnits(spec, stored) > 0 : VehicleRules.canRefuelDose(spec, stored, amount);
    }

    private static int missingUnits(VehicleSpec spec, float stored) {
        // Negative, non-finite or already full fuel needs nothing.
        if (!Float.isFinite(stored) || stored < 0F || stored >= spec.fuelCapacity()) return 0;
        // Rounds the gap up, minus the epsilon so 10.0004 stays 10, and caps one refuel at 2500,
        // so a truck missing 4000 units takes two refuels.
        return Math.max(0, Math.min(REFUEL_LIMIT,
                (int) Math.ceil(((double) spec.fuelCapacity() - stored) * unitsPerStored(spec) - UNIT_EPSILON)));
    }

    public static boolean refuel(DtcVehicle vehicle, ServerLevel level, Player player, InteractionHand hand, ItemStack held) {
        // Identity check: the stack must still be the one in that hand.
        if (player.getItemInHand(hand) != held) return false;
        VehicleSpec spec = vehicle.spec();
        double unitsPerStored = unitsPerStored(spec);
        int missing = missingUnits(spec, vehicle.getFuel());
        if (unitsPerStored <= 0.0D || missing == 0) return false;
        // Creative players are filled without losing items because consume is false for them.
        int filled = FuelDrain.drain(player.getInventory(), held, missing, !player.getAbilities().instabuild);
        if (filled <= 0) return false;
        // Units are converted back to stored fuel and capped at capacity.
        vehicle.setFuel((float) Math.min(spec.fuelCapacity(), vehicle.getFuel() + filled / unitsPerStored));
        level.playSound(null, vehicle.getX(), vehicle.getY(), vehicle.getZ(), SoundEvents.BUCKET_EMPTY, SoundSource.NEUTRAL, 0.8F, 1.4F);
        announce(vehicle, player);
        return true;
    }

    public static void announce(DtcVehicle vehicle, Player player) {
        VehicleSpec spec = vehicle.spec();
        player.sendOverlayMessage(Component.translatable("message.b7_vehicles.fuel",
                units(spec, vehicle.getFuel()), fullUnits(spec)));
    }

    /** Fuel burned for the driver's last input; nothing for a wrecked vehicle or a non-server player. */
    public static float burn(VehicleSpec spec, VehicleMotionGuard.Verdict verdict, DtcVehicle vehicle, Player player) {
        if (vehicle.getHealth() <= 0F || !(player instanceof ServerPlayer serverPlayer)) return 0F;
        Input input = serverPlayer.getLastClientInput();
        // Throttle counts as held only when not jumping and exactly one of forward and backward is
        // pressed.
        return burn(spec, verdict, !input.jump() && input.forward() != input.backward());
    }

    public static float burn(VehicleSpec spec, VehicleMotionGuard.Verdict verdict, boolean throttleHeld) {
        double unitsPerStored = unitsPerStored(spec);
        if (unitsPerStored == 0.0D || verdict == null) return 0F;
        // The motorcycle's 3000 full units select its lower idle and move rates.
        double idle = fullUnits(spec) == 3000 ? 0.125D : 0.25D;
        double move = fullUnits(spec) == 3000 ? 0.98D : 1.0D;
        // A refused verdict propels nothing; padding is capped at the propelled distance, so it
        // can at most double the burn.
        double propelled = verdict.refused() ? 0.0D : positiveBounded(verdict.propelledMetres(), verdict.metres());
        double padding = positiveBounded(verdict.boostedMetres(), propelled);
        // Idle burn applies only with no propelled distance, no throttle and no paid ticks.
        double burnedMetres = propelled > 0.0D || throttleHeld || verdict.paidTicks() > 0 ? move * (propelled + padding) : idle * move / 20.0D;
        // Dividing by units per stored turns burned units into stored fuel.
        return (float) (burnedMetres / unitsPerStored);
    }

    private static double positiveBounded(double value, double limit) {
        // Clamps into 0..limit, and any non-finite input gives 0.
        return Double.isFinite(value) && Double.isFinite(limit) ? Math.max(0.0D, Math.min(value, limit)) : 0.0D;
    }
}
