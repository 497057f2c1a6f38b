// Stand-in for the host's BlockState, written from the project's calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block as it stands in the world: its block and a value for each of the block's properties. Each
 * combination exists once, so states compare by identity.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Map<Property<?>, Comparable<?>>, BlockState> all;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.getTagOrEmpty(tag).contains(block);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** Whether the block is a solid cube that entities collide with; an open door or gate lets them through. */
    public boolean blocksMotion() {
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
        return isAir() || liquid();
    }

    public boolean hasBlockEntity() {
        return block.hasBlockEntity();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return new VoxelShape(!blocksMotion());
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
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (values.isEmpty()) return id;
        return id + values.entrySet().stream()
                .map(entry -> entry.getKey().getName() + "=" + ((Property) entry.getKey()).getName((Comparable) entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
