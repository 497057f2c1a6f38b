/*
 * Entry point of the mod. A static block builds the synced config and the sound event table. The
 * constructor then wires the integration adapters, deferred registers, network setup, config and
 * game event services onto the buses it receives. The menu type and the sound events are only
 * declared through DeferredRegister, so they become real once the mod bus runs registration.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.ixnovik.immersiveloot.adapter.doomsday.AcrateNativeAdapter;
import com.ixnovik.immersiveloot.adapter.refurbished.RefurbishedAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(ImmersiveLootMod.ID)
public final class ImmersiveLootMod {
    /**
     * Namespace for every menu, sound and payload identifier registered here.
     */
    public static final String ID = "b7_loot";
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, ID);
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, ID);
    /**
     * The menu type is built through the NeoForge menu extension, so FurnitureMenu::new also
     * receives the extra buffer data when a client opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FurnitureMenu>> MENU =
            MENUS.register("furniture", () -> IMenuTypeExtension.create(FurnitureMenu::new));
    /**
     * Filled in the static block with one holder per sound, keyed by the same id used for
     * registration, such as "fridge_open".
     */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SOUND_EVENTS =
            new HashMap<>();

    public static final ModConfigSpec CONFIG;

    public static final ModConfigSpec.BooleanValue NATURAL_LOOT;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLACKLIST;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        NATURAL_LOOT = builder
                .comment("Generate loot in natural furniture. Three fixed DTC active days (216000 "
                        + "Overworld game-time ticks) after the last actual generated-loot "
                        + "extraction, an entirely empty node may regenerate on a safe access. "
                        + "Player deposits and player-placed furniture are never overwritten.")
                .define("naturalLoot", true);
        BLACKLIST = builder
                .comment("Registry IDs for which the add-on interaction is disabled; existing saved items remain retained.")
                .defineListAllowEmpty("blacklist", List.of(),
                        () -> "doomsday_decoration:woodendrawer",
                        value -> value instanceof String id && Identifier.tryParse(id) != null);
        CONFIG = builder.build();
        // Eleven sound bases, each with an open and a close action, give 22 sound events, each
        // registered under its own id with a variable range.
        for (String sound : List.of("wooden_drawer", "metal_drawer", "wood_door", "metal_door",
                "fridge", "lid", "metal_lid", "cardboard", "suitcase", "fabric", "rummage")) {
            for (String action : List.of("open", "close")) {
                String id = sound + "_" + action;
                SOUND_EVENTS.put(id, SOUNDS.register(id,
                        () -> SoundEvent.createVariableRangeEvent(
                                Identifier.fromNamespaceAndPath(ID, id))));
            }
        }
    }
    public ImmersiveLootMod(IEventBus modBus, ModContainer container) {
        IntegrationRegistry.initialize();
        RefurbishedAdapter.install(modBus);
        AcrateNativeAdapter.install();
        // Attaching MENUS and SOUNDS to the mod bus is what lets the deferred holders above
        // resolve. Reading MENU or SOUND_EVENTS values before registration fails.
        MENUS.register(modBus);
        SOUNDS.register(modBus);
        SalvageOrigins.register(modBus);
        WeaponLootEntries.register(modBus);
        // Network::register is added as a mod-bus listener, so it runs when that event fires, not
        // during construction.
        modBus.addListener(Network::register);
        // A SYNCED config is sent from the server to connecting clients, so both sides see the
        // same naturalLoot and blacklist values.
        container.registerConfig(ModConfig.Type.SYNCED, CONFIG);
        // These services hook into the global NeoForge game event bus rather than the mod bus.
        FurnitureService.install(NeoForge.EVENT_BUS);
        LootKeyInteractionService.install(NeoForge.EVENT_BUS);
        B7Buecher.einrichten(modBus);
    }
}
