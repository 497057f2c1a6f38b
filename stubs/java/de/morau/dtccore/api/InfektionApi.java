// Stand-in for the b7_core mod's InfektionApi, written from the project's calls.
package de.morau.dtccore.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Players' infection, a percentage from 0 to 100, kept per player on each server. */
public final class InfektionApi {
    private static final Map<MinecraftServer, Map<UUID, Double>> PERCENT = new WeakHashMap<>();

    private InfektionApi() {
    }

    /** Sets the player's infection, held within 0 to 100. */
    public static synchronized void setzen(ServerPlayer player, double percent) {
        PERCENT.computeIfAbsent(player.level().getServer(), ignored -> new HashMap<>())
                .put(player.getUUID(), Math.max(0.0, Math.min(100.0, percent)));
    }

    /** The player's infection; 0 for a player never infected. */
    public static synchronized double prozent(Player player) {
        Map<UUID, Double> players = PERCENT.get(player.level().getServer());
        return players == null ? 0.0 : players.getOrDefault(player.getUUID(), 0.0);
    }
}
