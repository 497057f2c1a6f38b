// Stand-in for the b7_survival mod's item registration, written from the project's calls.
package standin.mods;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * The b7_survival items that b7_loot looks up by id: the lockpick (lockpicking), the salvage wrench and
 * forged steel (field salvage of shopping carts). Call {@link #register} once, before the registries freeze.
 * b7_loot never asks the mod list for "b7_survival", so it need not be declared there.
 */
public final class B7Survival {
    public static final String MOD_ID = "b7_survival";
    private static boolean registered;

    private B7Survival() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath(MOD_ID, "lockpick"),
                new Item(new Item.Properties()));
        BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath(MOD_ID, "salvage_wrench"),
                new Item(new Item.Properties().stacksTo(1)));
        BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath(MOD_ID, "forged_steel"),
                new Item(new Item.Properties()));
    }
}
