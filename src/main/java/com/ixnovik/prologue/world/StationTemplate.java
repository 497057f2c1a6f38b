/*
 * Loads the station layout from a JSON resource into flat arrays. The private constructor expands
 * every box into single blocks through an ordered map and parses each box's state string against
 * the block registry. It then copies positions and states into parallel arrays. get() is the only
 * way to obtain an instance; it reads the resource on its first successful call, under a lock, and
 * keeps the result. Any error in the file, from a missing key to an unknown property, surfaces as
 * an IllegalStateException from get().
 */
package com.ixnovik.prologue.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The station the player wakes in, read once from station.json on the classpath.
 *
 * <p>The file lists boxes of blocks, each {"from": [x, y, z], "to": [x, y, z], "state": "..."},
 * placed in file order so that a later box overwrites an earlier one. Positions are offsets from
 * the site's min corner at floor height: y 0 is the floor, y -7 the lowest foundation layer, and
 * x 0..29, z 0..23 the footprint. A state is a block id with optional properties, for example
 * "minecraft:oak_door[facing=north,half=upper]"; properties left out keep the block's default.
 * The "meta" object is handed out as it stands: "wake" {pos, yaw, pitch} and "notes" [{name,
 * pos}], with positions as offsets like the blocks.
 */
public final class StationTemplate {
    /**
     * The leading slash makes getResourceAsStream resolve the path from the classpath root, not
     * from this class's package.
     */
    private static final String RESOURCE = "/data/b7_prologue/station/station.json";

    /** Offsets and states of the template blocks; entry i of each array is one block. */
    public final int[] x;
    public final int[] y;
    public final int[] z;
    public final BlockState[] state;
    /**
     * Block entity data keyed by the packed offset (BlockPos.asLong). The bundled station has no
     * block entities, so the map is empty.
     */
    public final Map<Long, CompoundTag> blockEntities = Map.of();
    public final JsonObject meta;

    private StationTemplate(JsonObject root) {
        // Boxes are expanded in order; a position set again keeps its first place in the order but
        // takes the later state.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // A missing "boxes", "from", "to" or "state" entry throws here or below, and get() turns
        // that into a load failure.
        for (JsonElement e : root.getAsJsonArray("boxes")) {
            JsonObject box = e.getAsJsonObject();
            BlockPos from = pos(box.getAsJsonArray("from"));
            BlockPos to = pos(box.getAsJsonArray("to"));
            // Parsed once per box, so every block of the box shares the same immutable BlockState.
            BlockState boxState = parseState(box.get("state").getAsString());
            // Corners may come in either order. From [2, 0, 5] to [0, 1, 5] covers x 0..2, y 0..1.
            for (int bx = Math.min(from.getX(), to.getX()); bx <= Math.max(from.getX(), to.getX()); bx++) {
                for (int by = Math.min(from.getY(), to.getY()); by <= Math.max(from.getY(), to.getY()); by++) {
                    for (int bz = Math.min(from.getZ(), to.getZ()); bz <= Math.max(from.getZ(), to.getZ()); bz++) {
                        blocks.put(new BlockPos(bx, by, bz), boxState);
                    }
                }
            }
        }
        // n counts distinct positions, so overlapping boxes do not make the arrays longer.
        int n = blocks.size();
        x = new int[n];
        y = new int[n];
        z = new int[n];
        state = new BlockState[n];
        int i = 0;
        // Filled in map order: index i follows a position's first placement but holds its final
        // state.
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            x[i] = entry.getKey().getX();
            y[i] = entry.getKey().getY();
            z[i] = entry.getKey().getZ();
            state[i] = entry.getValue();
            i++;
        }
        // Gson's getAsJsonObject gives null when the file has no "meta" member, so meta can be
        // null.
        meta = root.getAsJsonObject("meta");
    }

    /** Number of template blocks, the length of each parallel array. */
    public int size() {
        return state.length;
    }

    private static BlockPos pos(JsonArray a) {
        // Only the first three numbers are read; extra entries are ignored, and a shorter array
        // throws.
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    /**
     * Parses "namespace:path" or "namespace:path[name=value,...]". An unknown block, property or
     * value throws, so a broken template is reported when it loads rather than built wrong.
     */
    static BlockState parseState(String text) {
        // Only the first '[' splits the id from the properties; text without one is a bare block
        // id.
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        // An id without a namespace, such as "stone", resolves under minecraft, as
        // Identifier.parse does.
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("unknown block " + id));
        BlockState result = block.defaultBlockState();
        if (bracket < 0) {
            return result;
        }
        // "[facing=north,half=upper]" becomes the pairs facing=north and half=upper.
        String inner = text.substring(bracket + 1, text.lastIndexOf(']'));
        for (String pair : inner.split(",")) {
            // Blank pieces, as from "[]" or a trailing comma, are skipped.
            if (pair.isBlank()) {
                continue;
            }
            // The limit of 2 keeps any further '=' inside the value.
            String[] kv = pair.split("=", 2);
            Property<?> property = block.getStateDefinition().getProperty(kv[0].trim());
            // kv.length < 2 catches a piece with no '=' at all, such as "open".
            if (property == null || kv.length < 2) {
                throw new IllegalArgumentException("bad property " + pair + " in " + text);
            }
            result = with(result, property, kv[1].trim());
        }
        return result;
    }

    /**
     * The type parameter ties the parsed value to its property, so setValue type-checks.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // getValue is empty for a value the property does not allow, for example facing=up on a
        // door, whose facing is horizontal only.
        T parsed = property.getValue(value)
                .orElseThrow(() -> new IllegalArgumentException("bad value " + value + " for " + property.getName()));
        return state.setValue(property, parsed);
    }

    /**
     * The cached template; in the shown code it is only read and written inside synchronized
     * get().
     */
    private static StationTemplate instance;

    /**
     * The template, loaded under the lock on first use and kept. A failed load stores nothing, so
     * the next call reads the file again.
     */
    public static synchronized StationTemplate get() {
        if (instance == null) {
            try (InputStream in = StationTemplate.class.getResourceAsStream(RESOURCE)) {
                // getResourceAsStream returns null rather than throwing when the resource is
                // absent.
                if (in == null) {
                    throw new IllegalStateException("station.json missing");
                }
                instance = new StationTemplate(
                        JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                // Wraps every failure, including the missing-resource one above, and leaves
                // instance null.
                throw new IllegalStateException("DTC Prologue: station.json unreadable", e);
            }
        }
        return instance;
    }
}
