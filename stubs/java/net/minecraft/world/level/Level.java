// Stand-in for the host's Level, written from the project's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A world of blocks and entities. The stand-in's ground is flat: stone below {@link #GROUND_Y}, air above,
 * with the blocks set since then stored on top.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("dimension"),
            Identifier.withDefaultNamespace("overworld"));
    /** The first air layer over the generated stone. */
    public static final int GROUND_Y = 64;

    private final boolean clientSide;
    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    public final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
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

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        if (state != null) return state;
        return (pos.getY() < GROUND_Y ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        placed.put(pos, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    protected Map<BlockPos, BlockState> placedBlocks() {
        return placed;
    }

    /** Where one stands in this block: its top when it is solid, 0 on a solid block below, else nowhere. */
    public double getBlockFloorHeight(BlockPos pos) {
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
        return collisionBoxes(entity, box).stream().noneMatch(box::intersects);
    }

    // --- effects without a result ---

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }
}
