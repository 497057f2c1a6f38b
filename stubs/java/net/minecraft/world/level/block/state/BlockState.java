// Stand-in for the host's BlockState, written from the project's calls.
package net.minecraft.world.level.block.state;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import com.mojang.serialization.MapLike;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block as it stands in the world: its block and a value for each of the block's properties. Each
 * combination exists once, so states compare by identity.
 */
public final class BlockState {
    /** Written as {"Name": id, "Properties": {name: value}}; a plain id reads as the block's default state. */
    public static final Codec<BlockState> CODEC = Codec.of(new Encoder<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(BlockState state, DynamicOps<T> ops, T prefix) {
            Map<T, T> properties = new LinkedHashMap<>();
            state.values.forEach((property, value) -> properties.put(ops.createString(property.getName()),
                    ops.createString(((Property) property).getName((Comparable) value))));
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("Name"), ops.createString(BuiltInRegistries.BLOCK.getKey(state.block).toString()));
            if (!properties.isEmpty()) map.put(ops.createString("Properties"), ops.createMap(properties));
            return DataResult.success(ops.createMap(map));
        }
    }, new Decoder<>() {
        @Override
        public <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> plain = ops.getStringValue(input);
            // The game's codec reads only the map form; reading a plain id string is an extra of
            // this stub.
            if (plain.result().isPresent()) return byId(plain.result().get()).map(state -> Pair.of(state, ops.empty()));
            return ops.getMap(input).flatMap(map -> {
                T name = map.get("Name");
                if (name == null) return DataResult.error(() -> "a block state needs a Name");
                return ops.getStringValue(name).flatMap(BlockState::byId).map(state -> {
                    T properties = map.get("Properties");
                    if (properties != null) {
                        for (var entry : ops.getMap(properties).result().map(MapLike::entries).orElse(Stream.empty()).toList()) {
                            String key = ops.getStringValue(entry.getFirst()).result().orElse("");
                            String value = ops.getStringValue(entry.getSecond()).result().orElse("");
                            Property<?> property = state.block.getStateDefinition().getProperty(key);
                            if (property != null) state = with(state, property, value);
                        }
                    }
                    return Pair.of(state, ops.empty());
                });
            });
        }
    });

    private static DataResult<BlockState> byId(String id) {
        Identifier parsed = Identifier.tryParse(id);
        Block block = parsed == null ? null : BuiltInRegistries.BLOCK.getValue(parsed);
        return block == null ? DataResult.error(() -> "unknown block " + id) : DataResult.success(block.defaultBlockState());
    }

    private static <V extends Comparable<V>> BlockState with(BlockState state, Property<V> property, String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, BlockState> all;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** The seed a block's model variants are picked with at a position: the same position, the same pick. */
    public long getSeed(BlockPos pos) {
        // The game takes this from Mth.getSeed of the coordinates; this stub mixes the packed
        // position instead, so variant picks differ from the game's.
        long mixed = pos.asLong() * 0x9E3779B97F4A7C15L;
        return mixed ^ mixed >>> 31;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        for (var member : BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) if (member.value() == block) return true;
        return false;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** Whether the block is a solid cube that entities collide with; an open door or gate lets them through. */
    public boolean blocksMotion() {
        // The game asks whether the state is solid; this stub reads only collision and the open
        // property.
        return block.hasCollision() && values.get(BlockStateProperties.OPEN) != Boolean.TRUE;
    }

    /** Whether the block is a fluid. The stand-in's only fluid is still water, filling its block. */
    public boolean liquid() {
        return block.properties.liquid;
    }

    public FluidState getFluidState() {
        return liquid() ? FluidState.WATER : FluidState.EMPTY;
    }

    /** Air and water give way to a placed block; every other block stands. */
    public boolean canBeReplaced() {
        // The game lets each block decide, so short grass, for one, also gives way there.
        return isAir() || liquid();
    }

    public boolean hasBlockEntity() {
        return block.hasBlockEntity();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // The game takes the block's own shape; here it is either a full cube or nothing.
        return blocksMotion() ? Shapes.block() : Shapes.empty();
    }

    /** The outline: a full cube for every block but air. */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isAir() ? Shapes.empty() : Shapes.block();
    }

    public SoundType getSoundType() {
        return block.getSoundType(this);
    }

    /** A click with the hand on this block where the hit says. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    /** The stand-in's solid blocks are full cubes, so each of their faces is sturdy. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return blocksMotion();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException(property + " is not a property of " + this);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property)) throw new IllegalArgumentException(property + " is not a property of " + this);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException(value + " is not a value of " + property);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return all.get(changed);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    void bind(Map<Map<Property<?>, Comparable<?>>, BlockState> states) {
        this.all = states;
    }

    /** The block's id with its properties, for example {@code minecraft:oak_door[half=lower,open=false]}. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        // The game prints the block as Block{id} before the brackets; this stub prints the bare
        // id.
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (values.isEmpty()) return id;
        return id + values.entrySet().stream()
                .map(entry -> entry.getKey().getName() + "=" + ((Property) entry.getKey()).getName((Comparable) entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
