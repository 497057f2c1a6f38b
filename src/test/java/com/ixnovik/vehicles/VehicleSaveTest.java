/*
 * Saves and reloads a truck's state across a server restart. The test sets health, fuel and
 * storage slot 4, and toggles the left door with a sneaking empty-hand click on the truck's left.
 * It then restarts the server and checks that the vehicle now at the same spot is a different
 * object carrying the same values. It also checks that the rejoined client holds the same door
 * bits.
 */
package com.ixnovik.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;
import com.ixnovik.vehicles.vehicle.VehicleRules;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A vehicle's state survives the server saving and loading the world. */
class VehicleSaveTest {
    @Test
    void healthFuelDoorsAndStorageSurviveARestart() {
        VehicleTesting game = new VehicleTesting();
        DtcVehicle truck = game.place(VehicleKind.TRUCK, 0.5, 10.5);
        truck.setHealth(70.0F);
        truck.setFuel(33.0F);
        truck.storage().setItem(4, new ItemStack(Items.IRON_INGOT, 7));
        game.hold(ItemStack.EMPTY);
        game.keys(VehicleTesting.SNEAK);
        // A sneaking click at x 1.0 lands on the truck's left, which toggles only the left door,
        // so the saved mask must be exactly 1 << DOOR_LEFT.
        game.click(truck, 1.0, 0.5, 0.0);
        game.keys(VehicleTesting.NO_KEYS);

        game.host.restartServer();
        // vehicleAt takes the first vehicle in a small box around (0.5, 10.5), so it finds the
        // truck only once the reloaded level holds it again.
        game.host.tick(2);

        DtcVehicle loaded = game.vehicleAt(0.5, 10.5);
        // A different object proves the values below came through saving and loading, not from the
        // live entity.
        assertNotSame(truck, loaded);
        assertEquals(70.0F, loaded.getHealth());
        assertEquals(33.0F, loaded.getFuel());
        assertEquals(1 << VehicleRules.DOOR_LEFT, loaded.getDoors());
        assertEquals(7, loaded.storage().getItem(4).getCount());
        assertEquals(Items.IRON_INGOT, loaded.storage().getItem(4).getItem());
        assertEquals(loaded.getDoors(), ((DtcVehicle) game.onClient(loaded)).getDoors(), "the rejoined client sees it");
    }
}
