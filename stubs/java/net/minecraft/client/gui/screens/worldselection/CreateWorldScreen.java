// Stand-in for the host's CreateWorldScreen, written from the project's calls.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.RegistryLayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelDataAndDimensions;

/**
 * The new-world form: a world name. Pressing Create stages the new world's data packs in a temporary folder,
 * makes the world's settings and creates the world from them; the temporary folder is removed once the world
 * is created, or when the creation is given up.
 */
public class CreateWorldScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger("CreateWorldScreen");

    private final Screen lastScreen;
    private final String worldName;
    private Path tempDataPackDir;

    public CreateWorldScreen(Screen lastScreen, String worldName) {
        this.lastScreen = lastScreen;
        this.worldName = worldName;
    }

    /** The Create button. */
    public void onCreate() {
        try {
            if (tempDataPackDir == null) tempDataPackDir = Files.createTempDirectory("mcworld-");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Registries are made fresh and the settings carry only the world name, whereas the game's
        // screen builds them from the form's state, such as game mode, difficulty, seed and chosen
        // data packs.
        LayeredRegistryAccess<RegistryLayer> registries = RegistryLayer.createRegistryAccess();
        LevelDataAndDimensions.WorldDataAndGenSettings settings = new LevelDataAndDimensions.WorldDataAndGenSettings(worldName);
        createWorldAndCleanup(registries, settings, Optional.empty());
    }

    /** Creates and enters the world; when it cannot be created, goes back to the screen before. */
    private void createWorldAndCleanup(LayeredRegistryAccess<RegistryLayer> registries,
            LevelDataAndDimensions.WorldDataAndGenSettings settings, Optional<GameRules> newWorldGameRules) {
        boolean created = minecraft.createWorldOpenFlows().createLevelFromSettings(registries, settings, newWorldGameRules);
        removeTempDataPackDir();
        if (!created) minecraft.setScreen(lastScreen);
    }

    private void removeTempDataPackDir() {
        Path dir = tempDataPackDir;
        tempDataPackDir = null;
        if (dir == null || !Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            List<Path> deepestFirst = files.sorted(Comparator.reverseOrder()).toList();
            for (Path file : deepestFirst) Files.delete(file);
        } catch (IOException e) {
            LOGGER.warn("Failed to remove the temporary data pack folder {}", dir, e);
        }
    }
}
