// Stand-in for the host's LevelEvent, written from the project's calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Posted on the game bus about a level. */
public abstract class LevelEvent extends Event {
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** A new world's level is choosing its spawn position, once, when the world is created. */
    public static class CreateSpawnPosition extends LevelEvent {
        /**
         * This event cannot be cancelled here, unlike NeoForge's, where cancelling it skips the
         * game's own spawn choice.
         */
        public CreateSpawnPosition(ServerLevel level) {
            super(level);
        }
    }
}
