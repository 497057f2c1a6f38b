// Stand-in for the host's ServerPlayer, written from the project's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

/** The server's player: it hears its client through its connection and keeps the client's view up to date. */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private Input lastClientInput = Input.EMPTY;
    private int containerCounter;
    private final List<ItemStack> sentInventory = new ArrayList<>();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    /** Counts the server's moves of the player; the client's moves made before it saw the last one are dropped. */
    private int teleportId;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Saves the player's level and game mode with the rest of it. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.tag().putString("Dimension", level().dimension().location().toString());
        output.tag().putString("playerGameType", gameMode.getGameModeForPlayer().getName());
    }

    /** Reads the game mode; the level is read by the player list, which makes the player in it. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        gameMode.changeGameModeForPlayer(GameType.byName(input.tag().getStringOr("playerGameType", ""), GameType.SURVIVAL));
    }

    public int teleportId() {
        return teleportId;
    }

    /** Whether the player's connection has gone. */
    public boolean hasDisconnected() {
        return connection.isDisconnected();
    }

    /** The chunks the player's client has: those within the server's view distance of it. */
    public ChunkTrackingView getChunkTrackingView() {
        ChunkPos at = ChunkPos.containing(blockPosition());
        // Tests a square of the fixed ServerLevel.VIEW_DISTANCE around the chunk the player is in
        // at each call. Minecraft instead keeps a stored view, which its chunk map updates from
        // the player's view distance.
        return chunk -> Math.abs(chunk.x() - at.x()) <= ServerLevel.VIEW_DISTANCE && Math.abs(chunk.z() - at.z()) <= ServerLevel.VIEW_DISTANCE;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** A line for this player: in its chat, or over its hotbar. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message);
        else connection.send(client -> client.handleSystemChat(message));
    }

    /**
     * Moves the player to a place in a level, into another level if need be; the yaw and pitch named in the
     * relatives are added to the player's own. The client follows.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
            float xRot, boolean resetCamera) {
        stopRiding();
        // Only the rotations named in relatives are added to the player's own. Relative.X, Y and Z
        // are ignored here, so x, y and z always land as absolute coordinates, unlike Minecraft.
        float yaw = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float pitch = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        if (level != level()) {
            level().removePlayer(this);
            setLevel(level);
            snapTo(x, y, z, yaw, pitch);
            ResourceKey<Level> dimension = level.dimension();
            ChunkGenerator generator = level.generator();
            Vec3 at = position();
            int id = ++teleportId;
            connection.send(client -> client.handleRespawn(dimension, generator, at, yaw, pitch, id));
            level.addNewPlayer(this);
        } else {
            snapTo(x, y, z, yaw, pitch);
            Vec3 at = position();
            int id = ++teleportId;
            connection.send(client -> client.handlePlayerPosition(at, yaw, pitch, id));
        }
        fallDistance = 0;
        return true;
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        lastClientInput = input;
    }

    public void setGameMode(GameType type) {
        gameMode.changeGameModeForPlayer(type);
        connection.send(client -> client.handleGameMode(type));
    }

    @Override
    public void sendOverlayMessage(Component message) {
        connection.send(client -> client.handleOverlayMessage(message));
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, extraData -> {
        });
    }

    /**
     * Opens a menu: the menu open before is closed, the provider makes the new one under the next container id
     * (1 to 100), the client is told to make its copy from the menu type and the extra data written here, the
     * slots follow, and {@link PlayerContainerEvent.Open} is posted. From then on the menu's changes reach the
     * client each tick.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null && containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        byte[] extraData;
        try {
            if (extraDataWriter != null) extraDataWriter.accept(buffer);
            extraData = new byte[buffer.readableBytes()];
            buffer.readBytes(extraData);
        } finally {
            buffer.release();
        }
        int id = menu.containerId;
        MenuType<?> type = menu.getType();
        Component title = provider.getDisplayName();
        if (connection != null) connection.send(client -> client.handleOpenScreen(id, type, title, extraData));
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendInitialData(AbstractContainerMenu opened, List<ItemStack> items, ItemStack carried) {
                int menuId = opened.containerId;
                if (connection != null) connection.send(client -> client.handleContainerContent(menuId, items, carried));
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu opened, int slot, ItemStack stack) {
                int menuId = opened.containerId;
                if (connection != null) connection.send(client -> client.handleContainerSetSlot(menuId, slot, stack));
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu opened, ItemStack stack) {
                int menuId = opened.containerId;
                if (connection != null) connection.send(client -> client.handleSetCursorItem(menuId, stack));
            }

            @Override
            public void sendClose(AbstractContainerMenu opened) {
                int menuId = opened.containerId;
                if (connection != null) connection.send(client -> client.handleContainerClose(menuId));
            }
        });
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(id);
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        Vec3 at = position();
        float yRot = getYRot();
        float xRot = getXRot();
        int id = ++teleportId;
        connection.send(client -> client.handlePlayerPosition(at, yRot, xRot, id));
    }

    @Override
    protected void die(DamageSource source) {
        // The stand-in has no respawn: the player stays dead in place.
    }

    @Override
    public void tick() {
        super.tick();
        stats.increment(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
        if (getForcedPose() != null) setPose(getForcedPose());
        if (containerMenu != null) containerMenu.broadcastChanges();
        sendInventoryChanges();
    }

    /** Sends the slots that changed since the last tick. */
    private void sendInventoryChanges() {
        // Minecraft syncs the inventory through the inventory menu's synchronizer instead. This
        // diff starts empty, so the first tick sends every slot; later ticks send only slots that
        // no longer match, by ItemStack.matches, the copy last sent.
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            ItemStack now = getInventory().getItem(slot);
            if (slot < sentInventory.size() && ItemStack.matches(sentInventory.get(slot), now)) continue;
            ItemStack copy = now.copy();
            if (slot < sentInventory.size()) sentInventory.set(slot, copy);
            else sentInventory.add(copy);
            int index = slot;
            ItemStack sent = copy.copy();
            connection.send(client -> client.handleInventorySlot(index, sent));
        }
    }
}
