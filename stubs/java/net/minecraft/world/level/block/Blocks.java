// Stand-in for the host's Blocks, written from the project's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/** The host's own blocks that the project and the stand-in's ground use. */
public final class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().noCollision());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    /**
     * A plain Block here, not the host's liquid block class, so it has no fluid behaviour.
     */
    public static final Block WATER = register("water", BlockBehaviour.Properties.of().noCollision().liquid());
    public static final Block DIRT = register("dirt", BlockBehaviour.Properties.of().strength(0.5F, 0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", BlockBehaviour.Properties.of().strength(0.6F, 0.6F));
    public static final Block GRAVEL = register("gravel", BlockBehaviour.Properties.of().strength(0.6F, 0.6F));
    public static final Block STONE_BRICKS = register("stone_bricks", BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    public static final Block OAK_PLANKS = register("oak_planks", BlockBehaviour.Properties.of().strength(2.0F, 3.0F));
    public static final Block OAK_DOOR = register("oak_door",
            new DoorBlock(BlockSetType.OAK, BlockBehaviour.Properties.of().strength(3.0F, 3.0F)));
    public static final Block IRON_DOOR = register("iron_door",
            new DoorBlock(BlockSetType.IRON, BlockBehaviour.Properties.of().strength(5.0F, 5.0F)));
    public static final Block REDSTONE_LAMP = register("redstone_lamp",
            new RedstoneLampBlock(BlockBehaviour.Properties.of().strength(0.3F, 0.3F)));
    /**
     * A plain Block here, so unlike the host's pressure plate it has no powered state and reacts
     * to nothing.
     */
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate",
            BlockBehaviour.Properties.of().noCollision().strength(0.5F, 0.5F));
    /**
     * A plain Block here, without the host's note and instrument properties or any sound on use.
     */
    public static final Block NOTE_BLOCK = register("note_block", BlockBehaviour.Properties.of().strength(0.8F, 0.8F));
    public static final Block BARREL = register("barrel", new BarrelBlock(BlockBehaviour.Properties.of().strength(2.5F, 2.5F)));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F, 2.5F)));
    public static final Block PISTON = register("piston", new PistonBaseBlock(BlockBehaviour.Properties.of().strength(1.5F, 1.5F)));

    private Blocks() {
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return register(name, new Block(properties));
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
    }
}
