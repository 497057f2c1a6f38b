// Stand-in for the host's Block, written from the project's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/**
 * A kind of block with the states its properties allow. The stand-in's blocks are full cubes unless their
 * properties say they have no collision.
 */
public class Block extends BlockBehaviour {
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The state's number, as the game sends it in block events. */
    public static int getId(BlockState state) {
        int id = 0;
        for (Block block : BuiltInRegistries.BLOCK.values()) {
            int index = block.stateDefinition.getPossibleStates().indexOf(state);
            if (index >= 0) return id + index;
            id += block.stateDefinition.getPossibleStates().size();
        }
        // A state found in no registered block gives -1 in this stub, where the host's method
        // gives 0.
        return -1;
    }

    /** Drops the stack at the block as an item entity. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The host also checks the block-drops game rule and scatters the item at a random spot
        // with a pickup delay; this stub always drops it at the centre, server side only.
        if (level instanceof ServerLevel server && !stack.isEmpty()) {
            server.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }

    /**
     * After a player broke the block (it is already gone): its drops are announced to the drops listeners.
     * The stand-in's blocks have no drops of their own.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity,
            ItemStack tool) {
        if (level instanceof ServerLevel server) {
            // The host also adds the mining statistic and food exhaustion; this stub only posts
            // the event.
            NeoForge.EVENT_BUS.post(new BlockDropsEvent(server, pos, state, blockEntity, player, tool));
        }
    }

    public MutableComponent getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    public SoundType getSoundType(BlockState state) {
        return properties.soundType;
    }

    /** A click on the block with the hand; most blocks do nothing. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public boolean hasCollision() {
        return properties.hasCollision;
    }

    /** Whether the block keeps a block entity. The stand-in's own blocks keep none. */
    public boolean hasBlockEntity() {
        return false;
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "?" : id) + "}";
    }
}
