/*
 * Plays the game from the player's side for tests. It starts a client on a new temporary world,
 * then acts only as a player would: it fills the held slot, sets movement keys, and clicks the
 * window's centre after turning the local player to face a point. It ticks the host after each
 * action so the change travels between client and server. player, level and vehicleAt read the
 * server; local and onClient read the client's copies. place, click, attack and mount are built on
 * hold, aim and press. aim must come before press, because the click goes wherever the local
 * player looks.
 */
package com.ixnovik.vehicles;

import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.api.distmarker.Dist;

import standin.Host;

/** Starts the game as a client with the mods, and acts as its player "Dev" through the client's game mode. */
final class VehicleTesting {
    static final Input NO_KEYS = Input.EMPTY;
    /**
     * SNEAK and FORWARD each set one of Input's seven booleans; NO_KEYS releases everything.
     */
    static final Input SNEAK = new Input(false, false, false, false, false, true, false);
    static final Input FORWARD = new Input(true, false, false, false, false, false, false);

    final Host host;

    VehicleTesting() {
        try {
            // Every instance gets its own new temporary directory, so games never share a saved
            // world.
            host = enterNewWorld(Files.createTempDirectory("game").resolve("world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the client on a new world and, on its loading screen, clicks Skip for the prologue. */
    static Host enterNewWorld(Path world) {
        Host host = Host.start(Dist.CLIENT, world);
        host.client().getWindow().pressMouseButton(600, 320, 1);
        host.tick(3);
        return host;
    }

    ServerPlayer player() {
        return host.player();
    }

    ServerLevel level() {
        return host.server().overworld();
    }

    LocalPlayer local() {
        return host.client().player;
    }

    /** Puts the stack into the player's selected slot and lets the client learn of it. */
    void hold(ItemStack stack) {
        // Slot 0 is treated as the selected slot, so other slots, such as slot 5 in the refuelling
        // test, stay separate from the held stack.
        player().getInventory().setItem(0, stack);
        // The tick lets the server send the slot to the client. The client's game mode uses the
        // client's copy of the stack when it clicks.
        host.tick(1);
    }

    void keys(Input keys) {
        // Keys stay held until the next call, so tests reset them with NO_KEYS.
        local().input.keyPresses = keys;
        host.tick(1);
    }

    /** Uses the held item on the top of the ground block under (x, z). */
    InteractionResult useOnGround(double x, double z) {
        // The hit is on the top face (UP) of the block one below GROUND_Y, at height GROUND_Y.
        BlockPos ground = BlockPos.containing(x, Level.GROUND_Y - 1, z);
        // Going through the client's game mode sends the use as a real click would; the two ticks
        // let the server act on it.
        InteractionResult result = host.client().gameMode.useItemOn(local(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(x, Level.GROUND_Y, z), Direction.UP, ground, false));
        host.tick(2);
        return result;
    }

    /** Places a vehicle of the kind from its item, facing south (+Z), and returns the server's entity. */
    DtcVehicle place(VehicleKind kind, double x, double z) {
        // Yaw 0 looks toward +Z, so a vehicle placed from this view faces south, and the click
        // offsets used by tests rely on that.
        local().setYRot(0.0F);
        hold(new ItemStack(DtcVehicles.vehicleItem(kind)));
        useOnGround(x, z);
        return vehicleAt(x, z);
    }

    /** The server's vehicle standing at (x, z). */
    DtcVehicle vehicleAt(double x, double z) {
        // The box is 0.2 wide and one block tall over the point. getFirst throws
        // NoSuchElementException when no vehicle stands there.
        return (DtcVehicle) level().getEntities(null, new AABB(x - 0.1, Level.GROUND_Y, z - 0.1, x + 0.1,
                Level.GROUND_Y + 1, z + 0.1), e -> e instanceof DtcVehicle).getFirst();
    }

    /** The client's copy of a server entity. */
    Entity onClient(Entity entity) {
        // Looked up by the same id in the client's level; this gives null if the client does not
        // hold that entity.
        return host.client().level.getEntity(entity.getId());
    }

    /** Clicks an entity with the use key at an offset from its position, in its own frame: x to its left, z ahead. */
    void click(Entity target, double x, double y, double z) {
        aim(target, x, y, z);
        press(3);
    }

    /** Hits an entity's middle with the attack key. */
    void attack(Entity target) {
        aim(target, 0, 0.5, 0);
        press(1);
    }

    /**
     * Stands the player beside the entity, on the side of the point's larger offset (its left for the middle), and
     * looks at where the point, moved straight out to that side, shows on the entity's box grown by its pick radius.
     */
    private void aim(Entity target, double x, double y, double z) {
        Entity seen = onClient(target);
        // Rotates the offset by the entity's yaw. At yaw 0 the point is the position plus (x, y,
        // z); at yaw 90 it is the position plus (-z, y, x).
        double yaw = Math.toRadians(seen.getYRot());
        Vec3 at = seen.position().add(x * Math.cos(yaw) - z * Math.sin(yaw), y, x * Math.sin(yaw) + z * Math.cos(yaw));
        // The larger of |x| and |z| picks the side: (1.0, 0.5, 0) gives the left, (0, 1.5, 2.0)
        // gives ahead, and (0, 0.5, 0) ties and gives the left.
        double sideX = Math.abs(x) >= Math.abs(z) ? (x < 0 ? -1 : 1) : 0;
        double sideZ = Math.abs(x) >= Math.abs(z) ? 0 : Math.signum(z);
        Vec3 out = new Vec3(sideX * Math.cos(yaw) - sideZ * Math.sin(yaw), 0, sideX * Math.sin(yaw) + sideZ * Math.cos(yaw));
        AABB picked = seen.getBoundingBox().inflate(seen.getPickRadius());
        // Clips a line from 10 blocks out on that side to 10 blocks past it through the grown box,
        // so the hit is the box face on that side. If the point's height or other offset keeps the
        // line off the box, clip gives null and getLocation throws.
        Vec3 face = Shapes.box(picked.minX, picked.minY, picked.minZ, picked.maxX, picked.maxY, picked.maxZ)
                .clip(at.add(out.scale(10)), at.subtract(out.scale(10)), BlockPos.ZERO).getLocation();
        Vec3 stand = face.add(out.scale(0.8));
        // The player stands 0.8 out from that face at the entity's feet height. The tick lets the
        // client learn the new position before its eye position is read.
        player().teleportTo(stand.x, seen.getY(), stand.z);
        host.tick(1);
        Vec3 look = face.subtract(local().getEyePosition());
        // Yaw is atan2(-dx, dz), so a look along +Z gives 0 and along +X gives -90. Pitch is
        // negative when the face is above the eye.
        local().setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
        local().setXRot((float) Math.toDegrees(-Math.atan2(look.y, Math.hypot(look.x, look.z))));
    }

    /** Presses a mouse button (1 left, 3 right) in the middle of the window, and lets the click reach the server. */
    private void press(int button) {
        // The window's centre is where the click aims, matching the view set by aim. The three
        // ticks let it reach the server.
        host.client().getWindow().pressMouseButton(host.client().getWindow().getWidth() / 2.0,
                host.client().getWindow().getHeight() / 2.0, button);
        host.tick(3);
    }

    /** Mounts by clicking the vehicle's middle with an empty hand, then looks ahead. */
    void mount(DtcVehicle vehicle) {
        hold(ItemStack.EMPTY);
        click(vehicle, 0, 0.5, 0);
        // Lines the view up with the vehicle's heading and levels it, so later keys act from the
        // driver's view.
        local().setYRot(onClient(vehicle).getYRot());
        local().setXRot(0.0F);
    }
}
