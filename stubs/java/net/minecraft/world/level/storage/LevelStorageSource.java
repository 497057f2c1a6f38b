// Stand-in for the host's LevelStorageSource, written from the project's calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The folder of saved worlds, one folder each. */
public class LevelStorageSource {
    private final Path savesDir;

    public LevelStorageSource(Path savesDir) {
        this.savesDir = savesDir;
    }

    /** Whether a world is saved under the id. */
    public boolean levelExists(String id) {
        return Files.exists(savesDir.resolve(id).resolve("level.dat"));
    }

    /** Opens the world folder under the id, making it if need be. */
    public LevelStorageAccess createAccess(String id) throws IOException {
        Path folder = savesDir.resolve(id);
        // Only makes the folder; the game's also takes a session lock, failing if the world is
        // open elsewhere.
        Files.createDirectories(folder);
        return new LevelStorageAccess(folder);
    }

    /** One world's folder. */
    public static final class LevelStorageAccess {
        private final Path folder;

        LevelStorageAccess(Path folder) {
            this.folder = folder;
        }

        public Path getLevelPath() {
            return folder;
        }
    }
}
