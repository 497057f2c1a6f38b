// Stand-in for the host's OnDatapackSyncEvent, written from the project's calls.
package net.neoforged.neoforge.event;

import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus when the server sends its data to clients: for one player as they join, or for
 * every player (no player) after the data was reloaded.
 */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The joining player, or null when the data goes to every player. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** The players the data is sent to. */
    public Stream<ServerPlayer> getRelevantPlayers() {
        return player == null ? playerList.getPlayers().stream() : Stream.of(player);
    }
}
