/*
 * Bridges loot handling to an optional machine block class reached only through reflection. When
 * that class and its anchorOf, setMachineState and machineState methods resolve, multi-cell
 * machines are recognised, any of their cells maps to an anchor, and their faecher list is read
 * once from a JSON resource beside that class. Ray extension lets a player target a machine cell
 * lying in front of the normal hit. Opened machines are held in a shared map keyed by level and
 * anchor. tick drops a hold once it has no viewers and is not owned, syncs the leer property, and
 * switches the machine from offen back to zu. Without the class, queries fall back to the plain
 * position or an empty result.
 */
package com.ixnovik.immersiveloot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.slf4j.Logger;

public final class MachineLoot {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Null when the class cannot be found. Passing false to Class.forName in load means probing
     * for the class does not run its static initialiser.
     */
    static final Class<?> BLOCK = load("de.block7.deko.machine.MachineBlock");


    /**
     * Also serves as the availability flag: machine() and anchor() treat a null value as "contract
     * absent".
     */
    private static Method anchorOf;

    private static Method setMachineState;

    private static Method machineState;

    /**
     * Caches by registry path, including Optional.empty for missing or broken definitions, so each
     * bad file is read and logged only once.
     */
    private static final Map<String, Optional<Info>> INFO;



    /**
     * One entry per held machine. Entries are added by hold and removed by tick or closeAll; the
     * map has no locking.
     */
    private static final Map<Key, Hold> HOLDS;

    /**
     * Counts closes in which setState succeeded.
     */
    static int closedCount;

    static final int LEER_EVERY = 3;

    /**
     * Advances only on ticks where holds exist. Viewed machines get a leer sync on every
     * LEER_EVERY-th such tick.
     */
    private static int leerTicks;

    /**
     * Counts syncs that reached the property lookup, meaning the machine has a definition with
     * leerBits above zero.
     */
    static long leerChecks;

    static long leerChanges;

    /**
     * Total time spent in syncLeer, early returns included, because it is added in a finally
     * block.
     */
    static long leerNanos;

    // Resolved lazily on first use
    private static Method cellsOf;

    static {
        // If any of the three lookups throws, anchorOf is cleared even if it resolved, so a
        // partial contract disables machine support entirely.
        try {
            if (BLOCK != null) {
                anchorOf = BLOCK.getMethod("anchorOf", BlockPos.class, BlockState.class);
                setMachineState = BLOCK.getMethod("setMachineState",
                        net.minecraft.world.level.LevelAccessor.class, BlockPos.class,
                        BlockState.class, int.class);
                machineState = BLOCK.getMethod("machineState", BlockState.class);

            }
        } catch (LinkageError | ReflectiveOperationException problem) {
            LOGGER.warn("B7_LOOT machines: MachineBlock contract not available ({}); large "
                            + "equipment stays without loot", problem.toString());
            anchorOf = null;
        }
        INFO = new HashMap<>();
        HOLDS = new HashMap<>();
    }

    private MachineLoot() {

    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, MachineLoot.class.getClassLoader());
        } catch (LinkageError | ClassNotFoundException absent) {
            return null;
        }
    }

    static boolean machine(Block block) {
        return BLOCK != null && anchorOf != null && BLOCK.isInstance(block);
    }

    /**
     * Paths ending in "_toilet" always give false. If the class is absent, every other id gives
     * true. Otherwise false only for a registered block that is a machine; an unregistered id
     * gives true.
     */
    public static boolean nativeInventory(Identifier id) {
        if (id.getPath().endsWith("_toilet")) {
            return false;
        }
        if (BLOCK == null) {
            return true;
        }
        Optional<Block> key = BuiltInRegistries.BLOCK.getOptional(id);
        return !(key.isPresent() && machine(key.get()));
    }

    /**
     * Returns pos unchanged when the class is missing, the block at pos is not an instance of it,
     * or the reflective call throws.
     */
    public static BlockPos anchor(BlockGetter level, BlockPos pos) {
        if (BLOCK == null || anchorOf == null) {
            return pos;
        }
        try {
            BlockState state = level.getBlockState(pos);
            if (!BLOCK.isInstance(state.getBlock())) {
                return pos;
            }
            return (BlockPos) anchorOf.invoke(state.getBlock(), pos, state);
        } catch (RuntimeException | ReflectiveOperationException problem) {
            return pos;
        }
    }

    /**
     * Each stage receives the previous stage's result. A TallPick failure keeps the vehicle
     * result, and machineCell can only replace a result with a machine cell nearer to the eye.
     */
    public static BlockHitResult extend(BlockGetter level, Vec3 eye, Vec3 view,
                                        BlockHitResult vanilla) {
        BlockHitResult vehicle = VehicleShapes.extend(level, eye, view, vanilla);
        try {
            vehicle = TallPick.reach(level, eye, view, vehicle);
        } catch (LinkageError | RuntimeException rejected) {
        }
        if (BLOCK == null || anchorOf == null) {
            return vehicle;
        }
        try {
            BlockHitResult machine = machineCell(level, eye, view, vehicle);
            return machine != null ? machine : vehicle;
        } catch (LinkageError | RuntimeException rejected) {
            return vehicle;
        }
    }

    // Finds the nearest machine cell along the ray that lies in front of the given hit.
    static BlockHitResult machineCell(BlockGetter level, Vec3 eye, Vec3 view,
                                      BlockHitResult vanilla) {
        // A hit already on a machine block is kept; null tells the caller to use its own result.
        if (vanilla.getType() == HitResult.Type.BLOCK
                && machine(level.getBlockState(vanilla.getBlockPos()).getBlock())) {
            return null;
        }
        // On a miss, view is used as the end point of the ray, so it must be a position at full
        // reach, not a direction.
        Vec3 end = vanilla.getType() == HitResult.Type.MISS ? view : vanilla.getLocation();
        // Starts at the current hit's distance so only machine cells in front of it can win.
        double best = eye.distanceToSqr(end);
        BlockHitResult selected = null;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        // Scans every block position in the box spanning eye and end. For example, eye
        // (0.5,64.6,0.5) and end (3.2,64.6,-1.7) give x 0..3, y 64 and z -2..0, which is 12
        // positions.
        int x0 = (int) Math.floor(Math.min(eye.x, end.x));
        int x1 = (int) Math.floor(Math.max(eye.x, end.x));
        int y0 = (int) Math.floor(Math.min(eye.y, end.y));
        int y1 = (int) Math.floor(Math.max(eye.y, end.y));
        int z0 = (int) Math.floor(Math.min(eye.z, end.z));
        int z1 = (int) Math.floor(Math.max(eye.z, end.z));
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    scan.set(x, y, z);
                    BlockState state = level.getBlockState(scan);
                    // Machines without a readable compartment list are not targetable.
                    if (!machine(state.getBlock()) || info(state) == null) {
                        continue;
                    }
                    BlockPos cell = scan.immutable();
                    // Clips against a full unit cube rather than the block's own shape, so the
                    // whole space of each machine cell counts as a hit.
                    BlockHitResult hit = Shapes.block().clip(eye, end, cell);
                    if (hit == null || hit.getType() != HitResult.Type.BLOCK) {
                        continue;
                    }
                    double distance = eye.distanceToSqr(hit.getLocation());
                    // The epsilon means a near-tie keeps the earlier result.
                    if (distance < best - 1.0E-6) {
                        best = distance;
                        selected = hit;
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Runs the scan against a synthetic miss at view, so other blocks between eye and machine are
     * not considered. Returns true only when the nearest machine cell resolves to this anchor.
     */
    static boolean looksAtMachine(ServerLevel level, Vec3 eye, Vec3 view, BlockPos anchor) {
        try {
            BlockHitResult miss = BlockHitResult.miss(view, Direction.UP,
                    BlockPos.containing(view));
            BlockHitResult hit = machineCell(level, eye, view, miss);
            return hit != null && anchor(level, hit.getBlockPos()).equals(anchor);
        } catch (LinkageError | RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Keys by path only, so the namespace is ignored when choosing the definition.
     */
    static Info info(BlockState state) {
        if (!machine(state.getBlock())) {
            return null;
        }
        String ref = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return INFO.computeIfAbsent(ref, MachineLoot::read).orElse(null);
    }

    // Reads the compartment list from the machine's JSON definition bundled with the block mod.
    private static Optional<Info> read(String ref) {
        try (InputStream stream = BLOCK.getResourceAsStream(
                "/data/b7_furniture/b7_machine/" + ref + ".json")) {
            if (stream == null) {
                return Optional.empty();
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // A definition without props or faecher yields an empty Optional, which info caches as
            // "no compartments".
            JsonObject props = root.has("props") ? root.getAsJsonObject("props") : new JsonObject();
            if (!props.has("faecher")) {
                return Optional.empty();
            }
            List<Fach> faecher = new ArrayList<>();
            for (JsonElement element : props.getAsJsonArray("faecher")) {
                JsonObject fach = element.getAsJsonObject();
                // A missing or non-array cells entry leaves the compartment with no cells, so it
                // never marks any leer bits.
                int[] cells = new int[0];
                if (fach.has("cells") && fach.get("cells").isJsonArray()) {
                    JsonArray array = fach.getAsJsonArray("cells");
                    cells = new int[array.size()];
                    for (int index = 0; index < cells.length; index++) {
                        cells[index] = array.get(index).getAsInt();
                    }
                }
                // id is required; without it, a NullPointerException rejects the whole definition
                // through the catch below. The defaults are mechanism "hinge", zu 0, offen 1, and
                // side "" when side is missing or null.
                faecher.add(new Fach(fach.get("id").getAsString(),
                        fach.has("mechanism") ? fach.get("mechanism").getAsString() : "hinge",
                        fach.has("zu") ? fach.get("zu").getAsInt() : 0,
                        fach.has("offen") ? fach.get("offen").getAsInt() : 1,
                        cells,
                        fach.has("side") && !fach.get("side").isJsonNull()
                                ? fach.get("side").getAsString() : ""));
            }
            String sound = props.has("toggle_sound") ? props.get("toggle_sound").getAsString()
                    : "minecraft:block.iron_door.open";
            int leerBits = 0;
            if (props.has("leer") && props.get("leer").isJsonObject()
                    && props.getAsJsonObject("leer").has("bits")) {
                // Clamped to 0..2; for example, 5 becomes 2 and -1 becomes 0.
                leerBits = Math.max(0, Math.min(2,
                        props.getAsJsonObject("leer").get("bits").getAsInt()));
            }
            return Optional.of(new Info(ref, List.copyOf(faecher), sound, leerBits));
        } catch (RuntimeException | IOException problem) {
            LOGGER.warn("B7_LOOT machines: cannot read the Fach list of {} ({})",
                    ref, problem.toString());
            return Optional.empty();
        }
    }

    /**
     * Yields -1 when the call fails, including when machineState never resolved and invoke throws
     * a NullPointerException.
     */
    static int state(BlockState state) {
        try {
            return (Integer) machineState.invoke(state.getBlock(), state);
        } catch (RuntimeException | ReflectiveOperationException problem) {
            return -1;
        }
    }

    static boolean setState(ServerLevel level, BlockPos anchor, int value) {
        try {
            BlockState state = level.getBlockState(anchor);
            setMachineState.invoke(state.getBlock(), level, anchor, state, value);
            return true;
        } catch (RuntimeException | ReflectiveOperationException problem) {
            LOGGER.warn("B7_LOOT machines: cannot switch {} ({})",
                    anchor.toShortString(), problem.toString());
            return false;
        }
    }

    /**
     * The closing sound id comes from text replacement, for example
     * "minecraft:block.iron_door.open" becomes "minecraft:block.iron_door.close". An unknown or
     * unparsable id plays nothing.
     */
    static void sound(ServerLevel level, BlockPos anchor, Info info, boolean open) {
        String id = info.toggleSound();
        if (!open) {
            id = id.replace(".open", ".close").replace("_open", "_close");
        }
        try {
            BuiltInRegistries.SOUND_EVENT.getOptional(Identifier.parse(id)).ifPresent(sound ->
                    level.playSound(null, anchor, sound, SoundSource.BLOCKS, 0.8F,
                            open ? 1.0F : 0.95F));
        } catch (RuntimeException ignored) {
        }
    }

    static boolean holding(ServerLevel level, BlockPos anchor) {
        return HOLDS.containsKey(new Key(level, anchor));
    }

    static int holds() {
        return HOLDS.size();
    }

    /**
     * Stores an immutable copy of the anchor so later changes to a mutable caller position cannot
     * alter the key. A second call for the same machine replaces the earlier hold.
     */
    static void hold(ServerLevel level, BlockPos anchor, FurnitureProfile profile, Fach fach) {
        HOLDS.put(new Key(level, anchor.immutable()), new Hold(profile.id(),
                profile.compartments().size(), fach.zu(), fach.offen()));
    }

    /**
     * A hold stays while its chunk is unloaded or owned reports it. Otherwise viewers are summed
     * over all of its compartments; a viewed machine only gets periodic leer syncs.
     */
    static void tick(BiPredicate<ServerLevel, BlockPos> owned) {
        if (HOLDS.isEmpty()) {
            return;
        }
        leerTicks++;
        Iterator<Map.Entry<Key, Hold>> iterator = HOLDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Hold> entry = iterator.next();
            Key key = entry.getKey();
            Hold hold = entry.getValue();
            if (!key.level.hasChunkAt(key.anchor)) {
                continue;
            }
            if (owned.test(key.level, key.anchor)) {
                continue;
            }
            int viewers = 0;
            for (int index = 0; index < hold.compartments; index++) {
                viewers += FurnitureService.activeViewers(key.level, key.anchor,
                        hold.profile, index);
            }
            if (viewers > 0) {
                if (leerTicks % LEER_EVERY == 0) {
                    syncLeer(key.level, key.anchor);
                }
                continue;
            }
            // Removal goes through the iterator so the map can change mid-loop without a
            // ConcurrentModificationException. The final sync and close run after the entry is
            // gone.
            iterator.remove();
            syncLeer(key.level, key.anchor);
            close(key.level, key.anchor, hold);
        }
    }

    // Marks the cells of generated, emptied compartments through the block's "leer" property.
    static void syncLeer(ServerLevel level, BlockPos query) {
        long started = System.nanoTime();
        try {
            BlockState state = level.getBlockState(query);
            Info info = info(state);
            if (info == null || info.leerBits() <= 0) {
                return;
            }
            leerChecks++;
            Property<?> generic = state.getBlock().getStateDefinition().getProperty("leer");
            if (!(generic instanceof IntegerProperty property)) {
                return;
            }
            // Without saved compartment data for this position nothing is written.
            FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(query);
            if (entry == null) {
                return;
            }
            if (cellsOf == null) {
                cellsOf = BLOCK.getMethod("cells", BlockPos.class, Direction.class);
            }
            @SuppressWarnings("unchecked")
            List<BlockPos> shape = (List<BlockPos>) cellsOf.invoke(state.getBlock(),
                    query, state.getValue(BlockStateProperties.HORIZONTAL_FACING));
            // Holds one mask per cell and starts at zero, so cells whose compartment is not both
            // generated and empty are reset. With leerBits 2, an empty south compartment on cells
            // [0,1] and another empty compartment on [1] give wanted[0]=2 and wanted[1]=3.
            int[] wanted = new int[shape.size()];
            // Stops at the shorter of the definition list and the saved list; compartments are
            // matched by index.
            for (int index = 0; index < info.faecher().size()
                    && index < entry.compartments.size(); index++) {
                FurnitureSavedData.CompartmentData data = entry.compartments.get(index);
                if (!data.generated() || !data.isEmpty()) {
                    continue;
                }
                Fach fach = info.faecher().get(index);
                for (int cell : fach.cells()) {
                    // Cell indices outside the shape are ignored.
                    if (cell >= 0 && cell < wanted.length) {
                        wanted[cell] |= fach.bit(info.leerBits());
                    }
                }
            }
            for (int cell = 0; cell < wanted.length; cell++) {
                BlockPos position = shape.get(cell);
                BlockState part = level.getBlockState(position);
                // Positions that no longer hold this machine's block are left alone.
                if (part.getBlock() != state.getBlock()) {
                    continue;
                }
                if (part.getValue(property) != wanted[cell]) {
                    // Flag 2 sends the change to clients without neighbour updates. Only cells
                    // whose value differs are written and counted.
                    level.setBlock(position, part.setValue(property, wanted[cell]), 2);
                    leerChanges++;
                }
            }
        } catch (RuntimeException | ReflectiveOperationException problem) {
            LOGGER.warn("B7_LOOT machines: leer sync of {} failed ({})",
                    query.toShortString(), problem.toString());
        } finally {
            leerNanos += System.nanoTime() - started;
        }
    }

    /**
     * Needs a HORIZONTAL_FACING value. A missing property or a failed call returns an empty list
     * instead of throwing.
     */
    public static List<BlockPos> cells(BlockGetter level, BlockPos anchor) {
        try {
            BlockState state = level.getBlockState(anchor);
            if (!machine(state.getBlock())) {
                return List.of();
            }
            if (cellsOf == null) {
                cellsOf = BLOCK.getMethod("cells", BlockPos.class, Direction.class);
            }
            @SuppressWarnings("unchecked")
            List<BlockPos> cells = (List<BlockPos>) cellsOf.invoke(state.getBlock(),
                    anchor, state.getValue(BlockStateProperties.HORIZONTAL_FACING));
            return cells;
        } catch (RuntimeException | ReflectiveOperationException problem) {
            return List.of();
        }
    }

    /**
     * Clears leer to 0 on every loaded cell that still holds the anchor's block and returns how
     * many cells changed. A block without an integer leer property gives 0.
     */
    static int fullLeer(ServerLevel level, BlockPos anyCell) {
        BlockPos anchor = anchor(level, anyCell);
        BlockState state = level.getBlockState(anchor);
        Property<?> generic = state.getBlock().getStateDefinition().getProperty("leer");
        if (!(generic instanceof IntegerProperty property)) {
            return 0;
        }
        int changed = 0;
        for (BlockPos cell : cells(level, anchor)) {
            if (!level.hasChunkAt(cell)) {
                continue;
            }
            BlockState part = level.getBlockState(cell);
            if (part.getBlock() != state.getBlock()) {
                continue;
            }
            if (part.getValue(property) != 0) {
                level.setBlock(cell, part.setValue(property, 0), 2);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Acts only when zu and offen differ and the machine still reports the held offen value, so a
     * machine switched elsewhere in the meantime is left as it is.
     */
    private static void close(ServerLevel level, BlockPos anchor, Hold hold) {
        BlockState state = level.getBlockState(anchor);
        Info info = info(state);
        if (info == null || hold.zu == hold.offen) {
            return;
        }
        if (state(state) != hold.offen) {
            return;
        }
        if (!setState(level, anchor, hold.zu)) {
            return;
        }
        sound(level, anchor, info, false);
        closedCount++;
    }

    /**
     * Iterates a copy, then clears, so holds are dropped even when their close did nothing.
     */
    static void closeAll() {
        for (Map.Entry<Key, Hold> entry : List.copyOf(HOLDS.entrySet())) {
            close(entry.getKey().level, entry.getKey().anchor, entry.getValue());
        }
        HOLDS.clear();
    }

    /**
     * Runs one full tick over every hold; the given level and anchor do not narrow it.
     */
    static void settleNow(ServerLevel level, BlockPos anchor,
                          BiPredicate<ServerLevel, BlockPos> owned) {
        tick(owned);
    }

    /**
     * Holds one parsed definition; faecher order matches the saved compartment order used by
     * syncLeer.
     */
    record Info(String id, List<Fach> faecher, String toggleSound, int leerBits) {
    }

    record Fach(String id, String mechanism, int zu, int offen, int[] cells, String side) {
        // South-side compartments use the second bit when two leer bits are available.
        int bit(int leerBits) {
            // For example, side "south" with leerBits 2 gives 2, but with leerBits 1 it gives 1;
            // any other side gives 1.
            if (!"south".equals(side) || leerBits < 2) {
                return 1;
            }
            return 2;
        }
    }

    private record Key(ServerLevel level, BlockPos anchor) {
    }

    /**
     * Snapshots the profile id, compartment count and the zu and offen values when the hold is
     * made, so tick and close work from these rather than rereading the profile.
     */
    private static final class Hold {

        final String profile;
        final int compartments;
        final int zu;
        final int offen;

        Hold(String profile, int compartments, int zu, int offen) {
            this.profile = profile;
            this.compartments = compartments;
            this.zu = zu;
            this.offen = offen;
        }
    }
}
