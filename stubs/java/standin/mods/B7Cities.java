// Stand-in for the b7_cities mod's safe, written from the project's calls.
package standin.mods;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The b7_cities safe, "b7_cities:safe": a container block with 27 slots of its own that a click opens, with its
 * block item. b7_loot knows it as a natively secured block by its id and block class; the real class lives in
 * the b7_cities mod's own package, so a run names this one instead (system property
 * {@code b7_loot.test.native_secure}). Call {@link #register} once, before the registries freeze; b7_loot never
 * asks the mod list for "b7_cities".
 */
public final class B7Cities {
    public static final String MOD_ID = "b7_cities";
    private static boolean registered;

    private B7Cities() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        Identifier id = Identifier.fromNamespaceAndPath(MOD_ID, "safe");
        SafeBlock block = BuiltInRegistries.BLOCK.register(id,
                new SafeBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).sound(SoundType.METAL)));
        BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
    }

    /** A safe facing one of the four sides; a click opens its slots in a chest menu. */
    public static class SafeBlock extends Block implements EntityBlock {
        public SafeBlock(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new SafeBlockEntity(pos, state);
        }

        @Override
        public boolean hasBlockEntity() {
            return true;
        }

        @Override
        public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof SafeBlockEntity safe) {
                safe.unpackLootTable(player);
                player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> safe.createMenu(id, inventory),
                        getName()));
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** The safe's 27 slots. */
    public static class SafeBlockEntity extends RandomizableContainerBlockEntity {
        private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

        public SafeBlockEntity(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public int getContainerSize() {
            return 27;
        }

        @Override
        protected NonNullList<ItemStack> getItems() {
            return items;
        }

        @Override
        protected void setItems(NonNullList<ItemStack> items) {
            this.items = items;
        }

        @Override
        protected Component getDefaultName() {
            return Component.translatable("container.b7_cities.safe");
        }

        @Override
        protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
            return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, this, 3);
        }

        @Override
        protected void loadAdditional(ValueInput input) {
            super.loadAdditional(input);
            items = NonNullList.withSize(27, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(input, items);
        }

        @Override
        protected void saveAdditional(ValueOutput output) {
            super.saveAdditional(output);
            ContainerHelper.saveAllItems(output, items);
        }
    }
}
