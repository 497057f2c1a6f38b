// Stand-in for the host's ServerGamePacketListenerImpl, written from the project's calls.
package net.minecraft.server.network;

import java.util.Map;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The server's end of one player's connection: handles what the client sends. */
public class ServerGamePacketListenerImpl implements PacketListener {
    public ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        connection.setListener(this);
    }

    public void send(Packet<ClientPacketListener> packet) {
        connection.send(packet);
    }

    public void tick() {
        connection.handlePackets();
    }

    public boolean isDisconnected() {
        return connection.isDisconnected();
    }

    public void disconnect() {
        connection.disconnect();
    }

    public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
        player.setLastClientInput(packet.input());
        player.setShiftKeyDown(packet.input().shift());
    }

    /** Runs a command the player typed; the owner of the client's own server has every permission. */
    public void handleChatCommand(String command) {
        MinecraftServer server = player.level().getServer();
        // Operators get no higher level here; Minecraft takes a player's permission level from the
        // op list.
        int level = server.isSingleplayerOwner(player.getScoreboardName()) ? 4 : 0;
        server.getCommands().performCommand(CommandSourceStack.player(player, level), command);
    }

    /**
     * Takes the player's own movement and turning, which its client decides; a riding player sends no
     * position. A move made before the client saw the server's last move of the player is dropped.
     */
    public void handleMovePlayer(Vec3 at, float yRot, float xRot, boolean onGround, int teleportId) {
        // This stub checks only the teleport id; Minecraft also rejects moves that are too fast or
        // into blocks and sends the player back.
        if (teleportId != player.teleportId()) return;
        if (at != null && !player.isPassenger()) {
            player.setPos(at.x, at.y, at.z);
            player.setOnGround(onGround);
        }
        player.setYRot(yRot);
        player.setXRot(xRot);
        player.setYHeadRot(yRot);
    }

    /** Takes the pose of the vehicle that the player steers; refused for anything else. */
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.isRemoved() || vehicle.getControllingPassenger() != player) return;
        vehicle.absSnapTo(packet.position().x, packet.position().y, packet.position().z, packet.yRot(), packet.xRot());
        vehicle.setOnGround(packet.onGround());
    }

    public void handleInteract(int entityId, InteractionHand hand, Vec3 location) {
        // This stub has no reach check; Minecraft ignores an entity the player cannot reach.
        Entity target = player.level().getEntity(entityId);
        if (target != null) player.interactOn(target, hand, location);
    }

    public void handleAttack(int entityId) {
        Entity target = player.level().getEntity(entityId);
        if (target != null && target != player) player.attack(target);
    }

    public void handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        // This stub has no reach or build-height check, unlike Minecraft.
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, hit);
    }

    public void handleDestroyBlock(BlockPos pos) {
        player.gameMode.destroyBlock(pos);
    }

    public void handleUseItem(InteractionHand hand) {
        player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
    }

    public void handleContainerClose(int containerId) {
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) player.closeContainer();
    }

    /**
     * A slot click of the player's open menu: it runs on the server's menu; the slots and cursor the client
     * already shows are taken as sent, and what differs from them goes back to the client. A click on another
     * menu, a closed one or a slot that does not exist is ignored.
     */
    public void handleContainerClick(int containerId, int slotIndex, int button, ContainerInput input,
            Map<Integer, ItemStack> changedSlots, ItemStack carried) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        if (player.isSpectator()) {
            menu.broadcastFullState();
            return;
        }
        if (!menu.stillValid(player)) return;
        boolean validSlot = slotIndex == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE || slotIndex == -1
                || slotIndex >= 0 && slotIndex < menu.slots.size();
        if (!validSlot) return;
        menu.clicked(slotIndex, button, input, player);
        changedSlots.forEach(menu::setRemoteSlot);
        menu.setRemoteCarried(carried);
        menu.broadcastChanges();
    }

    /** A button of the open menu's screen: the menu acts on it, and its changes go to the client. */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId || player.isSpectator() || !menu.stillValid(player)) return;
        if (menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
    }
}
