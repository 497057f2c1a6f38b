/*
 * Registers the gasoline, gasoline bundle and oil shale items and the oil shale ore block with its
 * block item, all under the b7_vehicles namespace. The deferred registers and a creative tab
 * listener are attached to a mod event bus through register, which must run before any of these
 * holders are read.
 */
package com.ixnovik.vehicles.fuel;

import com.ixnovik.vehicles.DtcVehicles;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class FuelUnitItems {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("b7_vehicles");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_vehicles");

    /**
     * Gasoline stacks to 99, so a bundle of 100 cannot fit in one stack.
     */
    public static final DeferredItem<Item> GASOLINE = ITEMS.registerSimpleItem("gasoline", properties -> properties.stacksTo(99));
    /**
     * The bundle gets a fixed grey lore line from a translation key, so its tooltip text comes
     * from language files rather than code.
     */
    public static final DeferredItem<GasolineBundleItem> GASOLINE_BUNDLE = ITEMS.registerItem("gasoline_bundle_100",
            GasolineBundleItem::new,
            properties -> properties.component(DataComponents.LORE, new ItemLore(List.of(
                    Component.translatable("tooltip.b7_vehicles.gasoline_bundle_100").withStyle(ChatFormatting.GRAY)))));
    public static final DeferredItem<Item> OIL_SHALE = ITEMS.registerSimpleItem("oil_shale");
    /**
     * Ore hardness 4.5 and blast resistance 3.0; it drops only when mined with the correct tool.
     */
    public static final DeferredBlock<Block> SHALE_ORE = BLOCKS.registerSimpleBlock("oil_shale_ore",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE).strength(4.5F, 3.0F)
                    .sound(SoundType.DEEPSLATE).requiresCorrectToolForDrops());
    /**
     * Shares the block's registry name, which is why it is registered after SHALE_ORE.
     */
    public static final DeferredItem<BlockItem> SHALE_ORE_ITEM = ITEMS.registerSimpleBlockItem(SHALE_ORE);

    private FuelUnitItems() {}

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        bus.addListener(BuildCreativeModeTabContentsEvent.class, FuelUnitItems::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's own tab receives these four items; every other tab is left unchanged.
        if (event.getTabKey().equals(DtcVehicles.TAB.getKey())) {
            event.accept((ItemLike) GASOLINE.get()); event.accept((ItemLike) GASOLINE_BUNDLE.get()); event.accept((ItemLike) OIL_SHALE.get()); event.accept((ItemLike) SHALE_ORE_ITEM.get());
        }
    }
}
