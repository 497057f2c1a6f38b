// Stand-in for the b7_core mod's ErfahrungsQuellen, written from the project's calls.
package de.morau.dtccore.erfahrung;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * The sources of character experience. The stand-in keeps the total credited to each player since the
 * process started, so it can be read back with {@link #gutgeschrieben}.
 */
public final class ErfahrungsQuellen {
    private static final Map<UUID, Long> SUMMEN = new ConcurrentHashMap<>();

    private ErfahrungsQuellen() {
    }

    /** Credits experience points to the player. */
    public static void gutschreiben(ServerPlayer spieler, long punkte) {
        SUMMEN.merge(spieler.getUUID(), punkte, Long::sum);
    }

    /** The experience credited to the player so far; read by tests. */
    public static long gutgeschrieben(ServerPlayer spieler) {
        return SUMMEN.getOrDefault(spieler.getUUID(), 0L);
    }
}
