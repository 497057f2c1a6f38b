/*
 * Registers the mod's custom loot pool entry, loot condition and loot function codecs under the
 * mod's namespace. A static initializer queues every name on its deferred register. register then
 * attaches the three registers to the mod event bus, so the codecs are created when the game
 * registers loot types. register must be called during mod setup, before the registration events
 * fire.
 */
package com.ixnovik.immersiveloot;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the loot codecs of the loot extensions, so loot tables can name them as
 * {@code "type"}:
 * <ul>
 * <li>entry {@code b7_loot:weapon_tag} ({@link WeaponLootTag}),</li>
 * <li>entry {@code b7_loot:armor_tag} ({@link ArmorLootTag}),</li>
 * <li>condition {@code b7_loot:automotive_chance} ({@link AutomotiveLootChance}),</li>
 * <li>function {@code b7_loot:lockpick_quantity} ({@link LockpickLootFunction}).</li>
 * </ul>
 */
final class WeaponLootEntries {
    /**
     * Each register is bound to one vanilla loot registry, so each name below lands in its own
     * registry.
     */
    private static final DeferredRegister<MapCodec<? extends LootPoolEntryContainer>> ENTRIES =
            DeferredRegister.create(Registries.LOOT_POOL_ENTRY_TYPE, ImmersiveLootMod.ID);
    private static final DeferredRegister<MapCodec<? extends LootItemCondition>> CONDITIONS =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, ImmersiveLootMod.ID);
    private static final DeferredRegister<MapCodec<? extends LootItemFunction>> FUNCTIONS =
            DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, ImmersiveLootMod.ID);

    static {
        // Added in the static initializer, which runs before register attaches the registers to
        // the mod bus. Loot tables load after registration, so every name exists by then.
        ENTRIES.register("weapon_tag", () -> WeaponLootTag.CODEC);
        // The suppliers are evaluated only when registration runs, so the codec fields are read at
        // that point, not when this class loads.
        ENTRIES.register("armor_tag", () -> ArmorLootTag.CODEC);
        CONDITIONS.register("automotive_chance", () -> AutomotiveLootChance.CODEC);
        FUNCTIONS.register("lockpick_quantity", () -> LockpickLootFunction.CODEC);
    }

    private WeaponLootEntries() {
    }

    static void register(IEventBus modBus) {
        // Attaching each register adds it as a listener on the mod bus. Without this call the
        // queued names are never registered, and loot tables that name these types fail to parse.
        ENTRIES.register(modBus);
        CONDITIONS.register(modBus);
        FUNCTIONS.register(modBus);
    }
}
