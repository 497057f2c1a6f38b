package com.ixnovik.prologue.game;

import com.ixnovik.prologue.world.StationTemplate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Finds a site for the station near the world spawn, one candidate area at a
 * time while its chunks are held loaded, and later builds the station template
 * there, evening the ground around it. A world without a usable site gets no
 * station.
 */
public final class Station {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final int NONE = 0;
    public static final int SEARCHING = 1;
    public static final int CHOSEN = 2;
    public static final int PLACED = 3;
    public static final int FAILED = 4;

    /** Entity tag of the note books dropped at the station. */
    static final String NOTE_TAG = "dtc_prologue_note";
    /** Site width along x. */
    static final int W = 30;
    /** Site depth along z. */
    static final int D = 24;
    /** Ring around the site that is flattened to the floor height. */
    static final int YARD = 3;
    /** Height above the floor that is cleared over the site and yard. */
    static final int CLEAR = 24;

    private static final int STEP = 12;
    private static final int MAX_R = 180;
    private static final int FAR_STEP = 16;
    private static final int FAR_R = 360;
    private static final int ENOUGH = 40;

    /** Most litter blocks allowed in the columns that get written. */
    static final int MAX_DEBRIS = 12;

    /** Largest height range of the ground under a site and its yard. */
    static final int MAX_RANGE = 12;

    /** Decoration blocks that count as litter lying around rather than as building. */
    static final Set<String> LITTER = Set.of(
            "doomsday_decoration:carton", "doomsday_decoration:carton_2",
            "doomsday_decoration:carton_3", "doomsday_decoration:newspaper",
            "doomsday_decoration:newspaper_2", "doomsday_decoration:bottle",
            "doomsday_decoration:wastepaper_1", "doomsday_decoration:wastepaper_2",
            "doomsday_decoration:luggage", "doomsday_decoration:blueluggage",
            "doomsday_decoration:greenluggage", "doomsday_decoration:ziptopcan",
            "doomsday_decoration:bottle_2", "doomsday_decoration:cup",
            "doomsday_decoration:trashbag", "doomsday_decoration:trashbag_2");

    /** Mod namespaces whose blocks always count as natural. */
    private static final Set<String> NATURAL =
            Set.of("b7_biomes", "dynamictrees", "cosycritters");

    /** Block update flags for every block written. */
    private static final int FLAGS = 818;

    /** Parts of vanilla block ids that mark a block as man made. */
    private static final Pattern MAN_MADE = Pattern.compile(
            "planks|brick|concrete|glass|polished_|smooth_|_slab|_stairs|_wall$"
                    + "|fence|door|wool|carpet|glazed|quartz|cut_|chiseled_|tile"
                    + "|iron_block|_bars|lantern|torch|rail|sign|_bed$|ladder"
                    + "|scaffold|hay_block|bookshelf|crafting|furnace|chest"
                    + "|barrel|lamp|dirt_path|farmland|cobblestone|_block$");

    /** Candidate areas as {x, z, squared distance to spawn}, in search order;
     * null before the search starts. */
    private static @Nullable List<int[]> candidates;
    /**
     * Index of the next candidate to try.
     */
    private static int next;

    /** The candidate whose chunks are being loaded. */
    private static int @Nullable [] current;
    private static @Nullable ChunkPos ticket;
    /**
     * Ticks spent waiting for the current candidate's chunks.
     */
    private static int waitTicks;

    /** Number of areas looked at and the best site so far as {x, z, floor y,
     * height range}; a smaller height range weighs more than a shorter distance. */
    private static int evaluated;
    private static int @Nullable [] best;
    private static double bestScore = Double.MAX_VALUE;

    private Station() {
    }

    /** Server stopped: drops the search state, so a new world searches again. */
    public static void onServerStopped() {
        candidates = null;
        next = 0;
        current = null;
        ticket = null;
        evaluated = 0;
        best = null;
        bestScore = Double.MAX_VALUE;
    }

    /** Starts the search for a site if none was started yet. */
    public static void request(MinecraftServer server) {
        PrologueData data = PrologueData.get(server);
        // Only NONE starts a search; after FAILED or PLACED a request does nothing.
        if (data.stationState() == NONE) {
            data.setStation(SEARCHING, null);
            LOGGER.info("DTC Prologue: looking for a place for the station near the world spawn (read only)");
        }
    }

    public static boolean placed(MinecraftServer server) {
        return PrologueData.get(server).stationState() == PLACED;
    }

    /** State after a cancel: a station not yet built is given up, other states stay. */
    static int cancelled(int state) {
        // NONE also becomes FAILED, and request starts only from NONE, so a cancelled world never
        // searches again.
        return state == SEARCHING || state == CHOSEN || state == NONE ? FAILED : state;
    }

    public static void cancel(MinecraftServer server) {
        PrologueData data = PrologueData.get(server);
        // This local shadows the static candidate index; the field is not changed here.
        int next = cancelled(data.stationState());
        if (next != data.stationState()) {
            // The ticket is released before the candidate is dropped, else the chunks stay held.
            release(server.overworld());
            current = null;
            data.setStation(next, null);
            LOGGER.info("DTC Prologue: station search ended without building (skip or timeout)");
        }
    }

    /** One search step per tick while searching; without a running sequence the
     * chunk ticket is dropped and the current candidate is forgotten. */
    public static void tick(MinecraftServer server, boolean anyInScene) {
        PrologueData data = PrologueData.get(server);
        // Every other state leaves the search idle.
        if (data.stationState() != SEARCHING) {
            return;
        }
        ServerLevel overworld = server.overworld();
        if (!anyInScene) {
            // The candidate being loaded was already taken by next++, so it is skipped when the
            // search resumes.
            release(overworld);
            current = null;
            return;
        }
        try {
            search(overworld, data);
        } catch (RuntimeException e) {
            LOGGER.error("DTC Prologue: station search failed, no station in this world", e);
            release(overworld);
            data.setStation(FAILED, null);
        }
    }

    /** After a candidate: choose the best site, give up, or keep searching. */
    static int afterCandidate(boolean listEnded, boolean found, int evaluated, boolean nearGoodEnough) {
        // Example: with a site found, the search ends after 40 areas even without a near good one.
        if (found && (nearGoodEnough || evaluated >= ENOUGH || listEnded)) {
            return CHOSEN;
        }
        return listEnded ? FAILED : SEARCHING;
    }

    /**
     * Candidate site origins around the spawn: a 12 block grid within 180
     * blocks, ordered by closeness to 40 blocks away, then a 16 block grid out
     * to 360 blocks, nearest first.
     */
    static List<int[]> candidates(int spawnX, int spawnZ) {
        List<int[]> near = new ArrayList<>();
        List<int[]> far = new ArrayList<>();
        // The scan steps by 4 because 4 divides both 12 and 16, so every point of the near grid
        // and the far grid is visited; exact multiples give 0 under % for negative offsets too.
        for (int x = -FAR_R; x <= FAR_R; x += STEP / 3) {
            for (int z = -FAR_R; z <= FAR_R; z += STEP / 3) {
                // At most 360 squared times 2, 259200, well within int range.
                int dist2 = x * x + z * z;
                boolean nearHit = dist2 <= MAX_R * MAX_R && x % STEP == 0 && z % STEP == 0;
                boolean farHit = dist2 > MAX_R * MAX_R && dist2 <= FAR_R * FAR_R
                        && x % FAR_STEP == 0 && z % FAR_STEP == 0;
                if (nearHit) {
                    // The origin is offset by half the site, so the grid point is the site centre:
                    // 15 blocks along x, 12 along z.
                    near.add(new int[]{spawnX + x - W / 2, spawnZ + z - D / 2, dist2});
                } else if (farHit) {
                    far.add(new int[]{spawnX + x - W / 2, spawnZ + z - D / 2, dist2});
                }
            }
        }
        // Near sites are tried about 40 blocks from the spawn first.
        near.sort((a, b) -> Integer.compare(Math.abs(a[2] - 40 * 40), Math.abs(b[2] - 40 * 40)));
        // Far sites come after all near ones, nearest first.
        far.sort((a, b) -> Integer.compare(a[2], b[2]));
        near.addAll(far);
        return near;
    }

    private static void search(ServerLevel level, PrologueData data) {
        if (candidates == null) {
            var respawn = level.getLevelData().getRespawnData();
            BlockPos spawn = respawn.pos();
            candidates = new ArrayList<>(candidates(spawn.getX(), spawn.getZ()));
            next = 0;
        }

        if (current == null) {
            // Between candidates only the end of the list can end the search, which also covers a
            // last candidate skipped after its wait ran out.
            int decision = afterCandidate(next >= candidates.size(), best != null, evaluated, false);
            if (decision != SEARCHING) {
                finishSearch(data, decision);
                return;
            }
            current = candidates.get(next++);
            // The ticket sits on the chunk holding the centre of the site; the y value does not
            // matter.
            ticket = ChunkPos.containing(new BlockPos(current[0] + W / 2, 0, current[1] + D / 2));
            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ticket, 3);
            waitTicks = 0;
            return;
        }

        waitTicks++;
        // The ticket is renewed every 100 ticks while the chunks are awaited.
        if (waitTicks % 100 == 0 && ticket != null) {
            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ticket, 3);
        }
        if (!loaded(level, current[0], current[1])) {
            // 900 ticks, 45 seconds at 20 ticks per second, before the candidate is given up.
            if (waitTicks > 900) {
                // Chunks that never load: skip this candidate.
                release(level);
                current = null;
            }
            return;
        }

        // Reads blocks only; nothing is written while searching.
        int[] measured = evaluate(new LevelGround(level), current[0], current[1]);
        // The ticket is dropped as soon as the area is measured.
        release(level);
        int[] candidate = current;
        current = null;
        evaluated++;
        if (measured != null) {
            // One block of height range weighs as much as 96 blocks of distance: range 3 at 48
            // blocks scores 6 + 1 = 7, the same as range 2 at 144 blocks.
            double score = measured[1] * 2.0 + Math.sqrt(candidate[2]) / 48.0;
            // Strictly smaller, so on equal scores the earlier candidate keeps its place.
            if (score < bestScore) {
                bestScore = score;
                best = new int[]{candidate[0], candidate[1], measured[0], measured[1]};
            }
        }
        int decision = afterCandidate(next >= candidates.size(), best != null, evaluated,
                measured != null && measured[1] <= 2);
        if (decision != SEARCHING) {
            finishSearch(data, decision);
        }
    }

    /** Ends the search: stores the chosen site or gives up. Nothing is written yet. */
    private static void finishSearch(PrologueData data, int decision) {
        if (decision == CHOSEN && best != null) {
            // The best site is stored as {x, z, floor y, range}, so y comes from index 2.
            BlockPos origin = new BlockPos(best[0], best[2], best[1]);
            data.setStation(CHOSEN, origin);
            LOGGER.info("DTC Prologue: station site chosen at {} (height range {}, {} areas looked at); nothing"
                    + " written yet", origin, best[3], evaluated);
        } else {
            data.setStation(FAILED, null);
            LOGGER.info("DTC Prologue: no usable station site near the spawn ({} areas looked at); no station in"
                    + " this world", evaluated);
        }
        // Only the list is cleared; the state now differs from SEARCHING, so the search does not
        // run again.
        candidates = null;
    }

    private static boolean loaded(ServerLevel level, int originX, int originZ) {
        // The site plus an 8 block ring, the same ring the build evens; >> 4 rounds down for
        // negative coordinates too.
        for (int cx = (originX - 8) >> 4; cx <= (originX + W - 1 + 8) >> 4; cx++) {
            for (int cz = (originZ - 8) >> 4; cz <= (originZ + D - 1 + 8) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void release(ServerLevel level) {
        if (ticket != null) {
            level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, ticket, 3);
        }
        ticket = null;
    }

    /** Distance in blocks of a world position from the site rectangle (zero inside). */
    static int dist(int originX, int originZ, int x, int z) {
        // Chebyshev distance to the rectangle: with origin x 0, both x -2 and x 31 are 2 blocks
        // away.
        int dx = Math.max(Math.max(originX - x, x - (originX + W - 1)), 0);
        int dz = Math.max(Math.max(originZ - z, z - (originZ + D - 1)), 0);
        return Math.max(dx, dz);
    }

    /**
     * Planned shape of one column around the site: its distance from the site,
     * old and new ground top, the range of blocks written and the height
     * cleared up to.
     */
    record Column(int dist, int top, int newTop, int writeFrom, int writeTo, int clearTo) {
        /** Nothing is written in this column. */
        boolean untouched() {
            // column() marks untouched columns with writeFrom 1 and writeTo 0.
            return writeFrom > writeTo;
        }
    }

    /**
     * Plans how one column is evened: the site and its yard sit at the floor
     * height, beyond the yard the ground may differ by one block per block of
     * distance. Null if the column holds fluid or man made blocks.
     */
    static @Nullable Column column(Ground ground, int originX, int originZ, int floorY, int x, int z) {
        int dist = dist(originX, originZ, x, z);
        int top = surface(ground, x, z);
        if (top == Integer.MIN_VALUE) {
            return null;
        }
        // Highest block in the column, plants included.
        int sky = Math.max(ground.sky(x, z), top);
        // Beyond the yard the allowed band widens by one block per block of distance: floor 70 at
        // distance 5 gives 68..72, so ground at 75 is cut to 72 and ground at 70 stays.
        int floorLow = dist <= 3 ? floorY : floorY - (dist - 3);
        int floorHigh = dist <= 3 ? floorY : floorY + (dist - 3);
        int newTop = Math.min(Math.max(top, floorLow), floorHigh);
        if (dist == 0) {
            // Site columns are cleared to at least 24 above the floor, and the checked range
            // reaches 7 blocks below it.
            int clearTo = Math.max(sky, floorY + 24);
            return new Column(0, top, floorY, floorY - 7, clearTo, clearTo);
        }
        // Ground already inside the band stays; writeFrom 1 above writeTo 0 marks the column as
        // untouched.
        if (dist > 3 && newTop == top) {
            return new Column(dist, top, top, 1, 0, top);
        }
        // Yard columns are cleared like the site; further out, cut columns clear up to their
        // highest block, while raised ones clear nothing above the new top.
        int clearTo = dist <= 3 ? Math.max(sky, floorY + 24)
                : (top > floorHigh ? sky : newTop);
        // Raised columns are written from just above the old top, lowered ones from the new top
        // upward.
        return new Column(dist, top, newTop, Math.min(top + 1, newTop),
                Math.max(clearTo, newTop), clearTo);
    }

    /** Topmost ground block of a column, skipping plants and litter, or
     * Integer.MIN_VALUE when the column holds fluid or man made blocks. */
    static int surface(Ground ground, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 0, z);
        // Scans from the top block down; a column with no ground above the world bottom reports
        // the bottom itself.
        for (int y = ground.sky(x, z); y > ground.minY(); y--) {
            BlockState state = ground.state(x, y, z);
            if (state.isAir()) {
                continue;
            }
            // Fluid or a built block anywhere above the ground rejects the column, even inside a
            // tree.
            if (!state.getFluidState().isEmpty() || manMade(state)) {
                return Integer.MIN_VALUE;
            }
            if (vegetation(state, ground.getter(), pos.setY(y))) {
                continue;
            }
            return y;
        }
        return ground.minY();
    }

    /**
     * Whether a block is plant, tree or litter rather than ground: logs,
     * leaves, replaceable blocks, litter, tree parts by name, and anything
     * without a sturdy top face.
     */
    private static boolean vegetation(BlockState state, BlockGetter getter, BlockPos pos) {
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.canBeReplaced()) {
            return true;
        }
        if (debris(state)) {
            return true;
        }
        // Tree parts of mods that carry no log or leaves tag.
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (path.contains("branch") || path.contains("leaves")
                || path.contains("trunk") || path.endsWith("_log")) {
            return true;
        }
        // Only a block with a sturdy top face can be the ground the site stands on.
        return !state.isFaceSturdy(getter, pos, Direction.UP);
    }

    /** Whether a block counts as built by someone. */
    static boolean manMade(BlockState state) {
        if (state.isAir()) {
            return false;
        }
        return manMade(BuiltInRegistries.BLOCK.getKey(state.getBlock()), state.hasBlockEntity());
    }

    /** {@link #manMade} by block id: natural mod blocks never, block entities
     * and other mod blocks always, litter never, vanilla blocks by name. */
    static boolean manMade(Identifier id, boolean hasBlockEntity) {
        String namespace = id.getNamespace();
        // Order matters: natural mod namespaces win even with a block entity, and a block entity
        // makes even a litter id count as built.
        if (NATURAL.contains(namespace)) {
            return false;
        }
        if (hasBlockEntity) {
            return true;
        }
        if (LITTER.contains(id.toString())) {
            return false;
        }
        if (!namespace.equals("minecraft")) {
            return true;
        }
        String path = id.getPath();
        // Plain and mossy cobblestone are natural here, although the pattern below would match
        // them.
        if (path.equals("cobblestone") || path.equals("mossy_cobblestone")) {
            return false;
        }
        // These natural names are caught before the pattern, which would match grass_block by
        // _block$; dirt_path and mud bricks stay man made.
        if (path.contains("grass") || (path.contains("dirt") && !path.contains("path"))
                || path.startsWith("moss_") || path.contains("snow")
                || (path.contains("mud") && !path.contains("brick"))
                || path.equals("clay")) {
            return false;
        }
        // find() matches anywhere in the id, so stone_bricks counts as built while stone does not.
        return MAN_MADE.matcher(path).find();
    }

    /** Whether a block is litter from {@link #LITTER}. */
    static boolean debris(BlockState state) {
        return !state.isAir() && debris(BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                state.hasBlockEntity());
    }

    /** {@link #debris} by block id. */
    static boolean debris(Identifier id, boolean hasBlockEntity) {
        // A litter id with a block entity is never litter.
        return !hasBlockEntity && LITTER.contains(id.toString());
    }

    /** Median ground height and height range of the site and its yard, or null
     * when a column is unusable. */
    static int @Nullable [] groundLevel(Ground ground, int x, int z) {
        // The site plus a 3 block yard on each side: 36 by 30 columns.
        int width = W + 6;
        int depth = D + 6;
        int[] tops = new int[width * depth];
        int i = 0;
        for (int wx = x - 3; wx < x + W + 3; wx++) {
            for (int wz = z - 3; wz < z + D + 3; wz++) {
                int y = surface(ground, wx, wz);
                if (y == Integer.MIN_VALUE) {
                    // A single unusable column rejects the whole area.
                    return null;
                }
                tops[i++] = y;
            }
        }
        Arrays.sort(tops);
        // The floor is the upper median of the 1080 column tops, index 540; the range is highest
        // minus lowest top.
        return new int[]{tops[tops.length / 2], tops[tops.length - 1] - tops[0]};
    }

    /** Whether the range from..to is a valid range inside the world height. */
    static boolean withinWorldHeight(Ground ground, long from, long to) {
        BlockGetter getter = ground.getter();
        long min = getter.getMinY();
        int height = getter.getHeight();
        // Long arithmetic keeps a floor plus template offset from overflowing; the top bound is
        // exclusive.
        return height > 0 && from <= to && from >= min && to < min + height;
    }

    /** Whether every template block and block entity lies inside the world height. */
    static boolean templateFitsHeight(Ground ground, int floorY, StationTemplate template) {
        for (int dy : template.y) {
            // Widened to long before adding, so an extreme floor y cannot wrap around.
            long y = floorY + (long) dy;
            if (!withinWorldHeight(ground, y, y)) {
                return false;
            }
        }
        for (Long key : template.blockEntities.keySet()) {
            // Block entity keys are packed positions relative to the origin.
            long y = (long) floorY + BlockPos.of(key).getY();
            if (!withinWorldHeight(ground, y, y)) {
                return false;
            }
        }
        return true;
    }

    /** Most blocks the site floor is dug down below the floor height. */
    static final int CELLAR = 7;

    /** Width of the ring around the site whose ground is evened. */
    static final int SLOPE = 8;

    /** Whether the site can be written, allowing up to {@link #MAX_DEBRIS} litter blocks. */
    static boolean writable(Ground ground, int originX, int originZ, int floorY) {
        return writable(ground, originX, originZ, floorY, Station::debris);
    }

    /** Whether every column to be written stays inside the world height and is
     * free of man made blocks and fluids, with at most {@link #MAX_DEBRIS}
     * blocks matching the predicate. */
    static boolean writable(Ground ground, int originX, int originZ, int floorY,
                            Predicate<BlockState> debris) {
        int foreign = 0;
        for (int x = originX - SLOPE; x < originX + W + SLOPE; x++) {
            for (int z = originZ - SLOPE; z < originZ + D + SLOPE; z++) {
                Column column = column(ground, originX, originZ, floorY, x, z);
                if (column == null) {
                    return false;
                }
                // Untouched columns skip the height check; their block loop does not run either.
                if (!column.untouched()
                        && !withinWorldHeight(ground, column.writeFrom(), column.writeTo())) {
                    return false;
                }
                // Every block in the written range is checked, including those that would only be
                // cleared.
                for (int y = column.writeFrom(); y <= column.writeTo(); y++) {
                    BlockState state = ground.state(x, y, z);
                    if (manMade(state) || !state.getFluidState().isEmpty()) {
                        return false;
                    }
                    // Litter is counted over all columns together, so the thirteenth litter block
                    // rejects the site.
                    if (debris.test(state) && ++foreign > MAX_DEBRIS) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Returns {floor y, height range} for a usable site, otherwise null. */
    static int @Nullable [] evaluate(Ground ground, int originX, int originZ) {
        int[] level = groundLevel(ground, originX, originZ);
        // Rough ground is rejected before the costlier per block check.
        if (level == null || level[1] > MAX_RANGE) {
            return null;
        }
        return writable(ground, originX, originZ, level[0]) ? level : null;
    }

    /**
     * Builds the station at the chosen site after checking it again; returns
     * whether the station stands.
     */
    static boolean build(MinecraftServer server) {
        PrologueData data = PrologueData.get(server);
        if (data.stationState() != CHOSEN) {
            // Already placed counts as standing, so repeated calls are harmless; any other state
            // builds nothing.
            return data.stationState() == PLACED;
        }
        ServerLevel level = server.overworld();
        BlockPos origin = data.stationOrigin();
        // Load every chunk the build touches.
        for (int cx = (origin.getX() - 8) >> 4; cx <= (origin.getX() + W - 1 + 8) >> 4; cx++) {
            for (int cz = (origin.getZ() - 8) >> 4; cz <= (origin.getZ() + D - 1 + 8) >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }

        LevelGround ground = new LevelGround(level);
        // The site is checked again because the world may have changed since it was chosen; both
        // checks come before any write, so a failure writes nothing.
        if (!writable(ground, origin.getX(), origin.getZ(), origin.getY())) {
            data.setStation(FAILED, null);
            LOGGER.warn("DTC Prologue: the station site {} changed since it was chosen; no station, nothing"
                    + " written", origin);
            return false;
        }

        StationTemplate template = StationTemplate.get();
        if (!templateFitsHeight(ground, origin.getY(), template)) {
            data.setStation(FAILED, null);
            LOGGER.warn("DTC Prologue: station template at {} is outside world height; no station, nothing"
                    + " written", origin);
            return false;
        }
        long started = System.nanoTime();
        int floorY = origin.getY();

        /* Terrain: plan all columns first, then write them. */
        List<Column> columns = new ArrayList<>();
        List<int[]> xz = new ArrayList<>();
        for (int x = origin.getX() - SLOPE; x < origin.getX() + W + SLOPE; x++) {
            for (int z = origin.getZ() - SLOPE; z < origin.getZ() + D + SLOPE; z++) {
                Column column = column(ground, origin.getX(), origin.getZ(), floorY, x, z);
                if (column == null || column.untouched()) {
                    continue;
                }
                columns.add(column);
                xz.add(new int[]{x, z});
            }
        }
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            int x = xz.get(i)[0];
            int z = xz.get(i)[1];
            // Clear everything above the new ground top.
            for (int y = column.newTop() + 1; y <= column.clearTo(); y++) {
                // Air is skipped so no needless updates are sent.
                if (!level.getBlockState(probe.set(x, y, z)).isAir()) {
                    level.setBlock(probe, Blocks.AIR.defaultBlockState(), FLAGS);
                }
            }
            // Site columns are only cleared; ground below the floor height is left for the
            // template.
            if (column.dist() == 0) {
                continue;
            }
            // Raised columns are filled with dirt under a grass top.
            for (int y = column.top() + 1; y <= column.newTop(); y++) {
                level.setBlock(probe.set(x, y, z),
                        y == column.newTop() ? Blocks.GRASS_BLOCK.defaultBlockState()
                                : Blocks.DIRT.defaultBlockState(),
                        FLAGS);
            }
            // Lowered columns get grass on a dirt, stone or gravel top.
            if (column.newTop() < column.top()) {
                // Only natural ground becomes grass; any other top block stays.
                BlockState top = level.getBlockState(probe.set(x, column.newTop(), z));
                if (top.is(BlockTags.DIRT) || top.is(BlockTags.BASE_STONE_OVERWORLD)
                        || top.is(Blocks.GRAVEL)) {
                    level.setBlock(probe, Blocks.GRASS_BLOCK.defaultBlockState(), FLAGS);
                }
            }
        }
        // Place the template blocks, then load the block entity data into them.
        for (int i = 0; i < template.size(); i++) {
            // The template goes in after the terrain, so evening the ground cannot overwrite it.
            level.setBlock(origin.offset(template.x[i], template.y[i], template.z[i]),
                    template.state[i], FLAGS);
        }
        for (Map.Entry<Long, CompoundTag> entry : template.blockEntities.entrySet()) {
            BlockPos pos = origin.offset(BlockPos.of(entry.getKey()));
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                // The template tag is passed as a copy, so loading cannot alter it.
                blockEntity.loadWithComponents(TagValueInput.create(
                        ProblemReporter.DISCARDING, level.registryAccess(),
                        entry.getValue().copy()));
                blockEntity.setChanged();
                BlockState state = level.getBlockState(pos);
                // Sends the loaded block entity data to clients.
                level.sendBlockUpdated(pos, state, state, 3);
            }
        }

        data.setStation(PLACED, null);
        LOGGER.info("DTC Prologue: the station stands at {} ({} columns evened, {} blocks,"
                        + " {} ms)",
                origin, columns.size(), template.size(), (System.nanoTime() - started) / 1_000_000);
        return true;
    }

    /** The stored station origin. */
    static BlockPos origin(MinecraftServer server) {
        return PrologueData.get(server).stationOrigin();
    }

    /** World position of a position given relative to the station origin. */
    static Vec3 local(MinecraftServer server, JsonArray worldPos) {
        BlockPos origin = origin(server);
        return new Vec3(origin.getX() + worldPos.get(0).getAsDouble(),
                origin.getY() + worldPos.get(1).getAsDouble(),
                origin.getZ() + worldPos.get(2).getAsDouble());
    }

    /** World position where the player wakes. */
    static Vec3 wakePos(MinecraftServer server) {
        return local(server, StationTemplate.get().meta.getAsJsonObject("wake").getAsJsonArray("pos"));
    }

    static float wakeYaw() {
        return StationTemplate.get().meta.getAsJsonObject("wake").get("yaw").getAsFloat();
    }

    static float wakePitch() {
        return StationTemplate.get().meta.getAsJsonObject("wake").get("pitch").getAsFloat();
    }

    /** Box around the station, widened sideways by the margin. */
    static AABB area(MinecraftServer server, double margin) {
        BlockPos origin = origin(server);
        // Floor height spans from 8 below to 18 above the origin.
        return new AABB(origin.getX() - margin, origin.getY() - 8, origin.getZ() - margin,
                origin.getX() + W + margin, origin.getY() + 18, origin.getZ() + D + margin);
    }

    /** Removes monsters from the station and drops every note book that is not
     * lying there yet. */
    static void prepareWake(ServerLevel level) {
        MinecraftServer server = level.getServer();
        AABB area = area(server, 0.0);
        for (Monster monster : level.getEntitiesOfClass(Monster.class, area)) {
            monster.discard();
        }
        for (JsonElement placed : StationTemplate.get().meta.getAsJsonArray("notes")) {
            JsonObject note = placed.getAsJsonObject();
            String name = note.get("name").getAsString();
            String tag = NOTE_TAG + "_" + name;
            // Each note has its own tag, so a note still lying in the area is not dropped twice;
            // one carried away is dropped again.
            if (!level.getEntitiesOfClass(ItemEntity.class, area,
                    item -> item.entityTags().contains(tag)).isEmpty()) {
                continue;
            }
            Vec3 pos = local(server, note.getAsJsonArray("pos"));
            ItemStack stack = PrologueBooks.book(name);
            ItemEntity entity = new ItemEntity(level, pos.x, pos.y, pos.z, stack, 0.0, 0.0, 0.0);
            // The note never despawns.
            entity.setUnlimitedLifetime();
            // The shared tag marks every note; the named tag tells them apart.
            entity.addTag(NOTE_TAG);
            entity.addTag(tag);
            level.addFreshEntity(entity);
        }
    }

    /** Read access to the terrain for the site checks. */
    interface Ground {
        BlockState state(int x, int y, int z);

        int sky(int x, int z);

        int minY();

        /** The block getter behind this ground, for world height checks. */
        BlockGetter getter();
    }

    /** Ground backed by a server level. */
    static final class LevelGround implements Ground {
        private final ServerLevel level;
        /**
         * One shared mutable position, so an instance must not be used from several threads at
         * once.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        LevelGround(ServerLevel level) {
            this.level = level;
        }

        @Override
        public BlockState state(int x, int y, int z) {
            return level.getBlockState(pos.set(x, y, z));
        }

        @Override
        public int sky(int x, int z) {
            // The heightmap gives the first free y, so minus one is the top blocking block.
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        }

        @Override
        public int minY() {
            return level.getMinY();
        }

        @Override
        public BlockGetter getter() {
            return level;
        }
    }
}
