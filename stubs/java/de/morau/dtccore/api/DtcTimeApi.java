// Stand-in for the b7_core mod's DtcTimeApi, written from the project's calls.
package de.morau.dtccore.api;

import net.minecraft.server.level.ServerLevel;

/** b7_core's world clock of active play. The stand-in's world is active while the server ticks. */
public final class DtcTimeApi {
    private DtcTimeApi() {
    }

    /** The ticks the world has run, one clock for every dimension. */
    public static long activeTicks(ServerLevel level) {
        return level.getServer().overworld().getGameTime();
    }
}
