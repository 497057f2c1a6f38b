// Stand-in for the host's LocalPlayer, written from the project's calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The player of this client. Each tick its keys are offered to the input listeners, then it sends its keys
 * and its rotation when they changed, and the pose of the vehicle it steers; the client's chunks follow it.
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    private Input lastSentInput = Input.EMPTY;
    private float lastSentYRot;
    private float lastSentXRot;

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

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(input));
        super.tick();
        if (level() instanceof ClientLevel clientLevel) {
            clientLevel.getChunkSource().updateViewCenter((int) Math.floor(getX()) >> 4, (int) Math.floor(getZ()) >> 4);
        }
        if (!input.keyPresses.equals(lastSentInput)) {
            lastSentInput = input.keyPresses;
            connection.send(new ServerboundPlayerInputPacket(lastSentInput));
        }
        if (getYRot() != lastSentYRot || getXRot() != lastSentXRot) {
            float yRot = lastSentYRot = getYRot();
            float xRot = lastSentXRot = getXRot();
            connection.send(server -> server.handleMovePlayerRotation(yRot, xRot));
        }
        Entity root = getRootVehicle();
        if (root != this && root.isLocalInstanceAuthoritative()) {
            connection.send(ServerboundMoveVehiclePacket.fromEntity(root));
        }
    }
}
