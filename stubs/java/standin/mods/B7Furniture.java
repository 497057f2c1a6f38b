// Stand-in for the b7_furniture mod's block registration, written from the project's calls.
package standin.mods;

import java.util.List;

import de.block7.deko.machine.MachineBlock;
import de.morau.dtcfurniture.block.FridgeBlock;
import de.morau.dtcfurniture.block.StorageBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The b7_furniture storage blocks that b7_loot's refurbished adapter fills natively: "kitchen_drawer", a
 * {@link StorageBlock} with nine slots of its own, with its block item; "fridge", a {@link FridgeBlock} whose door
 * stands open (its "open" state) while a menu over its nine slots is open; and the machine whose compartment
 * b7_loot fills: "control_cabinet", a {@link MachineBlock} two cells tall with a door on the front of its lower
 * cell (state 0 shut, state 1 swung open to the west side). Call {@link #register} once, before the registries
 * freeze; the loader declares "b7_furniture" in the mod list.
 */
public final class B7Furniture {
    public static final String MOD_ID = "b7_furniture";
    private static boolean registered;

    private B7Furniture() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        Identifier id = Identifier.fromNamespaceAndPath(MOD_ID, "kitchen_drawer");
        StorageBlock block = BuiltInRegistries.BLOCK.register(id,
                new StorageBlock(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
        BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
        BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath(MOD_ID, "fridge"),
                new FridgeBlock(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));

        double[] body = {0, 0, 1, 16, 16, 16};
        double[] top = {0, 0, 0, 16, 16, 16};
        List<List<List<double[]>>> boxes = List.of(
                List.of(List.of(body, new double[] {0, 0, 0, 16, 16, 1}), List.of(top)),
                List.of(List.of(body, new double[] {0, 0, -15, 1, 16, 1}), List.of(top)));
        Identifier machine = Identifier.fromNamespaceAndPath(MOD_ID, "control_cabinet");
        BuiltInRegistries.BLOCK.register(machine, new MachineBlock(new MachineBlock.Spec(2, 2, true, boxes),
                BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
    }
}
