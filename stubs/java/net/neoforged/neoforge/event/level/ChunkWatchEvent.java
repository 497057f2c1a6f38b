// Stand-in for the host's ChunkWatchEvent, written from the project's calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

/** Posted on the game bus about a player watching a chunk of a level. */
public abstract class ChunkWatchEvent extends Event {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final LevelChunk chunk;

    protected ChunkWatchEvent(ServerPlayer player, LevelChunk chunk, ServerLevel level) {
        this.player = player;
        this.chunk = chunk;
        this.level = level;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return chunk.getPos();
    }

    /** The chunk's data has been sent to the player, who now watches it. */
    public static class Sent extends ChunkWatchEvent {
        public Sent(ServerPlayer player, LevelChunk chunk, ServerLevel level) {
            super(player, chunk, level);
        }
    }
}
