// Stand-in for the host's ClientPacketListener, written from the project's calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.netty.buffer.Unpooled;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.RecipeToast;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.Vec3;

/** The client's end of its connection: sends to the server and applies what the server sends. */
public class ClientPacketListener implements PacketListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");

    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        connection.setListener(this);
    }

    public void send(Packet<ServerGamePacketListenerImpl> packet) {
        connection.send(packet);
    }

    public Connection getConnection() {
        return connection;
    }

    public void tick() {
        connection.handlePackets();
    }

    public void handleLogin(int playerId, UUID uuid, String name, ResourceKey<Level> dimension, ChunkGenerator generator,
            Vec3 at, float yRot, float xRot) {
        minecraft.level = new ClientLevel(dimension, generator);
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, this, name);
        minecraft.player.setId(playerId);
        minecraft.player.setUUID(uuid);
        minecraft.player.snapTo(at.x, at.y, at.z, yRot, xRot);
        minecraft.level.addEntity(minecraft.player);
        centerOn(at);
        minecraft.onLogin();
    }

    /**
     * The player was moved to another dimension: the client gets a new level and a new player in it, with the
     * same id, name and keys.
     */
    public void handleRespawn(ResourceKey<Level> dimension, ChunkGenerator generator, Vec3 at, float yRot, float xRot,
            int teleportId) {
        LocalPlayer old = minecraft.player;
        minecraft.level = new ClientLevel(dimension, generator);
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, this, old.getScoreboardName());
        minecraft.player.setId(old.getId());
        minecraft.player.setUUID(old.getUUID());
        minecraft.player.input = old.input;
        minecraft.player.snapTo(at.x, at.y, at.z, yRot, xRot);
        minecraft.player.teleportId = teleportId;
        minecraft.level.addEntity(minecraft.player);
        centerOn(at);
    }

    private void centerOn(Vec3 at) {
        minecraft.level.getChunkSource().updateViewCenter((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
    }

    /** A chat line for this player: shown in the chat, and written to the log. */
    public void handleSystemChat(Component message) {
        minecraft.gui.hud.addChat(message);
        LOGGER.info("[CHAT] {}", message.getString());
    }

    /** Sends a command line, without its slash, to the server, as the chat does. */
    public void sendCommand(String command) {
        send(server -> server.handleChatCommand(command));
    }

    public void handleGameMode(GameType type) {
        // Only these two abilities are set here; the game applies the mode through GameType, which
        // also sets flying permission and whether the player may build.
        minecraft.player.getAbilities().instabuild = type == GameType.CREATIVE;
        minecraft.player.getAbilities().invulnerable = type == GameType.CREATIVE;
    }

    public void handleAddEntity(EntityType<?> type, int id, UUID uuid, Vec3 at, float yRot, float xRot, String name) {
        Entity entity = type == EntityType.PLAYER ? new RemotePlayer(minecraft.level, name) : type.create(minecraft.level);
        entity.setId(id);
        entity.setUUID(uuid);
        entity.snapTo(at.x, at.y, at.z, yRot, xRot);
        minecraft.level.addEntity(entity);
    }

    public void handleRemoveEntity(int id) {
        minecraft.level.removeEntity(id);
    }

    public void handleEntityData(int id, Map<Integer, Object> values) {
        Entity entity = minecraft.level.getEntity(id);
        if (entity != null) entity.getEntityData().assignValues(values);
    }

    /** Positions of what this client simulates itself are its own to decide. */
    public void handleMoveEntity(int id, Vec3 at, float yRot, float xRot) {
        Entity entity = minecraft.level.getEntity(id);
        if (entity != null && entity != minecraft.player && !entity.isLocalInstanceAuthoritative()) {
            entity.moveOrInterpolateTo(at, yRot, xRot);
        }
    }

    /** The server's motion of an entity, as after a hit; this client's own player then moves on with it. */
    public void handleSetEntityMotion(int id, Vec3 motion) {
        Entity entity = minecraft.level.getEntity(id);
        if (entity != null) entity.setDeltaMovement(motion);
    }

    public void handleSetPassengers(int vehicleId, List<Integer> passengerIds) {
        Entity vehicle = minecraft.level.getEntity(vehicleId);
        if (vehicle == null) return;
        for (Entity passenger : vehicle.getPassengers()) {
            if (!passengerIds.contains(passenger.getId())) passenger.stopRiding();
        }
        for (int id : passengerIds) {
            Entity passenger = minecraft.level.getEntity(id);
            if (passenger != null && passenger.getVehicle() != vehicle) passenger.startRiding(vehicle);
        }
    }

    public void handleBlockUpdate(BlockPos pos, BlockState state) {
        minecraft.level.setBlock(pos, state, 3);
    }

    public void handlePlayerPosition(Vec3 at, float yRot, float xRot, int teleportId) {
        minecraft.player.snapTo(at.x, at.y, at.z, yRot, xRot);
        minecraft.player.setDeltaMovement(Vec3.ZERO);
        // The id is only stored here; the game's listener answers at once with an
        // accept-teleportation packet carrying it.
        minecraft.player.teleportId = teleportId;
        centerOn(at);
    }

    /** Recipes were added to the player's recipe book; those to announce show in the recipe toast. */
    public void handleRecipeBookAdd(List<Identifier> recipes, boolean announce) {
        // Only the toast is shown here; the game's listener also adds the recipes to the client
        // recipe book and marks them as highlighted.
        if (!announce) return;
        for (Identifier recipe : recipes) RecipeToast.addOrUpdate(minecraft.getToastManager(), recipe);
    }

    public void handleOverlayMessage(Component message) {
        minecraft.gui.hud.setOverlayMessage(message, false);
    }

    public void handleInventorySlot(int slot, ItemStack stack) {
        minecraft.player.getInventory().setItem(slot, stack);
    }

    /**
     * The server opened a menu: the menu type makes the client's copy from the extra data the server wrote, over
     * this player's inventory, and it becomes the player's open menu; then the screen registered for the type
     * shows it.
     */
    public void handleOpenScreen(int containerId, MenuType<?> type, Component title, byte[] extraData) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(extraData));
        try {
            player.containerMenu = type.create(containerId, player.getInventory(), data);
        } finally {
            data.release();
        }
        MenuScreens.create(type, minecraft, containerId, title);
    }

    /** Every slot of the open menu (container id 0: the inventory menu) and the cursor. */
    public void handleContainerContent(int containerId, List<ItemStack> items, ItemStack carried) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        AbstractContainerMenu menu = containerId == 0 ? player.inventoryMenu : player.containerMenu;
        if (menu != null && menu.containerId == containerId) menu.initializeContents(items, carried);
    }

    public void handleContainerSetSlot(int containerId, int slot, ItemStack stack) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        AbstractContainerMenu menu = containerId == 0 ? player.inventoryMenu : player.containerMenu;
        if (menu != null && menu.containerId == containerId) menu.setItem(slot, stack);
    }

    public void handleSetCursorItem(int containerId, ItemStack stack) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        AbstractContainerMenu menu = containerId == 0 ? player.inventoryMenu : player.containerMenu;
        if (menu != null && menu.containerId == containerId) menu.setCarried(stack);
    }

    /** The server closed the menu: the player's own inventory menu is open again, and no screen. */
    public void handleContainerClose(int containerId) {
        // The game's listener closes whatever menu is open without comparing container ids; here a
        // mismatched id, or having only the inventory menu open, leaves everything as it was.
        LocalPlayer player = minecraft.player;
        if (player == null || player.containerMenu == null || player.containerMenu == player.inventoryMenu
                || player.containerMenu.containerId != containerId) return;
        player.containerMenu = player.inventoryMenu;
        minecraft.gui.setScreen(null);
    }
}
