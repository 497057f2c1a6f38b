package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Liest die world-settings-datei der welt, einmal je server.
 *
 * <p>Eine fehlende oder unlesbare datei laesst die vorgaben gelten.</p>
 */
public final class B7LootRegeln {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String DATEI = "block7-world-settings.properties";

    /**
     * Weak keys let a stopped server's settings be dropped. The synchronized wrapper guards
     * computeIfAbsent, so each server loads the file once, and later edits are not read until a
     * new server starts.
     */
    private static final Map<MinecraftServer, Properties> WELTEN =
            Collections.synchronizedMap(new WeakHashMap<>());

    private B7LootRegeln() { }

    /** Die zahl zum schluessel {@code name} aus der welt-datei, sonst {@code vorgabe}. */
    static int wert(String name, int vorgabe) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return vorgabe;
        }
        String text = WELTEN.computeIfAbsent(server, B7LootRegeln::lade).getProperty(name);
        if (text == null) {
            return vorgabe;
        }
        try {
            // Surrounding whitespace is ignored, and a value that is not an integer falls back to
            // vorgabe.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignoriert) {
            return vorgabe;
        }
    }

    private static Properties lade(MinecraftServer server) {
        Properties eigen = new Properties();
        Path pfad = server.getWorldPath(LevelResource.ROOT).resolve(DATEI);

        // A missing file stays silent. Other read errors or a malformed escape are logged, and the
        // defaults apply.
        try (BufferedReader leser = Files.newBufferedReader(pfad, StandardCharsets.UTF_8)) {
            eigen.load(leser);
        } catch (NoSuchFileException ignoriert) {
            // ohne datei gelten die vorgaben, ohne laerm
        } catch (IOException | IllegalArgumentException verdorben) {
            LOGGER.warn("B7_LOOTREGELN nicht lesbar: {}", pfad, verdorben);
        }

        // "Konfiguration" in this line means lootRespawnDays is unset and the caller's default
        // applies.
        LOGGER.info("B7_LOOTREGELN beute_neu_nach_tagen={} tag_minuten={}",
                eigen.getProperty("lootRespawnDays", "Konfiguration"),
                eigen.getProperty("dayMinutes", "60"));

        return eigen;
    }

    /** Tage bis zum beute-neustart aus {@code lootRespawnDays} (0 bis 3650), sonst {@code vorgabe}. */
    public static int tage(int vorgabe) {
        // -1 stands for unset and lies outside the range, so it yields vorgabe. 0 is allowed.
        int zahl = wert("lootRespawnDays", -1);
        return zahl >= 0 && zahl <= 3_650 ? zahl : vorgabe;
    }

    /**
     * Nur die vorgabe von 72000 takten wird ersetzt: durch {@code dayMinutes} (10 bis 120 minuten)
     * mal 1200 takte.
     */
    public static long tagTakte(long vorgabe) {
        if (vorgabe != 72_000L) {
            return vorgabe;
        }

        int minuten = wert("dayMinutes", 60);
        // 1200 ticks per minute at 20 ticks per second. Example: dayMinutes 30 gives 36000 ticks,
        // while 5 or 200 keep 72000.
        return minuten >= 10 && minuten <= 120 ? minuten * 1_200L : vorgabe;
    }
}
