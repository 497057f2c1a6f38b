// Stand-in for the b7_core mod's registration and block hit points, written from the project's calls.
package standin.mods;

import de.morau.dtccore.api.BlockHpApi;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * b7_core's part that the mods run through: the item "b7_core:dollars", the wound "b7_core:food_poisoning" (an
 * effect), and block hit points — a survival player's mining break of a block with hit points ({@link
 * BlockHpApi}) deals {@link BlockHpApi#MINING_HIT_MILLI_HP} damage to it instead of breaking it. Call {@link
 * #register} once, before the registries freeze; the loader declares "b7_core" in the mod list.
 */
public final class B7Core {
    public static final String MOD_ID = "b7_core";
    private static boolean registered;

    private B7Core() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath(MOD_ID, "dollars"), new Item(new Item.Properties()));
        BuiltInRegistries.MOB_EFFECT.register(Identifier.fromNamespaceAndPath(MOD_ID, "food_poisoning"), new MobEffect());
        // Low, so that protections (which cancel the break) go first.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, B7Core::mined);
    }

    private static void mined(BreakBlockEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player) || player.getAbilities().instabuild) {
            return;
        }
        if (BlockHpApi.hit(level, event.getPos(), player, BlockHpApi.MINING_HIT_MILLI_HP)) event.setCanceled(true);
    }
}
