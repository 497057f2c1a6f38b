// Stand-in for the host's ReloadableServerRegistries, written from the project's calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries that the server reads from data (here: the loot tables). */
public final class ReloadableServerRegistries {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReloadableServerRegistries");
    private static final String LOOT_TABLES = "loot_table";

    private ReloadableServerRegistries() {
    }

    /**
     * Reads every {@code data/<ns>/loot_table/<path>.json} as the loot table {@code <ns>:<path>}, decoded with
     * {@link LootTable#DIRECT_CODEC}. A file that cannot be read or decoded is logged and left out.
     */
    public static Holder load(ResourceManager resources) {
        Map<ResourceKey<LootTable>, LootTable> tables = new LinkedHashMap<>();
        Map<Identifier, Resource> files = resources.listResources(LOOT_TABLES, id -> id.getPath().endsWith(".json"));
        files.forEach((file, resource) -> {
            String path = file.getPath();
            JsonElement json;
            Identifier id;
            try (Reader reader = resource.openAsReader()) {
                id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                        path.substring(LOOT_TABLES.length() + 1, path.length() - ".json".length()));
                json = JsonParser.parseReader(reader);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't read loot table {}", file, e);
                return;
            }
            DataResult<LootTable> result = LootTable.DIRECT_CODEC.parse(JsonOps.INSTANCE, json);
            Optional<DataResult.PartialResult<LootTable>> error = result.error();
            if (error.isPresent()) {
                LOGGER.error("Couldn't parse loot table {}: {}", id, error.get().message());
                return;
            }
            tables.put(ResourceKey.create(Registries.LOOT_TABLE, id), result.getOrThrow());
        });
        LOGGER.info("Loaded {} loot tables", tables.size());
        return new Holder(tables);
    }

    /** The loaded loot tables by key. */
    public static final class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> tables;

        private Holder(Map<ResourceKey<LootTable>, LootTable> tables) {
            this.tables = Collections.unmodifiableMap(new LinkedHashMap<>(tables));
        }

        /** The table under {@code key}, or {@link LootTable#EMPTY} when data has none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return tables.getOrDefault(key, LootTable.EMPTY);
        }
    }
}
