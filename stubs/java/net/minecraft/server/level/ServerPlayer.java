// Stand-in for the host's ServerPlayer, written from the project's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.Vec3;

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

    public int teleportId() {
        return teleportId;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public void sendSystemMessage(Component message) {
        connection.send(client -> client.handleSystemChat(message));
    }

    /**
     * Moves the player to a place in a level, into another level if need be; the yaw and pitch named in the
     * relatives are added to the player's own. The client follows.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot,
            float xRot, boolean resetCamera) {
        stopRiding();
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
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, getInventory(), this);
        return OptionalInt.of(containerCounter);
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
        sendInventoryChanges();
    }

    /** Sends the slots that changed since the last tick. */
    private void sendInventoryChanges() {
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
