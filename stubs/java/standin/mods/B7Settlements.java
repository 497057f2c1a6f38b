// Stand-in for the b7_settlements mod's loot search key, written from the project's calls.
package standin.mods;

import java.util.Arrays;

import de.sevendaystocraft.settlements.runtime.DtcSettlements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * b7_settlements' loot search key ("key.b7_settlements.search_loot", Backspace): a press while playing sends the
 * request that the server hands to {@link DtcSettlements#handleLootSearchRequest}. Call {@link #register} once
 * on both sides and {@link #registerClient} on a client; the loader declares "b7_settlements" in the mod list.
 */
public final class B7Settlements {
    public static final String MOD_ID = "b7_settlements";
    private static final int BACKSPACE = 8;

    private B7Settlements() {
    }

    /** The key's request; it carries nothing, the server looks where the player looks. */
    public record SearchLootPayload() implements CustomPacketPayload {
        public static final Type<SearchLootPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(MOD_ID, "search_loot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SearchLootPayload> CODEC = StreamCodec.unit(new SearchLootPayload());

        @Override
        public Type<SearchLootPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        new PayloadRegistrar(MOD_ID, "1").playToServer(SearchLootPayload.TYPE, SearchLootPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) DtcSettlements.handleLootSearchRequest(player);
                }));
    }

    public static void registerClient(Minecraft minecraft) {
        KeyMapping searchLoot = new KeyMapping("key." + MOD_ID + ".search_loot", BACKSPACE);
        KeyMapping[] mappings = Arrays.copyOf(minecraft.options.keyMappings, minecraft.options.keyMappings.length + 1);
        mappings[mappings.length - 1] = searchLoot;
        minecraft.options.keyMappings = mappings;
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            while (searchLoot.consumeClick()) ClientPacketDistributor.sendToServer(new SearchLootPayload());
        });
    }
}
