// Stand-in for the host's Level, written from the project's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * A world of blocks and entities, from y 0 up to 320. Without a generator the ground is flat: stone below
 * {@link #GROUND_Y}, air above. With one, each chunk is generated when first read. The blocks set since then
 * are stored on top.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("overworld"));
    /** The first air layer over the generated stone. */
    public static final int GROUND_Y = 64;
    /**
     * The host's overworld runs from -64 and is 384 high; here y 0 is the lowest.
     */
    private static final int MIN_Y = 0;
    private static final int HEIGHT = 320;

    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final ChunkGenerator generator;
    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;
    private final WorldBorder worldBorder = new WorldBorder();
    /** While set, placed blocks are only recorded, for a placement that may still be undone. */
    public boolean captureBlockSnapshots;
    /** Set while recorded blocks are being put back. */
    public boolean restoringBlockSnapshots;
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    public final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();

    protected Level(boolean clientSide) {
        this(clientSide, OVERWORLD, null);
    }

    protected Level(boolean clientSide, ResourceKey<Level> dimension, ChunkGenerator generator) {
        this.clientSide = clientSide;
        this.dimension = dimension;
        this.generator = generator;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public long getGameTime() {
        return gameTime;
    }

    protected void advanceTime() {
        gameTime++;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        // Holds no registries, so nothing is found through it; the host's level gives its full
        // set.
        return RegistryAccess.EMPTY;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    // --- blocks ---

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        if (state != null) return state;
        // A flat level's chunks hold only what world generation wrote into them afterwards.
        LevelChunk chunk = generator == null ? chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4))
                : getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState generated = chunk == null ? null : chunk.generatedState(pos);
        if (generated != null) return generated;
        return (generator == null && pos.getY() < GROUND_Y ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        placed.put(at, state);
        BlockEntity kept = blockEntities.get(at);
        // A block entity stays while its block stays (only the state changed); a new block gets a new one.
        if (kept != null && old.getBlock() == state.getBlock()) kept.setBlockState(state);
        else blockEntities.remove(at);
        if (!blockEntities.containsKey(at) && state.getBlock() instanceof EntityBlock block) {
            BlockEntity entity = block.newBlockEntity(at, state);
            if (entity != null) blockEntities.put(at, entity);
        }
        if (!captureBlockSnapshots) markAndNotifyBlock(at, getChunk(at.getX() >> 4, at.getZ() >> 4), old, state, flags, 512);
        // Always reports a change, even outside the height range or when the state is the same;
        // the host's setBlock returns false then.
        return true;
    }

    /** Runs once a block change is in place: the block entity keeps its level; neighbours are not updated in the stand-in. */
    public void markAndNotifyBlock(BlockPos pos, LevelChunk chunk, BlockState oldState, BlockState newState, int flags,
            int recursionLeft) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null) entity.setLevel(this);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The positions of the block entities within a chunk. */
    public Set<BlockPos> blockEntitiesIn(ChunkPos chunk) {
        Set<BlockPos> found = new LinkedHashSet<>();
        for (BlockPos pos : blockEntities.keySet()) if (ChunkPos.containing(pos).equals(chunk)) found.add(pos);
        return found;
    }

    /** The states of the blocks set since generation within a chunk's section. */
    public Set<BlockState> placedStatesIn(ChunkPos chunk, int sectionY) {
        Set<BlockState> found = new LinkedHashSet<>();
        placed.forEach((pos, state) -> {
            if (pos.getY() >> 4 == sectionY && ChunkPos.containing(pos).equals(chunk)) found.add(state);
        });
        return found;
    }

    /** The states of the ground before anything was generated or set, between two heights. */
    public Set<BlockState> groundStates(int fromY, int toY) {
        Set<BlockState> states = new LinkedHashSet<>();
        if (generator == null && fromY < GROUND_Y) states.add(Blocks.STONE.defaultBlockState());
        if (generator != null || toY > GROUND_Y) states.add(Blocks.AIR.defaultBlockState());
        return states;
    }

    /** Whether the chunk holding the position is loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        return isPositionEntityTicking(pos);
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Checks only y; the host also keeps x and z within 30 million blocks of the origin.
        return pos.getY() >= MIN_Y && pos.getY() < MIN_Y + HEIGHT;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** Whether the player may change blocks at the position; the stand-in protects no area. */
    public boolean mayInteract(Player player, BlockPos pos) {
        return isInWorldBounds(pos) && worldBorder.isWithinBounds(pos);
    }

    /** The first block the line of sight hits, or a miss at its end; the blocks are walked along the line. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double length = to.subtract(from).length();
        BlockPos last = null;
        for (double travelled = 0; travelled <= length + 0.1; travelled += 0.05) {
            BlockPos pos = BlockPos.containing(from.add(to.subtract(from).scale(length == 0 ? 0 : Math.min(travelled, length) / length)));
            if (pos.equals(last)) continue;
            last = pos;
            BlockHitResult hit = context.getBlockShape(getBlockState(pos), this, pos).clip(from, to, pos);
            if (hit != null) return hit;
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getApproximateNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    /** A sound-and-particle event at a block, such as a block breaking; only clients show it, so nothing is sent. */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    /** A block's own event, such as a chest lid moving; only clients draw it, so nothing is sent. */
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        // Always leaves air and ignores moving; the host leaves the block's fluid, such as water
        // in a waterlogged block, and adds a flag while moving.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Breaks the block, leaving air; its drops are not made. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        if (getBlockState(pos).isAir()) return false;
        // Ignores the breaker and leaves air where the host would leave the block's fluid, show
        // the break and fire a game event.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    /** The y above the highest block in the column that stops movement or holds a fluid. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 0, z);
        // The type is ignored, so every heightmap follows the one rule; the host keeps one per
        // type, and its world surface map counts any block that is not air.
        for (int y = MIN_Y + HEIGHT - 1; y >= MIN_Y; y--) {
            BlockState state = getBlockState(pos.setY(y));
            if (state.blocksMotion() || state.liquid()) return y + 1;
        }
        return MIN_Y;
    }

    /** The chunk, generated first if need be; on a server a chunk that joins its level is announced on the game bus. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(pos.toLong());
        if (chunk == null) {
            chunk = new LevelChunk(this, pos);
            chunks.put(pos.toLong(), chunk);
            fill(chunk);
            if (!clientSide) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
        }
        return chunk;
    }

    /** Makes a new chunk's blocks: its generator's, where the level has one. */
    protected void fill(LevelChunk chunk) {
        if (generator != null) generator.fillFromNoise(chunk);
    }

    protected Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    /** The chunk if it is already there; a level without a generator has all of its flat chunks at once. */
    public LevelChunk getChunkIfLoaded(int chunkX, int chunkZ) {
        return generator == null ? getChunk(chunkX, chunkZ) : chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    protected Map<BlockPos, BlockState> placedBlocks() {
        return placed;
    }

    protected Map<BlockPos, BlockEntity> blockEntities() {
        return blockEntities;
    }

    /** Where one stands in this block: its top when it is solid, 0 on a solid block below, else nowhere. */
    public double getBlockFloorHeight(BlockPos pos) {
        // Treats each block as full or empty; the host takes the top of the collision shape, so a
        // bottom slab gives 0.5, and a shape below counts only if it reaches its block's top.
        if (getBlockState(pos).blocksMotion()) return 1.0;
        return getBlockState(pos.below()).blocksMotion() ? 0.0 : Double.NEGATIVE_INFINITY;
    }

    // --- entities ---

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Collection<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    protected void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    /** Ticks every entity that rides nothing, each followed by its passengers, then drops removed ones. */
    protected void tickEntities() {
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                entity.setOldPosAndRot();
                entity.tickCount++;
                entity.tick();
                for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
            }
        }
        entities.values().removeIf(Entity::isRemoved);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) return;
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        passenger.rideTick();
        for (Entity next : passenger.getPassengers()) tickPassenger(passenger, next);
    }

    // --- collision ---

    /** Boxes of the solid blocks and of the entities that the given entity collides with, within the area. */
    public List<AABB> collisionBoxes(Entity entity, AABB area) {
        List<AABB> boxes = blockBoxes(area);
        for (Entity other : entities.values()) {
            if (other != entity && !other.isRemoved() && (entity == null || other.canBeCollidedWith(entity)
                    && !entity.isPassengerOfSameVehicle(other)) && other.getBoundingBox().intersects(area)) {
                boxes.add(other.getBoundingBox());
            }
        }
        return boxes;
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (int x = (int) Math.floor(area.minX); x < Math.ceil(area.maxX); x++) {
            for (int y = (int) Math.floor(area.minY); y < Math.ceil(area.maxY); y++) {
                for (int z = (int) Math.floor(area.minZ); z < Math.ceil(area.maxZ); z++) {
                    // A block that stops movement counts as a whole cube; the host collides with
                    // the block's own shape, so slabs and fences differ.
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) boxes.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
                }
            }
        }
        return boxes;
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        return blockBoxes(box).stream().noneMatch(box::intersects);
    }

    public boolean noCollision(Entity entity, AABB box) {
        // The world border does not collide here, unlike in the host's check.
        return collisionBoxes(entity, box).stream().noneMatch(box::intersects);
    }

    // --- effects without a result ---

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    /** Shows that an entity was hurt. The stand-in draws nothing, so nothing is sent. */
    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
}
