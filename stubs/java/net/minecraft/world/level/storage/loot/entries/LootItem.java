// Stand-in for the host's LootItem, written from the project's calls.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** "minecraft:item": one stack of the item "name" (an item id) when picked. */
public class LootItem extends UniformContainerBase {
    /** An item by its registered id. */
    private static final Codec<Item> ITEM = Codec.STRING.flatXmap(name -> {
        Identifier id;
        try {
            id = Identifier.parse(name);
        } catch (IllegalArgumentException invalid) {
            return DataResult.<Item>error(invalid::getMessage);
        }
        return BuiltInRegistries.ITEM.getOptional(id).map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown item: " + name));
    }, item -> {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return id == null ? DataResult.<String>error(() -> "Unregistered item: " + item) : DataResult.success(id.toString());
    });

    public static final MapCodec<LootItem> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ITEM.fieldOf("name").forGetter(entry -> entry.item),
            UniformContainerBase.<LootItem>weightField(),
            UniformContainerBase.<LootItem>qualityField(),
            UniformContainerBase.<LootItem>conditionsField(),
            UniformContainerBase.<LootItem>functionsField()
    ).apply(instance, LootItem::new));

    private final Item item;

    private LootItem(Item item, int weight, int quality, Optional<Holder<LootItemCondition>> conditions,
            Optional<Holder<LootItemFunction>> functions) {
        super(weight, quality, conditions, functions);
        this.item = item;
    }

    public static UniformContainerBase.Builder lootTableItem(ItemLike item) {
        Item value = item.asItem();
        return simpleBuilder((weight, quality, conditions, functions) -> new LootItem(value, weight, quality, conditions, functions));
    }

    @Override
    public MapCodec<LootItem> codec() {
        return CODEC;
    }

    @Override
    protected void createItemStack(Consumer<ItemStack> output, LootContext context) {
        output.accept(new ItemStack(item));
    }
}
