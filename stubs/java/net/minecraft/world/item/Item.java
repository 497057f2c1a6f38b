// Stand-in for the host's Item, written from the project's calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** A kind of item; stacks of it carry a count and components. */
public class Item implements ItemLike {
    private final int maxStackSize;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        // Needs no id in the properties, unlike the host, whose item constructor stops with an
        // error when the properties carry none; the stack limit is a plain field here, not a
        // component.
        this.maxStackSize = properties.maxStackSize;
        this.components = Map.copyOf(properties.components);
    }

    /** The item's own components, those every stack of it starts with. */
    public DataComponentMap components() {
        return components::containsKey;
    }

    /** Whether the item is on in a world with these features; the stand-in's items always are. */
    public boolean isEnabled(FeatureFlagSet features) {
        return true;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    Map<DataComponentType<?>, Object> defaultComponents() {
        return components;
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /**
     * Uses the item. A consumable one is used up at once: the stand-in has no using over time, so the use
     * finishes on the spot and the hand holds what finishing leaves.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!components.containsKey(DataComponents.CONSUMABLE)) return InteractionResult.PASS;
        return InteractionResult.SUCCESS.heldItemTransformedTo(finishUsingItem(stack, level, player));
    }

    /** What is left in the hand once the item has been used up. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // Always takes one item, even from a player with infinite materials, and applies no
        // effects; the host's consumable component spares such players.
        stack.shrink(1);
        return stack;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    /** What a tooltip may look up; the stand-in needs nothing from it. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    /** Settings of an item kind. */
    public static class Properties {
        private int maxStackSize = 64;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
