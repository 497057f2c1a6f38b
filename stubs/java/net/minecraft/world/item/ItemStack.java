// Stand-in for the host's ItemStack, written from the project's calls.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** A count of one item kind with its components. Empty when the count is not positive or the item is air. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** A stack written as its saved tag, through any ops; the empty stack is an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(new Encoder<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            return DataResult.success(toOps(ops, stack.isEmpty() ? new CompoundTag() : stack.save()));
        }
    }, new Decoder<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            if (!(fromOps(ops, input) instanceof CompoundTag tag)) return DataResult.error(() -> "not an item stack: " + input);
            return DataResult.success(Pair.of(tag.isEmpty() ? EMPTY : ItemStack.parse(tag), ops.empty()));
        }
    });
    /** A stack that is not empty, written as its saved tag. */
    public static final Codec<ItemStack> CODEC = OPTIONAL_CODEC.flatXmap(
            stack -> stack.isEmpty() ? DataResult.error(() -> "an empty stack") : DataResult.success(stack),
            stack -> stack.isEmpty() ? DataResult.error(() -> "an empty stack") : DataResult.success(stack));

    /** A saved tag as a value of the ops. */
    private static <T> T toOps(DynamicOps<T> ops, Tag tag) {
        return switch (tag) {
            case CompoundTag compound -> {
                Map<T, T> entries = new LinkedHashMap<>();
                for (String key : compound.keySet()) entries.put(ops.createString(key), toOps(ops, compound.get(key)));
                yield ops.createMap(entries);
            }
            case ListTag list -> ops.createList(list.stream().map(element -> toOps(ops, element)));
            case StringTag text -> ops.createString(text.value());
            case ByteTag value -> ops.createInt(value.value());
            case IntTag value -> ops.createInt(value.value());
            case LongTag value -> ops.createLong(value.value());
            case FloatTag value -> ops.createFloat(value.value());
            case DoubleTag value -> ops.createFloat((float) value.value());
        };
    }

    /** A value of the ops as a tag: maps become compounds, whole numbers ints, other numbers floats. */
    private static <T> Tag fromOps(DynamicOps<T> ops, T value) {
        var map = ops.getMap(value).result();
        if (map.isPresent()) {
            CompoundTag compound = new CompoundTag();
            map.get().entries().forEach(entry -> compound.put(ops.getStringValue(entry.getFirst()).result().orElse(""),
                    fromOps(ops, entry.getSecond())));
            return compound;
        }
        var list = ops.getStream(value).result();
        if (list.isPresent()) {
            ListTag tags = new ListTag();
            list.get().forEach(element -> tags.add(fromOps(ops, element)));
            return tags;
        }
        var text = ops.getStringValue(value).result();
        if (text.isPresent()) return StringTag.valueOf(text.get());
        Number number = ops.getNumberValue(value).result().orElse(0);
        return number.doubleValue() == Math.rint(number.doubleValue()) ? IntTag.valueOf(number.intValue())
                : FloatTag.valueOf(number.floatValue());
    }

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Holder<Item> item) {
        this(item.value());
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.defaultComponents());
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    /** Uses up some of the stack, unless the entity has infinite materials. */
    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) shrink(amount);
    }

    public int getMaxStackSize() {
        // Reads no stack-size component from the stack, where the host's stack takes its limit
        // from its own components.
        return isDamageableItem() ? 1 : getItem().getDefaultMaxStackSize();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        for (var member : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) if (member.value() == getItem()) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    /** Sets a component; a null value removes it. */
    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    public boolean isDamageableItem() {
        // An unbreakable component does not count here; in the host a stack carrying it is not
        // damageable.
        return get(DataComponents.MAX_DAMAGE) != null && get(DataComponents.DAMAGE) != null;
    }

    /** Adds wear; the stack breaks, losing one item, when the wear reaches the maximum. */
    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        if (!isDamageableItem() || entity != null && entity.hasInfiniteMaterials()) return;
        // Uses the amount as given; the host lets enchantments change it first, hurts stacks only
        // on a server and shows the break for the hand.
        int damage = get(DataComponents.DAMAGE) + amount;
        if (damage >= get(DataComponents.MAX_DAMAGE)) {
            shrink(1);
            set(DataComponents.DAMAGE, 0);
        } else {
            set(DataComponents.DAMAGE, damage);
        }
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        // Skips the item name component, which the host falls back on before the translated
        // description id.
        return name != null ? name : Component.translatable(getItem().getDescriptionId());
    }

    /** The name, the item's own lines, then the lore. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, TooltipDisplay.DEFAULT, lines::add, flag);
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        return lines;
    }

    /** Saves the item id, count and the components that differ from the item's defaults. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CompoundTag saved = new CompoundTag();
        components.forEach((type, value) -> {
            // A default component that the stack has lost is not written; the host's saved patch
            // marks such a removal with its name after a '!'.
            if (type.persistent() && !Objects.equals(item.defaultComponents().get(type), value)) {
                saved.put(type.name(), type.save(value));
            }
        });
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    /**
     * parse reads back only these four components and drops every other saved one, where the host
     * restores all of them.
     */
    private static final List<DataComponentType<?>> SAVED = List.of(DataComponents.CUSTOM_DATA,
            DataComponents.CUSTOM_NAME, DataComponents.MAX_DAMAGE, DataComponents.DAMAGE);

    public static ItemStack parse(CompoundTag tag) {
        // An unknown or missing id gives an air stack, and so an empty one, where the host's parse
        // reports a failure.
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(tag.getStringOr("id", "air"))).orElse(Items.AIR);
        ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
        tag.getCompound("components").ifPresent(saved -> {
            for (DataComponentType<?> type : SAVED) {
                if (saved.contains(type.name())) stack.components.put(type, type.load(saved.get(type.name())));
            }
        });
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
