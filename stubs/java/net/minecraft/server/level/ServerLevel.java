// Stand-in for the host's ServerLevel, written from the project's calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * A level on the server. After each tick it brings every player's client up to date on the level's
 * entities: new and removed ones, changed synced data, moves, motion marked for sending, and passengers.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<ServerPlayer, Map<Integer, Seen>> seen = new HashMap<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final LevelData levelData = new LevelData();
    private long seed = new Random().nextLong();
    /** Chunks read from the save that have not been asked for since. */
    private final Map<Long, CompoundTag> savedChunks = new HashMap<>();

    /** What a client was last told about an entity. */
    private record Seen(Vec3 position, float yRot, float xRot, List<Integer> passengers) {
        static Seen of(Entity entity) {
            return new Seen(entity.position(), entity.getYRot(), entity.getXRot(),
                    entity.getPassengers().stream().map(Entity::getId).toList());
        }
    }

    /** A level of the server; its saved data lives in the given folder. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, Path folder) {
        super(false, dimension, generator);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    /** The world's seed: the overworld keeps it, every other level uses the overworld's. */
    public long getSeed() {
        return server.overworld() == this ? seed : server.overworld().getSeed();
    }

    public FeatureFlagSet enabledFeatures() {
        // Every feature flag counts as on here, while the game's level reports only the flags its
        // world has enabled.
        return FeatureFlagSet.ALL;
    }

    /** The overworld's time of day in ticks. */
    public long getOverworldClockTime() {
        return server.overworld().getGameTime();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    /**
     * An explosion: it would break the solid blocks within its radius, unless the mob that caused it may not
     * grief or the detonation listeners take blocks off the list.
     */
    public void explode(Entity source, double x, double y, double z, float radius) {
        List<BlockPos> affected = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = BlockPos.containing(x + dx, y + dy, z + dz);
                    // Every motion-blocking block inside the sphere breaks, while the game's
                    // explosion casts rays, weighs each block's blast resistance, and also hurts
                    // and pushes entities.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && getBlockState(pos).blocksMotion()) affected.add(pos);
                }
            }
        }
        if (source instanceof Mob mob && !NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(mob, true)).canGrief()) {
            affected.clear();
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, affected));
        for (BlockPos pos : affected) setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Particles for the clients, shown from far off when forced. The stand-in draws nothing, so none are sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, boolean force, boolean important, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** Particles for the clients. The stand-in draws nothing, so none are sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed) {
        return 0;
    }

    /** Sends the block at the position to the level's clients again. */
    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {
        BlockState state = getBlockState(pos);
        for (ServerPlayer player : players()) player.connection.send(client -> client.handleBlockUpdate(pos, state));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** Adds an entity unless one with its UUID is already here or a join listener refuses it. */
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    private boolean addEntity(Entity entity, boolean loadedFromDisk) {
        for (Entity present : entities.values()) if (present.getUUID().equals(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        addEntity(entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Adds a player and sends its client the blocks set in this level, as chunk data would. */
    public void addNewPlayer(ServerPlayer player) {
        addEntity(player);
        player.onAddedToLevel();
        placedBlocks().forEach((pos, state) -> player.connection.send(client -> client.handleBlockUpdate(pos, state)));
    }

    public void removePlayer(ServerPlayer player) {
        player.stopRiding();
        entities.remove(player.getId());
        seen.remove(player);
    }

    public void gameEvent(Entity source, GameEvent event, BlockPos pos) {
        // No game-event listeners exist in the stand-in.
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        super.setBlock(pos, state, flags);
        // Every player in the level hears of the change whatever the flags, and the method returns
        // true even when nothing changed. The game's level sends only with the client-update flag
        // and only to players tracking the chunk, and it returns false when the block stayed the
        // same.
        for (ServerPlayer player : players()) player.connection.send(client -> client.handleBlockUpdate(pos, state));
        return true;
    }

    /** Keeps the chunks within this many chunks of each player loaded. */
    static final int VIEW_DISTANCE = 6;

    public void tick() {
        advanceTime();
        for (ServerPlayer player : players()) {
            ChunkPos at = ChunkPos.containing(player.blockPosition());
            for (int x = at.x() - VIEW_DISTANCE; x <= at.x() + VIEW_DISTANCE; x++) {
                for (int z = at.z() - VIEW_DISTANCE; z <= at.z() + VIEW_DISTANCE; z++) getChunk(x, z);
            }
        }
        tickEntities();
        sendChanges();
    }

    private void sendChanges() {
        Map<Integer, Map<Integer, Object>> dirty = new HashMap<>();
        for (Entity entity : entities.values()) dirty.put(entity.getId(), entity.getEntityData().packDirty());
        // Motion marked for sending (a hit's push) goes to every client that sees the entity, and to a player's own.
        Map<Integer, Vec3> pushed = new HashMap<>();
        for (Entity entity : entities.values()) {
            if (!entity.syncVelocity) continue;
            entity.syncVelocity = false;
            pushed.put(entity.getId(), entity.getDeltaMovement());
        }
        for (ServerPlayer player : players()) {
            Map<Integer, Seen> known = seen.computeIfAbsent(player, p -> new HashMap<>());
            // Additions go first, so a passenger list never names an entity the client does not know yet.
            for (Entity entity : entities.values()) {
                if (entity == player || known.containsKey(entity.getId())) continue;
                send(player, addPacket(entity));
                Map<Integer, Object> all = entity.getEntityData().getAll();
                int id = entity.getId();
                send(player, client -> client.handleEntityData(id, all));
            }
            Vec3 ownMotion = pushed.get(player.getId());
            if (ownMotion != null) send(player, client -> client.handleSetEntityMotion(player.getId(), ownMotion));
            for (Entity entity : entities.values()) {
                if (entity == player) continue;
                Seen before = known.get(entity.getId());
                Seen now = Seen.of(entity);
                int id = entity.getId();
                if (before != null) {
                    Map<Integer, Object> changed = dirty.get(entity.getId());
                    if (!changed.isEmpty()) send(player, client -> client.handleEntityData(id, changed));
                    if (!before.position().equals(now.position()) || before.yRot() != now.yRot() || before.xRot() != now.xRot()) {
                        send(player, client -> client.handleMoveEntity(id, now.position(), now.yRot(), now.xRot()));
                    }
                    Vec3 motion = pushed.get(id);
                    if (motion != null) send(player, client -> client.handleSetEntityMotion(id, motion));
                }
                if (before == null || !before.passengers().equals(now.passengers())) {
                    send(player, client -> client.handleSetPassengers(id, now.passengers()));
                }
                known.put(entity.getId(), now);
            }
            known.keySet().removeIf(id -> {
                if (entities.containsKey(id)) return false;
                send(player, client -> client.handleRemoveEntity(id));
                return true;
            });
        }
    }

    private static Packet<ClientPacketListener> addPacket(Entity entity) {
        EntityType<?> type = entity.getType();
        int id = entity.getId();
        UUID uuid = entity.getUUID();
        Vec3 at = entity.position();
        float yRot = entity.getYRot();
        float xRot = entity.getXRot();
        String name = entity.getName().getString();
        return client -> client.handleAddEntity(type, id, uuid, at, yRot, xRot, name);
    }

    private static void send(ServerPlayer player, Packet<ClientPacketListener> packet) {
        player.connection.send(packet);
    }

    // --- saving ---

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Seed", seed);
        tag.putLong("Time", getGameTime());
        tag.put("Blocks", blockList(placedBlocks()));
        ListTag blockEntities = new ListTag();
        blockEntities().forEach((pos, blockEntity) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", pos.asLong());
            CompoundTag data = new CompoundTag();
            blockEntity.saveWithoutMetadata(new ValueOutput(data));
            entry.put("Data", data);
            blockEntities.add(entry);
        });
        tag.put("BlockEntities", blockEntities);
        // A chunk keeps what generation wrote into it and its attachments; one not read again since the load is kept as read.
        ListTag chunks = new ListTag();
        savedChunks.values().forEach(chunks::add);
        for (LevelChunk chunk : loadedChunks()) {
            if (chunk.generatedBlocks().isEmpty() && !chunk.hasAttachments()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", chunk.getPos().toLong());
            entry.put("Blocks", blockList(chunk.generatedBlocks()));
            chunk.saveAttachments(entry);
            chunks.add(entry);
        }
        tag.put("Chunks", chunks);
        ListTag saved = new ListTag();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer || entity.isPassenger()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("id", Objects.requireNonNull(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())).toString());
            entity.saveWithoutId(new ValueOutput(entry));
            saved.add(entry);
        }
        tag.put("Entities", saved);
        return tag;
    }

    /** Blocks as one entry per state, with the positions that hold it. */
    private static ListTag blockList(Map<BlockPos, BlockState> blocks) {
        Map<BlockState, ListTag> byState = new LinkedHashMap<>();
        blocks.forEach((pos, state) -> byState.computeIfAbsent(state, s -> new ListTag()).add(LongTag.valueOf(pos.asLong())));
        ListTag list = new ListTag();
        byState.forEach((state, positions) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("State", state.toString());
            entry.put("Positions", positions);
            list.add(entry);
        });
        return list;
    }

    /** Hands each position of a block list with its state, where the state's block is still known. */
    private static void readBlocks(ListTag list, BiConsumer<BlockPos, BlockState> action) {
        for (Tag entry : list) {
            BlockState state = parseState(((CompoundTag) entry).getStringOr("State", "minecraft:air"));
            if (state == null) continue;
            for (Tag pos : ((CompoundTag) entry).getListOrEmpty("Positions")) action.accept(BlockPos.of(((LongTag) pos).value()), state);
        }
    }

    public void load(CompoundTag tag) {
        seed = tag.getLongOr("Seed", seed);
        gameTime = tag.getLongOr("Time", 0);
        for (Tag entry : tag.getListOrEmpty("Chunks")) savedChunks.put(((CompoundTag) entry).getLongOr("Pos", 0), (CompoundTag) entry);
        readBlocks(tag.getListOrEmpty("Blocks"), (pos, state) -> super.setBlock(pos, state, 0));
        for (Tag entry : tag.getListOrEmpty("BlockEntities")) {
            CompoundTag saved = (CompoundTag) entry;
            BlockEntity blockEntity = getBlockEntity(BlockPos.of(saved.getLongOr("Pos", 0)));
            if (blockEntity != null) blockEntity.loadWithComponents(new ValueInput(saved.getCompound("Data").orElseGet(CompoundTag::new)));
        }
        for (Tag entry : tag.getListOrEmpty("Entities")) {
            EntityType.create(new ValueInput((CompoundTag) entry), this).ifPresent(entity -> addEntity(entity, true));
        }
    }

    /** A chunk that was saved is read back as it was, instead of being generated again. */
    @Override
    protected void fill(LevelChunk chunk) {
        CompoundTag saved = savedChunks.remove(chunk.getPos().toLong());
        if (saved == null) {
            super.fill(chunk);
            return;
        }
        readBlocks(saved.getListOrEmpty("Blocks"), (pos, state) -> chunk.setBlockState(pos, state, 0));
        chunk.loadAttachments(saved);
    }

    /** A block state written as its block's id and its properties, for example {@code minecraft:oak_door[open=true]}. */
    private static BlockState parseState(String text) {
        int open = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(open < 0 ? text : text.substring(0, open))).orElse(null);
        if (block == null) return null;
        BlockState state = block.defaultBlockState();
        if (open < 0) return state;
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] parts = pair.split("=", 2);
            Property<?> property = block.getStateDefinition().getProperty(parts[0]);
            if (property != null) state = withValue(state, property, parts[1]);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }
}
