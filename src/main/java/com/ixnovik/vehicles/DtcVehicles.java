/*
 * Registers the mod's entity types, items, sounds and creative tab through deferred registers, and
 * offers lookups for them. Static fields and the static block run in textual order when the class
 * loads, so the per-kind and per-part maps are filled before the tab's lambdas can read them. The
 * constructor then attaches every register to the mod event bus, which is when the queued entries
 * are actually created. Other code reaches the registered objects through entityType, vehicleItem,
 * part and id rather than through the holders.
 */
package com.ixnovik.vehicles;

import com.ixnovik.vehicles.fuel.FuelUnitItems;
import com.ixnovik.vehicles.item.VehicleItem;
import com.ixnovik.vehicles.item.VehicleParts;
import com.ixnovik.vehicles.network.VehiclePoseCorrectionPayload;
import com.ixnovik.vehicles.vehicle.DtcVehicle;
import com.ixnovik.vehicles.vehicle.VehicleKind;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@Mod(DtcVehicles.MODID)
@SuppressWarnings({"null", "DataFlowIssue"})
public final class DtcVehicles {
    public static final String MODID = "b7_vehicles";

    public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, MODID);
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    public static final TagKey<Item> FUEL_TAG = TagKey.create(Registries.ITEM, id("fuel"));
    public static final TagKey<Item> REPAIR_TAG = TagKey.create(Registries.ITEM, id("repair_material"));
    public static final TagKey<Item> WRENCH_TAG = TagKey.create(Registries.ITEM, id("wrench"));

    // Filled in the static block with one entry for each VehicleKind value, so entityType never
    // meets a missing key.
    private static final Map<VehicleKind, DeferredHolder<EntityType<?>, EntityType<DtcVehicle>>> TYPES =
            new EnumMap<>(VehicleKind.class);
    private static final Map<VehicleKind, DeferredItem<VehicleItem>> VEHICLE_ITEMS =
            new EnumMap<>(VehicleKind.class);
    public static final List<String> PART_NAMES = VehicleParts.NAMES;
    // A LinkedHashMap keeps the PART_NAMES order, and that is the order in which the parts appear
    // in the creative tab.
    private static final Map<String, DeferredItem<Item>> PARTS = new LinkedHashMap<>();

    public static final DeferredItem<Item> FUEL_CAN = ITEMS.registerSimpleItem(
            "fuel_can", () -> new Item.Properties().stacksTo(16));

    static {
        // Must stay below the map and register declarations, because static initializers run top
        // to bottom and the maps would still be null here if they were declared after this block.
        for (VehicleKind kind : VehicleKind.values()) {
            // The hitbox comes from the kind's spec, and the eye sits at 80% of its height: for a
            // spec height of 1.5 the eye is at 1.2. No loot table is generated for these entities.
            TYPES.put(kind, ENTITY_TYPES.registerEntityType(kind.id(),
                    (type, level) -> new DtcVehicle(type, level, kind),
                    MobCategory.MISC,
                    b -> b.noLootTable().sized(kind.spec().width(), kind.spec().height())
                            .eyeHeight(kind.spec().height() * 0.8f)
                            .clientTrackingRange(10)));
        }
        for (String part : PART_NAMES) {
            PARTS.put(part, ITEMS.registerSimpleItem(part, () -> new Item.Properties().stacksTo(16)));
        }
        for (VehicleKind kind : VehicleKind.values()) {
            // Each VehicleItem is built with its own kind and stacks to 1, while the parts and the
            // fuel can stack to 16.
            VEHICLE_ITEMS.put(kind, ITEMS.registerItem(kind.id(),
                    props -> new VehicleItem(kind, props), () -> new Item.Properties().stacksTo(1)));
        }
    }

    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_SMALL = sound("vehicle.engine_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENGINE_TRUCK = sound("vehicle.engine_truck");
    public static final DeferredHolder<SoundEvent, SoundEvent> FREEWHEEL = sound("vehicle.freewheel");

    // The contents are built lazily when the tab is displayed, after registration has run, so
    // calling get on the deferred items inside is valid. The order is every vehicle kind, then the
    // fuel can, then the parts.
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("vehicles",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup." + MODID))
                    .icon(() -> new ItemStack(VEHICLE_ITEMS.get(VehicleKind.MOTORCYCLE).get()))
                    .displayItems((params, output) -> {
                        for (VehicleKind kind : VehicleKind.values()) {
                            output.accept(VEHICLE_ITEMS.get(kind).get());
                        }
                        output.accept(FUEL_CAN.get());
                        for (DeferredItem<Item> part : PARTS.values()) {
                            output.accept(part.get());
                        }
                    })
                    .build());

    // NeoForge passes in the mod event bus. Each deferred register has to be attached here, before
    // the registration events fire, or its entries are never created.
    public DtcVehicles(IEventBus bus) {
        ENTITY_TYPES.register(bus);
        bus.addListener(RegisterPayloadHandlersEvent.class, DtcVehicles::payloads);
        ITEMS.register(bus);
        SOUNDS.register(bus);
        TABS.register(bus);
        FuelUnitItems.register(bus);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // Registers the pose-correction packet as server-to-client only, under version string "1",
        // with the payload's own stream codec.
        event.registrar("1").playToClient(
                VehiclePoseCorrectionPayload.TYPE,
                VehiclePoseCorrectionPayload.STREAM_CODEC);
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(id(name)));
    }

    // A deferred holder's get fails if the registry is not yet populated, so these lookups only
    // work after registration.
    public static EntityType<DtcVehicle> entityType(VehicleKind kind) {
        return TYPES.get(kind).get();
    }

    public static Item vehicleItem(VehicleKind kind) {
        return VEHICLE_ITEMS.get(kind).get();
    }

    // The name must be one of PART_NAMES. Any other name makes the map lookup return null, and the
    // following get call then fails.
    public static Item part(String name) {
        return PARTS.get(name).get();
    }

    /** The shared scrap item from b7_core, or iron nuggets when it is absent. */
    public static Item scrapItem() {
        var resolved = BuiltInRegistries.ITEM.getOptional(
                Identifier.fromNamespaceAndPath("b7_core", "metal_scrap"));
        return resolved.orElse(Items.IRON_NUGGET);
    }
}
