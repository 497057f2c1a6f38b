/*
 * Builds the town dimension's terrain from the positions and boxes in PrologueMeta. fillFromNoise
 * writes ground columns inside the town boundary, then copies this chunk's share of a precomputed
 * layout. The layout comes from build(), which paints boxes into an ordered map where later writes
 * win. layout() buckets that map by chunk key and keeps it in a static field for every later
 * chunk. Because the cache is filled on first use and never cleared, it reflects PrologueMeta as
 * it was at that moment. street() ties the ground and hut heights to the player's spawn.
 */
package com.ixnovik.prologue.world;

import com.ixnovik.prologue.game.PrologueMeta;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Generator of the town dimension b7_prologue:town. Everything it builds follows from town.json,
 * read through PrologueMeta, by a few fixed rules:
 *
 * <pre>
 * ground    stone from one below the sewer floor up to the street, grass on top, inside the
 *           rounded boundary only; outside it there is nothing
 * house     the house box filled with stone bricks on a plank floor, then every room box
 *           (hall, anteroom, lab, corridor) hollowed out; touching rooms run into each other
 * doors     the town door (oak, closed) and the security door (iron, open), facing inward
 * lamps     the lock light and the security light, unlit redstone lamps
 * street    the pressure plate, the radio (a note block) and the wrench barrel
 * collapse  a plank floor over stone, which the director later breaks
 * sewer     a tunnel 3 wide and 3 high along the path, one block above the floor
 * stairs    from the last path node up to the stair top, one block up per block, under a hut
 *           whose wall holds the exit door
 * </pre>
 *
 * The layout is built once and handed out chunk by chunk, so every chunk comes out the same on
 * every run. No mobs are spawned here.
 */
public final class PrologueChunkGenerator extends ChunkGenerator {
    /**
     * The generator has no settings of its own, so one shared instance stands for every
     * dimension entry {"type": "b7_prologue:town"}.
     */
    public static final MapCodec<PrologueChunkGenerator> CODEC = MapCodec.unit(new PrologueChunkGenerator());

    /** Half the sewer width: the tunnel reaches one block to each side of the path. */
    private static final int SEWER_HALF_WIDTH = 1;
    /** Air above the sewer floor: y floor + 1 to floor + 3. */
    private static final int SEWER_HEIGHT = 3;
    /** Free blocks above the street in the stair hut: y street + 1 to street + 4. */
    private static final int HUT_HEIGHT = 4;

    /** The layout per chunk, built on first use; see {@link #layout()}. */
    private static Map<Long, List<Placed>> layout;

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /** Writes the ground of every column inside the town, then the layout blocks of the chunk. */
    @Override
    public void fillFromNoise(ChunkAccess chunk) {
        PrologueMeta meta = PrologueMeta.get();
        int street = street(meta);
        // Stone starts one below the sewer floor, so the tunnel carved later keeps solid stone at
        // sewerFloor itself. With floor 56, stone runs from y 55 to street - 1.
        int base = meta.sewerFloor - 1;
        ChunkPos pos = chunk.getPos();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
            for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                // The column counts as inside when its centre does, so a column is either whole
                // ground or nothing.
                if (!meta.insideTown(x + 0.5, z + 0.5)) {
                    continue;
                }
                // If street is not above base, this loop writes nothing and the column gets only
                // its grass block.
                for (int y = base; y < street; y++) {
                    chunk.setBlockState(new BlockPos(x, y, z), stone);
                }
                chunk.setBlockState(new BlockPos(x, street, z), grass);
            }
        }
        // The chunk's own coordinates, from its corner block: block x -16 is chunk x -1.
        int chunkX = pos.getMinBlockX() >> 4;
        int chunkZ = pos.getMinBlockZ() >> 4;
        // Uses the same chunkKey packing as layout(), so a chunk holding no layout blocks gets the
        // empty list and only its ground.
        for (Placed placed : layout().getOrDefault(chunkKey(chunkX, chunkZ), List.of())) {
            // Layout blocks go in after the ground, so layout air carves rooms, tunnel and
            // stairwell out of the stone and grass just placed. They are written even in columns
            // outside the town boundary.
            chunk.setBlockState(placed.pos(), placed.state());
        }
    }

    /** The street level: the block the player spawns on. A spawn at y 65.0 gives 64. */
    static int street(PrologueMeta meta) {
        // Flooring before the cast matters for negative heights: a spawn y of -0.5 gives -2, where
        // a plain cast would give -1.
        return (int) Math.floor(meta.spawn.y) - 1;
    }

    /** The layout grouped by chunk; built once under the lock, then only read. */
    private static synchronized Map<Long, List<Placed>> layout() {
        // The whole town is built on the first call, from whichever generation thread gets here
        // first; the lock makes other threads wait rather than build it again.
        if (layout == null) {
            Map<Long, List<Placed>> byChunk = new HashMap<>();
            for (Map.Entry<BlockPos, BlockState> entry : build(PrologueMeta.get()).entrySet()) {
                BlockPos pos = entry.getKey();
                // >> 4 gives the chunk of a block, rounding down for negative coordinates too:
                // x -1 lies in chunk -1.
                byChunk.computeIfAbsent(chunkKey(pos.getX() >> 4, pos.getZ() >> 4), key -> new ArrayList<>())
                        .add(new Placed(pos, entry.getValue()));
            }
            // Assigned only once the map is complete, so a caller never gets a half-filled layout.
            layout = byChunk;
        }
        return layout;
    }

    /** One number per chunk: x in the high half, z in the low half. */
    private static long chunkKey(int chunkX, int chunkZ) {
        // The mask keeps a negative z from filling the high half with ones. Chunk (0, -1) gives
        // 0x00000000FFFFFFFF, and chunk (-1, -1) gives 0xFFFFFFFFFFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Every block the town places over its ground, in building order. A later step overwrites an
     * earlier one at the same position, so rooms are cut out of the house and the stairs out of
     * the hut.
     */
    static Map<BlockPos, BlockState> build(PrologueMeta meta) {
        // LinkedHashMap keeps each position at its first-insertion place while a later put
        // replaces the state, so each position ends up with the last step that touched it.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState bricks = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        int street = street(meta);

        // The house: a solid block of stone bricks on a plank floor, with the rooms cut out.
        PrologueMeta.Box house = meta.house;
        fill(blocks, house, bricks);
        // The floor is the house box's bottom layer only (y0 to y0), painted over the bricks.
        fill(blocks, new PrologueMeta.Box(house.x0(), house.y0(), house.z0(), house.x1(), house.y0(), house.z1()),
                planks);
        // Rooms are carved after walls and floor, so where a room box reaches the house bottom,
        // its air replaces the planks too.
        for (PrologueMeta.Box room : List.of(meta.hall, meta.anteroom, meta.lab, meta.corridor)) {
            fill(blocks, room, air);
        }

        // The town door faces from the plate toward the door, the security door into the lab.
        door(blocks, meta.door, Blocks.OAK_DOOR.defaultBlockState(), facing(meta.plate, meta.door), false);
        door(blocks, meta.securityDoor, Blocks.IRON_DOOR.defaultBlockState(),
                facing(meta.securityDoor, meta.lab.center()), true);

        // Unlit lamps; the director lights them when a door locks.
        blocks.put(meta.lockLight, Blocks.REDSTONE_LAMP.defaultBlockState());
        blocks.put(meta.securityLight, Blocks.REDSTONE_LAMP.defaultBlockState());

        // These single blocks come after the house carving, so they stand even when their position
        // lies inside a room box.
        blocks.put(meta.plate, Blocks.STONE_PRESSURE_PLATE.defaultBlockState());
        blocks.put(meta.radio, Blocks.NOTE_BLOCK.defaultBlockState());
        blocks.put(meta.wrenchBarrel, Blocks.BARREL.defaultBlockState());

        // The collapse floor: planks on top, stone down to the sewer ceiling.
        PrologueMeta.Box collapse = meta.collapse;
        // Stone fills the whole collapse box first; then its top layer (y1) becomes planks.
        fill(blocks, collapse, Blocks.STONE.defaultBlockState());
        fill(blocks, new PrologueMeta.Box(collapse.x0(), collapse.y1(), collapse.z0(),
                collapse.x1(), collapse.y1(), collapse.z1()), planks);

        // The sewer: every block between two path nodes, widened to 3 and raised to 3. Nodes
        // (4, 9) and (4, 12) with floor 56 clear x 3..5, y 57..59, z 8..13.
        List<BlockPos> path = meta.sewerPath;
        // Each node is joined to the next one. The last node pairs with itself, which clears just
        // the 3x3 cross-section around it.
        for (int i = 0; i < path.size(); i++) {
            BlockPos from = path.get(i);
            BlockPos to = path.get(Math.min(i + 1, path.size() - 1));
            // The larger of the two axis distances is used, so every block along the longer axis
            // gets its own tunnel slice, on diagonals too.
            int blocksBetween = Math.max(Math.abs(to.getX() - from.getX()), Math.abs(to.getZ() - from.getZ()));
            for (int s = 0; s <= blocksBetween; s++) {
                float t = blocksBetween == 0 ? 0.0F : s / (float) blocksBetween;
                // Rounding the scaled offset picks the nearest block on the straight line. From
                // (0, 0) to (4, 2), s 1 gives t 0.25 and the slice centre (1, 1). Node y is
                // ignored; every slice uses sewerFloor.
                int px = from.getX() + Math.round((to.getX() - from.getX()) * t);
                int pz = from.getZ() + Math.round((to.getZ() - from.getZ()) * t);
                fill(blocks, new PrologueMeta.Box(px - SEWER_HALF_WIDTH, meta.sewerFloor + 1, pz - SEWER_HALF_WIDTH,
                        px + SEWER_HALF_WIDTH, meta.sewerFloor + SEWER_HEIGHT, pz + SEWER_HALF_WIDTH), air);
            }
        }

        // The stairs: from the last node straight toward the stair top, first along x, then along
        // z, one block up per block until the stair top's height. Each step is 3 wide across the
        // way it climbs.
        BlockPos end = path.get(path.size() - 1);
        BlockPos top = meta.stairTop;
        List<PrologueMeta.Box> steps = new ArrayList<>();
        int x = end.getX();
        int z = end.getZ();
        int feet = end.getY();
        // Moves one block per loop, all of x first, then all of z. A stair top straight above the
        // last node adds no steps, and with no steps, no hut is built.
        while (x != top.getX() || z != top.getZ()) {
            boolean alongX = x != top.getX();
            if (alongX) {
                x += Integer.signum(top.getX() - x);
            } else {
                z += Integer.signum(top.getZ() - z);
            }
            // Feet rise one per block but never past the stair top's y, so a long run ends flat.
            // With end y 57, top y 65 and 12 blocks to go, the last 4 steps stay at 65.
            feet = Math.min(feet + 1, top.getY());
            // The step spreads across the direction of travel: moving along x it spans z-1..z+1,
            // moving along z it spans x-1..x+1.
            int wx = alongX ? 0 : SEWER_HALF_WIDTH;
            int wz = alongX ? SEWER_HALF_WIDTH : 0;
            // The step block under the feet and the free space above it up to the hut ceiling.
            steps.add(new PrologueMeta.Box(x - wx, feet - 1, z - wz, x + wx, feet - 1, z + wz));
            steps.add(new PrologueMeta.Box(x - wx, feet, z - wz, x + wx, street + HUT_HEIGHT, z + wz));
        }

        // The hut over the stairwell: walls one block outside the steps, a roof above, open inside.
        if (!steps.isEmpty()) {
            // Bounds start at the extremes, so the first step sets them.
            int x0 = Integer.MAX_VALUE;
            int z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE;
            int z1 = Integer.MIN_VALUE;
            for (PrologueMeta.Box step : steps) {
                x0 = Math.min(x0, step.x0());
                z0 = Math.min(z0, step.z0());
                x1 = Math.max(x1, step.x1());
                z1 = Math.max(z1, step.z1());
            }
            // The brick shell reaches one block past the steps on every side and one layer above
            // the hut air as its roof. The air box then hollows it, leaving only walls and roof.
            fill(blocks, new PrologueMeta.Box(x0 - 1, street + 1, z0 - 1, x1 + 1, street + HUT_HEIGHT + 1, z1 + 1),
                    bricks);
            fill(blocks, new PrologueMeta.Box(x0, street + 1, z0, x1, street + HUT_HEIGHT, z1), air);
        }
        // The list holds each step's block followed by the free space above it.
        for (int i = 0; i < steps.size(); i++) {
            // Steps are painted after the hut, so step bricks that fall within the hut's air box
            // stay solid instead of being hollowed out.
            fill(blocks, steps.get(i), i % 2 == 0 ? bricks : air);
        }

        // The exit door: an opening through the hut wall.
        fill(blocks, meta.exitDoor, air);
        return blocks;
    }

    /** Puts the state into every block of the box. */
    private static void fill(Map<BlockPos, BlockState> blocks, PrologueMeta.Box box, BlockState state) {
        // Bounds are inclusive, and a box whose low corner exceeds its high one places nothing.
        // Boxes here must therefore list the low corner first, unlike StationTemplate's boxes.
        for (int x = box.x0(); x <= box.x1(); x++) {
            for (int y = box.y0(); y <= box.y1(); y++) {
                for (int z = box.z0(); z <= box.z1(); z++) {
                    blocks.put(new BlockPos(x, y, z), state);
                }
            }
        }
    }

    /** Both halves of a door with its lower half at the position. */
    private static void door(Map<BlockPos, BlockState> blocks, BlockPos lower, BlockState door,
            Direction facing, boolean open) {
        // FACING and OPEN are set once on the shared state; then each half gets its own HALF
        // value.
        BlockState state = door.setValue(DoorBlock.FACING, facing).setValue(DoorBlock.OPEN, open);
        blocks.put(lower, state.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        // The upper half sits directly above the lower, overwriting whatever the layout held
        // there.
        blocks.put(lower.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    /**
     * The horizontal direction from one position toward another, along the axis with the larger
     * difference. From (7, 65, -2) to (7, 65, 0) it is south (+Z).
     */
    private static Direction facing(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        // Ties go to the z axis: equal |dx| and |dz| give SOUTH or NORTH, and identical positions
        // give SOUTH.
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** One layout block. */
    private record Placed(BlockPos pos, BlockState state) {
    }
}
