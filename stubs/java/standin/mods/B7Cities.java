// Stand-in for the b7_cities mod's registration of its safe, written from the project's calls.
package standin.mods;

import com.ixnovik.cities.deko.neu.NeuContainerBlock;
import com.ixnovik.cities.deko.neu.NeuContainerBlockEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The b7_cities safe, "b7_cities:safe": a {@link NeuContainerBlock} with 27 slots of its own that a click opens,
 * its door taking 10 ticks to open, with its block item. b7_loot knows it as a natively secured block by its id
 * and block class. Call {@link #register} once, before the registries freeze; b7_loot never asks the mod list
 * for "b7_cities".
 */
public final class B7Cities {
    public static final String MOD_ID = "b7_cities";
    private static boolean registered;

    private B7Cities() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        Identifier id = Identifier.fromNamespaceAndPath(MOD_ID, "safe");
        NeuContainerBlock block = BuiltInRegistries.BLOCK.register(id, new NeuContainerBlock(
                BlockBehaviour.Properties.of().strength(5.0F, 6.0F).sound(SoundType.METAL), new NeuContainerBlockEntity.Def(10)));
        BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
    }
}
