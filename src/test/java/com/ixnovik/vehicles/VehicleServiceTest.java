/*
 * Runs player actions against trucks in one shared client-and-server game: refuelling with
 * gasoline and cans, repairing with iron, sneaking clicks on doors and storage, two riders
 * boarding and one getting off, and boarding refused in deep water. Each test places its truck at
 * its own x (0.5, 10.5, 20.5, 30.5, 40.5). vehicleAt only searches 0.1 around a point, so tests
 * sharing the world never pick up one another's trucks. All actions go through VehicleTesting,
 * which ticks after each step so the server has acted before anything is asserted.
 */
package com.ixnovik.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.vehicles.fuel.FuelUnitItems;
import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;
import com.ixnovik.vehicles.vehicle.VehicleRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Refuelling, repairing, storage and truck doors, mounting and getting off, and not in deep water. */
class VehicleServiceTest {
    /**
     * Built once in start and shared by every test, so the player's inventory, position and keys
     * carry over between tests in whatever order JUnit runs them.
     */
    static VehicleTesting game;

    @BeforeAll
    static void start() {
        game = new VehicleTesting();
    }

    @Test
    void refuellingDrainsGasolineFromHandThenInventoryAndTakesFuelItems() {
        DtcVehicle truck = game.place(VehicleKind.TRUCK, 0.5, 10.5);
        // Slot 5 and the held slot 0 each get 99 gasoline, so the tank must drain both stacks, 198
        // units in all.
        game.player().getInventory().setItem(5, new ItemStack(FuelUnitItems.GASOLINE.get(), 99));
        game.hold(new ItemStack(FuelUnitItems.GASOLINE.get(), 99));
        game.click(truck, 0, 1, 0);
        // 198 units divided by 10000 / 60 units each gives 198 × 60 / 10000 = 1.188 stored fuel.
        assertEquals(198 / (10000 / 60.0F), truck.getFuel(), 1.0E-4F);
        assertTrue(game.player().getItemInHand(InteractionHand.MAIN_HAND).isEmpty());
        assertTrue(game.player().getInventory().getItem(5).isEmpty());
        // The overlay is checked as the message key followed by its arguments, 198 and 10000.
        assertEquals("message.b7_vehicles.fuel[198, 10000]", game.host.client().gui.hud.getOverlayMessage().getString());

        ItemStack canister = new ItemStack(DtcVehicles.FUEL_CAN.get());
        // With a maximum damage of 8 and no damage yet, this can is worn by use instead of
        // consumed.
        canister.set(DataComponents.MAX_DAMAGE, 8);
        canister.set(DataComponents.DAMAGE, 0);
        game.hold(canister);
        float before = truck.getFuel();
        game.click(truck, 0, 1, 0);
        assertEquals(before + VehicleRules.CAN_USE_LITRES, truck.getFuel(), 1.0E-4F);
        // One use adds CAN_USE_LITRES and raises the can's damage from 0 to 1.
        assertEquals(1, game.player().getItemInHand(InteractionHand.MAIN_HAND).get(DataComponents.DAMAGE));

        // A stack of two cans is consumed by count instead: one click adds FUEL_CAN_LITRES and
        // leaves one can.
        game.hold(new ItemStack(DtcVehicles.FUEL_CAN.get(), 2));
        before = truck.getFuel();
        game.click(truck, 0, 1, 0);
        assertEquals(before + VehicleRules.FUEL_CAN_LITRES, truck.getFuel(), 1.0E-4F);
        assertEquals(1, game.player().getItemInHand(InteractionHand.MAIN_HAND).getCount());
    }

    @Test
    void repairMaterialRestoresAQuarterOfTheHealth() {
        DtcVehicle truck = game.place(VehicleKind.TRUCK, 10.5, 10.5);
        // Starting at 60, one ingot lifts health to 90, 30 more, and the stack drops from 2 to 1.
        truck.setHealth(60.0F);
        game.hold(new ItemStack(Items.IRON_INGOT, 2));
        game.click(truck, 0, 1, 0);
        assertEquals(90.0F, truck.getHealth());
        assertEquals(1, game.player().getItemInHand(InteractionHand.MAIN_HAND).getCount());
    }

    @Test
    void sneakingOpensTheStorageAndTogglesTheTruckDoors() {
        DtcVehicle truck = game.place(VehicleKind.TRUCK, 20.5, 10.5);
        game.player().teleportTo(20.5, Level.GROUND_Y, 6.5);
        game.hold(ItemStack.EMPTY);
        game.keys(VehicleTesting.SNEAK);
        // While sneaking, a click at x 1.0 on the truck's left toggles the left door, and one 2.0
        // ahead at height 1.5 toggles the hood, which gives the two-bit mask below.
        game.click(truck, 1.0, 0.5, 0.0);
        game.click(truck, 0.0, 1.5, 2.0);
        assertEquals(1 << VehicleRules.DOOR_LEFT | 1 << VehicleRules.HOOD, truck.getDoors());

        // A sneaking click 2.0 behind lands on the tailgate. It opens the truck's own storage as a
        // chest menu and opens the tailgate with it.
        game.click(truck, 0.0, 0.5, -2.0);
        game.keys(VehicleTesting.NO_KEYS);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, game.player().containerMenu);
        assertSame(truck.storage(), menu.getContainer());
        assertTrue(VehicleRules.isOpen(truck.getDoors(), VehicleRules.TAILGATE));
        // The menu is closed from the client. The two ticks let the close reach the server, which
        // shuts the tailgate and returns the player to the inventory menu.
        game.host.client().gameMode.closeContainer(menu.containerId);
        game.host.tick(2);
        assertSame(game.player().inventoryMenu, game.player().containerMenu);
        assertFalse(VehicleRules.isOpen(truck.getDoors(), VehicleRules.TAILGATE));
        assertEquals(truck.getDoors(), ((DtcVehicle) game.onClient(truck)).getDoors(), "synced to the client");
    }

    @Test
    void ridersTakeTheSeatsInTurnAndGetOffBesideTheirSeat() {
        DtcVehicle truck = game.place(VehicleKind.TRUCK, 30.5, 10.5);
        game.mount(truck);
        // A second player joins through an unconnected connection and clicks 2 blocks behind the
        // truck, with its hit at x -1.
        ServerPlayer second = game.host.server().getPlayerList().placeNewPlayer(Connection.unconnected(), "Second");
        second.teleportTo(30.5, Level.GROUND_Y, 8.5);
        second.interactOn(truck, InteractionHand.MAIN_HAND, new Vec3(-1, 1, 0));
        assertTrue(truck.isDriver(game.player()));
        // The driver seat is already taken by the first rider. A hit on the negative x side maps
        // to seat 1 on a truck, as seatFor in VehicleRulesTest shows.
        assertSame(truck.spec().seats().get(1), truck.seatOf(second));
        // The local player riding the client's copy proves the mount reached the client.
        assertSame(game.onClient(truck), game.local().getVehicle());

        // Holding sneak for one tick makes the driver get off, on both the server and the client.
        game.keys(VehicleTesting.SNEAK);
        game.host.tick(1);
        game.keys(VehicleTesting.NO_KEYS);
        assertNull(game.player().getVehicle());
        assertNull(game.local().getVehicle());
        // The gap clears half the truck's width, half the player's width and 0.2 more. The truck
        // faces south, so this goes on +x, the truck's left, at the z of seat 0.
        double side = truck.spec().width() * 0.5 + game.player().getBbWidth() * 0.5 + 0.2;
        Vec3 expected = new Vec3(30.5 + side, Level.GROUND_Y, 10.5 + truck.spec().seats().get(0).z());
        assertEquals(0, expected.distanceTo(game.player().position()), 1.0E-5);
        assertEquals(0, expected.distanceTo(game.local().position()), 1.0E-5);
    }

    @Test
    void nobodyBoardsInWaterDeeperThanTheLimit() {
        // Fills a 5 × 7 area two blocks deep from GROUND_Y. The truck at (40.5, 10.5) sits inside
        // it and reads a depth of 2.0, which the test takes as deeper than the boarding limit.
        for (int x = 38; x <= 42; x++) {
            for (int z = 8; z <= 14; z++) {
                for (int y = 0; y < 2; y++) {
                    game.level().setBlockAndUpdate(new BlockPos(x, Level.GROUND_Y + y, z), Blocks.WATER.defaultBlockState());
                }
            }
        }
        DtcVehicle truck = game.place(VehicleKind.TRUCK, 40.5, 10.5);
        assertEquals(2.0, truck.waterDepth(), 1.0E-9);
        game.mount(truck);
        assertNull(game.player().getVehicle());
    }
}
