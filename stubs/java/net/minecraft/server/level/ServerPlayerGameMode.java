// Stand-in for the host's ServerPlayerGameMode, written from the project's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** A player's game mode and the server's handling of item use. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    public void changeGameModeForPlayer(GameType type) {
        gameType = type;
        player.getAbilities().instabuild = type == GameType.CREATIVE;
        player.getAbilities().invulnerable = type == GameType.CREATIVE;
    }

    /**
     * A click on a block: the right-click listeners may refuse it, or the block's use or the item's; the block
     * is used first (not while sneaking with something in hand), then the item on it.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        // Sneaking with something in hand skips the block's use.
        boolean skipBlock = player.isSecondaryUseActive()
                && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
        // This stub has no spectator branch and does not try BlockState.useItemOn with the held
        // item before useWithoutItem; Minecraft does both.
        if (event.getUseBlock() != TriState.FALSE && !skipBlock) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            InteractionResult used = state.getBlock().useWithoutItem(state, level, hit.getBlockPos(), player, hit);
            if (!(used instanceof InteractionResult.Pass)) return used;
        }
        if (stack.isEmpty() || event.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /**
     * Breaks a block: not in adventure or spectator mode, and not when a break listener refuses; a refused
     * break is sent back to the client. Outside creative mode the block then drops ({@code playerDestroy})
     * with a copy of the tool in hand.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (gameType == GameType.ADVENTURE || gameType == GameType.SPECTATOR || state.isAir()
                || NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) {
            player.connection.send(client -> client.handleBlockUpdate(pos, state));
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem().copy();
        // Minecraft calls the block's playerWillDestroy before removing it; this stub does not.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (gameType != GameType.CREATIVE) state.getBlock().playerDestroy(level, player, pos, state, blockEntity, tool);
        return true;
    }

    /** Uses the held item; a success may hand back a new stack for that hand. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty()) return InteractionResult.PASS;
        // This stub posts no RightClickItem event and has no cooldown or spectator check, unlike
        // NeoForge's server, which posts that event and lets it cancel the use.
        InteractionResult result = stack.use(level, player, hand);
        if (result instanceof InteractionResult.Success success && success.transformed() != null
                && success.transformed() != stack) {
            player.setItemInHand(hand, success.transformed());
        }
        return result;
    }
}
