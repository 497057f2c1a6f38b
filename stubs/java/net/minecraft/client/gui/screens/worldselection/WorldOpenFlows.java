// Stand-in for the host's WorldOpenFlows, written from the project's calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelDataAndDimensions;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;

/** The ways into a singleplayer world: creating a new one, or opening one saved in its folder. */
public class WorldOpenFlows {
    private static final Logger LOGGER = LoggerFactory.getLogger("WorldOpenFlows");

    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /**
     * Makes the folder of a new world named in its settings and enters it as a new world. False, and nothing
     * entered, when a world is already saved under that name or its folder cannot be made.
     */
    public boolean createLevelFromSettings(LayeredRegistryAccess<RegistryLayer> registries,
            LevelDataAndDimensions.WorldDataAndGenSettings settings, Optional<GameRules> newWorldGameRules) {
        String levelId = settings.levelName();
        if (levelSource.levelExists(levelId)) {
            LOGGER.warn("A world is already saved as {}", levelId);
            return false;
        }
        LevelStorageSource.LevelStorageAccess access;
        try {
            access = levelSource.createAccess(levelId);
        } catch (Exception e) {
            LOGGER.warn("Cannot make the folder of the world {}", levelId, e);
            return false;
        }
        minecraft.doWorldLoad(access, dataPacks(), new WorldStem(registries), newWorldGameRules, true);
        return true;
    }

    /** Enters the world saved under the id; when none is, runs {@code onCancel} instead. */
    public void openWorld(String levelId, Runnable onCancel) {
        // The world is loaded straight away here; the game's flow first reads the world's summary
        // and may ask about backups or experimental settings before loading.
        if (!levelSource.levelExists(levelId)) {
            onCancel.run();
            return;
        }
        LevelStorageSource.LevelStorageAccess access;
        try {
            access = levelSource.createAccess(levelId);
        } catch (Exception e) {
            LOGGER.warn("Cannot open the world {}", levelId, e);
            onCancel.run();
            return;
        }
        minecraft.doWorldLoad(access, dataPacks(), new WorldStem(RegistryLayer.createRegistryAccess()), Optional.empty(),
                false);
    }

    /** The data packs a world uses: the built-in one and each loaded mod's, all selected. */
    private static PackRepository dataPacks() {
        List<String> ids = new ArrayList<>();
        ids.add("vanilla");
        for (ModContainer mod : ModLoader.mods()) ids.add("mod:" + mod.getModId());
        PackRepository packs = new PackRepository(ids);
        packs.setSelected(ids);
        return packs;
    }
}
