// Stand-in for the host's LocalPlayer, written from the project's calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The player of this client. Each tick its keys are offered to the input listeners; unless it rides, it
 * walks where its keys lead (0.2 blocks a tick), falls, and jumps up a block that stops it; a push the server
 * sent adds to the walk and slows down until it is spent or a block stops it. It sends its
 * keys, and its position and rotation, when they changed, and the pose of the vehicle it steers; the
 * client's chunks follow it.
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    private Input lastSentInput = Input.EMPTY;
    private static final double WALK = 0.2;
    /** The share of a push that is left after each tick. */
    private static final double PUSH_KEPT = 0.6;
    private float lastSentYRot;
    private float lastSentXRot;
    private Vec3 lastSentPosition;
    /** The server's last move of this player that the client has seen. */
    public int teleportId;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, String name) {
        super(level, name);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public boolean isShiftKeyDown() {
        return input.keyPresses.shift();
    }

    @Override
    public void sendOverlayMessage(Component message) {
        minecraft.gui.hud.setOverlayMessage(message, false);
    }

    /**
     * Closes the open menu: the server hears it, the player's own inventory menu is open again, and no screen is
     * shown. The menu learns it was closed once: from its screen when that screen is removed, or here when no
     * screen of it was shown.
     */
    @Override
    public void closeContainer() {
        AbstractContainerMenu open = containerMenu;
        if (open != null && open != inventoryMenu) {
            int containerId = open.containerId;
            connection.send(server -> server.handleContainerClose(containerId));
            boolean shown = minecraft.gui.screen() instanceof AbstractContainerScreen<?> screen && screen.getMenu() == open;
            containerMenu = inventoryMenu;
            if (!shown) open.removed(this);
        }
        minecraft.setScreen(null);
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(input));
        super.tick();
        // This walk ignores block friction, sprinting and the player's speed attribute, all of
        // which Minecraft's movement takes into account.
        if (!isPassenger()) walk(input.keyPresses);
        if (level() instanceof ClientLevel clientLevel) {
            // The client's chunk center follows the player each tick in this stub; in Minecraft it
            // moves only when the server sends a new chunk cache center.
            clientLevel.getChunkSource().updateViewCenter((int) Math.floor(getX()) >> 4, (int) Math.floor(getZ()) >> 4);
        }
        if (!input.keyPresses.equals(lastSentInput)) {
            lastSentInput = input.keyPresses;
            connection.send(new ServerboundPlayerInputPacket(lastSentInput));
        }
        Vec3 at = isPassenger() ? null : position();
        // Any change at all is sent here; Minecraft skips position changes below a small distance
        // and also resends the position every 20 ticks without a change.
        if (getYRot() != lastSentYRot || getXRot() != lastSentXRot || at != null && !at.equals(lastSentPosition)) {
            float yRot = lastSentYRot = getYRot();
            float xRot = lastSentXRot = getXRot();
            lastSentPosition = at;
            boolean grounded = onGround();
            int seen = teleportId;
            connection.send(server -> server.handleMovePlayer(at, yRot, xRot, grounded, seen));
        }
        Entity root = getRootVehicle();
        if (root != this && root.isLocalInstanceAuthoritative()) {
            connection.send(ServerboundMoveVehiclePacket.fromEntity(root));
        }
    }

    private void walk(Input keys) {
        double forward = (keys.forward() ? 1 : 0) - (keys.backward() ? 1 : 0);
        double left = (keys.left() ? 1 : 0) - (keys.right() ? 1 : 0);
        double yaw = Math.toRadians(getYRot());
        double x = (-Math.sin(yaw) * forward + Math.cos(yaw) * left) * WALK;
        double z = (Math.cos(yaw) * forward + Math.sin(yaw) * left) * WALK;
        boolean climb = (keys.jump() || (x != 0 || z != 0) && horizontalCollision) && onGround();
        // Between ticks the motion holds only what is left of a push, besides the fall.
        Vec3 push = getDeltaMovement();
        double y = climb ? 0.42 : (push.y - 0.08) * 0.98;
        setDeltaMovement(x + push.x, y, z + push.z);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 moved = getDeltaMovement();
        setDeltaMovement(moved.x == 0 ? 0 : slowed(push.x), moved.y, moved.z == 0 ? 0 : slowed(push.z));
    }

    private static double slowed(double push) {
        double kept = push * PUSH_KEPT;
        return Math.abs(kept) < 0.003 ? 0 : kept;
    }
}
