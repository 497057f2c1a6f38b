// Stand-in for the b7_decor mod's block registration, written from the project's calls.
package standin.mods;

import de.morau.dtcdecor.block.CrateBlock;
import de.morau.dtcdecor.block.DecorBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The b7_decor blocks that b7_loot fills or reads, each with its block item: the airdrop crate, the native
 * crate ("acrate", a {@link CrateBlock} with nine slots of its own), a goods shelf with "leer" 0..2, a book
 * stack with "leer" 0..3 (in the b7_loot:vanish_when_empty block tag), a trash bag and a trash pile (a
 * scavenge target). Call {@link #register} once, before the registries freeze; the loader declares
 * "b7_decor" in the mod list.
 */
public final class B7Decor {
    public static final String MOD_ID = "b7_decor";
    private static boolean registered;

    private B7Decor() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        add("airdrop", new DecorBlock(properties(5.0F).sound(SoundType.METAL)));
        add("acrate", new CrateBlock(properties(2.0F)));
        add("shelf", new DecorBlock(properties(2.0F), 2));
        add("books", new DecorBlock(properties(0.5F), 3));
        add("trashbag", new DecorBlock(properties(0.5F)));
        add("trash_pile", new DecorBlock(properties(0.5F)));
    }

    private static BlockBehaviour.Properties properties(float strength) {
        return BlockBehaviour.Properties.of().strength(strength, strength);
    }

    private static void add(String name, Block block) {
        Identifier id = Identifier.fromNamespaceAndPath(MOD_ID, name);
        BuiltInRegistries.BLOCK.register(id, block);
        BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
    }
}
