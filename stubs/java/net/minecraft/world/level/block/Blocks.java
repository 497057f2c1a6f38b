// Stand-in for the host's Blocks, written from the project's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The host's own blocks: air, the stone the stand-in's ground is made of, and still water. */
public final class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().noCollision());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    public static final Block WATER = register("water", BlockBehaviour.Properties.of().noCollision().liquid());

    private Blocks() {
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), new Block(properties));
    }
}
