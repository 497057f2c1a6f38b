// Stand-in for the doomsday_decoration mod's block registration, written from the project's calls.
package standin.mods;

import java.util.List;

import net.mcreator.doomsdaydecoration.port.PortedBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The doomsday_decoration furniture that b7_loot's bundled profiles fill, each with its block item. All are
 * the mod's plain facing, waterloggable blocks ({@code PortedBlock.FacingWaterlogged}). Call {@link #register}
 * once, before the registries freeze; the loader declares "doomsday_decoration" in the mod list.
 */
public final class DoomsdayDecoration {
    public static final String MOD_ID = "doomsday_decoration";
    private static final List<String> FURNITURE = List.of("woodendrawer", "vendingmachine", "safe", "atm",
            "shopping_cart", "trashcan_4", "mailbox_1", "cabinet", "fridge", "cardboardbox");
    private static boolean registered;

    private DoomsdayDecoration() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String name : FURNITURE) {
            boolean metal = name.equals("vendingmachine") || name.equals("safe") || name.equals("atm")
                    || name.equals("fridge") || name.equals("shopping_cart") || name.equals("trashcan_4")
                    || name.equals("mailbox_1");
            BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
                    .strength(metal ? 5.0F : 2.0F, metal ? 6.0F : 3.0F);
            Block block = new PortedBlock.FacingWaterlogged(metal ? properties.sound(SoundType.METAL) : properties);
            Identifier id = Identifier.fromNamespaceAndPath(MOD_ID, name);
            BuiltInRegistries.BLOCK.register(id, block);
            BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
        }
    }
}
