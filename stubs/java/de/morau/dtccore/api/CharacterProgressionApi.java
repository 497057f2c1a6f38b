// Stand-in for the b7_core mod's CharacterProgressionApi, written from the project's calls.
package de.morau.dtccore.api;

import de.morau.dtccore.api.skill.CharacterSkillRanks.Role;
import de.morau.dtccore.api.skill.CharacterSkillRanks.Snapshot;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * Characters' skill ranks, per server. How the mod lets ranks be earned is not stood in: a character has no
 * ranks until {@link #setRank} gives one, and then its other roles stand at their baseline.
 */
public final class CharacterProgressionApi {
    private static final String CATALOG = "b7_skills:field_paths_v1";
    private static final Map<MinecraftServer, Map<UUID, Snapshot>> SNAPSHOTS = new WeakHashMap<>();

    private CharacterProgressionApi() {
    }

    public static synchronized Optional<Snapshot> skillRanksSnapshot(MinecraftServer server, UUID player) {
        Map<UUID, Snapshot> owners = SNAPSHOTS.get(server);
        return Optional.ofNullable(owners == null ? null : owners.get(player));
    }

    /** Sets one rank of the player's character, as the mod's progression would; the revision grows by one. */
    public static synchronized void setRank(MinecraftServer server, UUID player, Role role, int rank) {
        Map<UUID, Snapshot> owners = SNAPSHOTS.computeIfAbsent(server, ignored -> new HashMap<>());
        Snapshot old = owners.get(player);
        EnumMap<Role, Integer> ranks = new EnumMap<>(Role.class);
        for (Role each : Role.values()) ranks.put(each, old == null ? each.baselineRank() : old.rank(each));
        ranks.put(role, rank);
        owners.put(player, new Snapshot(CATALOG, 1, old == null ? 0 : old.ownerRevision() + 1,
                Collections.unmodifiableMap(ranks)));
    }
}
