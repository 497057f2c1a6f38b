// Stand-in for the host's RandomizableContainerBlockEntity, written from the project's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * A container block that may hold a loot table not yet rolled: the first look at its items fills it from the
 * table, with the table's seed, and forgets the table.
 */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    protected abstract NonNullList<ItemStack> getItems();

    protected abstract void setItems(NonNullList<ItemStack> items);

    protected abstract Component getDefaultName();

    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory inventory);

    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    public void setLootTable(ResourceKey<LootTable> table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }

    /** Rolls the pending loot table into the items, once. */
    public void unpackLootTable(Player player) {
        if (lootTable == null || !(level instanceof ServerLevel server)) return;
        LootTable table = server.getServer().reloadableRegistries().getLootTable(lootTable);
        lootTable = null;
        LootParams.Builder params = new LootParams.Builder(server).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(getBlockPos()));
        // The game also passes the player's luck to the roll and fires its loot-generation trigger
        // for a server player; this stub adds only the player as the entity.
        if (player != null) params.withParameter(LootContextParams.THIS_ENTITY, player);
        table.fill(this, params.create(LootContextParamSets.CHEST), lootTableSeed);
        setChanged();
    }

    @Override
    public ItemStack getItem(int slot) {
        unpackLootTable(null);
        return getItems().get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        unpackLootTable(null);
        getItems().set(slot, stack);
        setChanged();
    }

    @Override
    public boolean isEmpty() {
        unpackLootTable(null);
        return getItems().stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        unpackLootTable(null);
        getItems().replaceAll(stack -> ItemStack.EMPTY);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        String table = input.tag().getStringOr("LootTable", null);
        lootTable = table == null ? null : ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(table));
        lootTableSeed = input.tag().getLongOr("LootTableSeed", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        if (lootTable != null) {
            output.tag().putString("LootTable", lootTable.location().toString());
            // The seed is written here even when it is 0, where the game leaves it out.
            output.tag().putLong("LootTableSeed", lootTableSeed);
        }
    }
}
