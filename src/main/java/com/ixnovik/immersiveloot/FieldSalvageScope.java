/*
 * Pays an extra salvage reward when a player breaks a specific decor block with the TOOL item in
 * the main hand, tracking one break attempt per thread in a ThreadLocal frame. open captures the
 * player, the tool and the block state. permission checks the break event, the paid-break rule and
 * the skill evidence, then reserves the harvest. actual wraps the block's own break so that drops
 * can record the BlockDropsEvent raised inside it; emit pays out afterwards. Every stage rechecks
 * that player, tool and block are unchanged and invalidates the claim on any mismatch, and close
 * puts the previous ThreadLocal value back.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class FieldSalvageScope implements AutoCloseable {
    private static final Identifier TOOL = Identifier.parse("b7_survival:salvage_wrench");
    private static final Identifier MONEY = Identifier.parse("b7_core:dollars");
    private static final Identifier STEEL = Identifier.parse("b7_survival:forged_steel");
    /**
     * Holds the frame of the break in progress on this thread; permission, actual and drops reach
     * their frame only through it, so they must run on the thread that called open and before
     * close.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    private final Frame previous;
    private final Frame frame;

    private FieldSalvageScope(Frame previous, Frame frame) {
        this.previous = previous;
        this.frame = frame;
    }

    /**
     * A nested open invalidates the outer frame's claim and, because parent is non-null, creates
     * no frame of its own; closing the returned scope then restores the invalidated outer frame. A
     * scope is returned even when no frame was created, so callers can always close it in
     * try-with-resources.
     */
    public static FieldSalvageScope open(ServerLevel level, ServerPlayer player, BlockPos position) {
        Frame parent = ACTIVE.get();
        if (parent != null) {
            parent.claim.invalidate();
        }
        // Cleared before the checks so that, when no frame is created, later hooks on this thread
        // find none.
        ACTIVE.remove();
        Frame created = null;
        if (parent == null && eligible(level, player) && level.hasChunkAt(position)) {
            BlockState state = level.getBlockState(position);
            if (DecorProviders.is(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), "doomsday_decoration:shopping_cart")
                    && TOOL.equals(BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()))) {
                var origin = SalvageOrigins.find(level, position, state);
                if (origin != null) {
                    created = new Frame(level, player, origin);
                }
            }
        }
        if (created != null) {
            ACTIVE.set(created);
        }
        return new FieldSalvageScope(parent, created);
    }

    /**
     * The event must match the frame's level, player and position, and the exact state instance
     * captured at open.
     */
    public static void permission(BreakBlockEvent event) {
        Frame candidate = ACTIVE.get();
        if (candidate == null) {
            return;
        }
        // before() is asked again after FieldSalvagePaidBreak.paid, so the frame must still hold
        // once that call has run.
        if (event.isCanceled() || event.getLevel() != candidate.level
                || event.getPlayer() != candidate.player
                || !event.getPos().equals(candidate.origin.position())
                || event.getState() != candidate.origin.state()
                || !candidate.before() || !FieldSalvagePaidBreak.paid(event)
                || !candidate.before()) {
            candidate.claim.invalidate();
            return;
        }
        // Evidence is captured with before as its guard; a rank below 1 or a refused permit ends
        // the salvage, and the evidence kept here is compared again in emit.
        var evidence = CarefulStrippingSkillBridge.capture(candidate.player, candidate::before);
        if (FieldSalvageRules.rank(evidence) < 1 || !candidate.before() || event.isCanceled()
                || !candidate.claim.permit()) {
            candidate.claim.invalidate();
            return;
        }
        candidate.paid = evidence;
        candidate.permission = event;
        // Reserves the harvest; a null result invalidates the claim, and after() then fails
        // because spent is null.
        candidate.spent = SalvageOrigins.claimHarvest(candidate.level, candidate.origin);
        if (candidate.spent == null) {
            candidate.claim.invalidate();
        }
    }

    /**
     * delegate always runs, whether or not the salvage is armed; arming also requires no block
     * entity, a tool stack matching the snapshot, after() and claim.actual().
     */
    public static void actual(Level level, Player player, BlockPos position, BlockState state,
            BlockEntity blockEntity, ItemStack tool, Runnable delegate) {
        Frame candidate = ACTIVE.get();
        boolean armed = candidate != null && candidate.level == level && candidate.player == player
                && blockEntity == null && position.equals(candidate.origin.position())
                && state == candidate.origin.state() && ItemStack.matches(candidate.snapshot, tool)
                && candidate.after() && candidate.claim.actual();
        if (candidate != null && !armed) {
            candidate.claim.invalidate();
        }
        if (armed) {
            // drops accepts events only while this flag is set, so only drops raised inside
            // delegate.run count.
            candidate.delegating = true;
        }
        try {
            delegate.run();
        } finally {
            // Reset in finally so an exception in the delegate can't leave drops accepting later
            // events; emit is skipped because the exception propagates.
            if (armed) {
                candidate.delegating = false;
            }
        }
        if (armed) {
            candidate.emit();
        }
    }

    /**
     * Keeps the event itself rather than its items, so emit can still see whether a later handler
     * canceled it.
     */
    static void drops(BlockDropsEvent event) {
        Frame candidate = ACTIVE.get();
        if (candidate == null || !candidate.delegating) {
            return;
        }
        if (event.getLevel() != candidate.level || event.getBreaker() != candidate.player
                || !event.getPos().equals(candidate.origin.position())
                || event.getState() != candidate.origin.state()
                || event.getBlockEntity() != null
                || !ItemStack.matches(candidate.snapshot, event.getTool()) || !candidate.after()
                || !candidate.claim.drops()) {
            candidate.claim.invalidate();
            return;
        }
        candidate.drops = event;
    }

    @Override
    public void close() {
        // The claim is invalidated on close even after a payout, so the frame can't pay twice.
        if (frame != null) {
            frame.claim.invalidate();
        }
        if (previous == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(previous);
        }
    }

    /**
     * Requires the server thread and a live, connected player who is still registered under its
     * UUID, is in this level, and is neither a spectator nor in instant-build mode.
     */
    private static boolean eligible(ServerLevel level, ServerPlayer player) {
        return player != null && level.getServer().isSameThread() && player.level() == level
                && player.connection != null && player.connection.player == player
                && !player.hasDisconnected()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && !player.getAbilities().instabuild;
    }

    /**
     * Constructor fields are the baseline that actor() compares against; spent, paid, permission
     * and drops are filled in by the later stages.
     */
    private static final class Frame {
        final ServerLevel level;
        final ServerPlayer player;
        final ServerGamePacketListenerImpl connection;
        final SalvageOrigins.Origin origin;
        final FieldSalvageClaim claim = new FieldSalvageClaim();
        /**
         * hand keeps the stack object for an identity check and snapshot keeps a copy for a
         * content check, so swapping the tool and altering it are both caught.
         */
        final ItemStack hand;
        final ItemStack snapshot;
        final Vec3 position;
        final int slot;
        final int playerTick;
        final long tick;
        SalvageOrigins.Origin spent;
        CarefulStrippingSkillBridge.Evidence paid;
        BreakBlockEvent permission;
        BlockDropsEvent drops;
        boolean delegating;
        Frame(ServerLevel level, ServerPlayer player, SalvageOrigins.Origin origin) {
            this.level = level;
            this.player = player;
            this.origin = origin;
            connection = player.connection;
            hand = player.getMainHandItem();
            snapshot = hand.copy();
            position = player.position();
            slot = player.getInventory().getSelectedSlot();
            playerTick = player.tickCount;
            tick = level.getGameTime();
        }
        /**
         * Requires that the player has not moved, ticked, switched slot or changed the held stack
         * since open; game time must also be unchanged, so the whole sequence must finish within
         * one tick.
         */
        boolean actor() {
            return ACTIVE.get() == this && eligible(level, player) && player.connection == connection
                    && player.tickCount == playerTick && level.getGameTime() == tick
                    && player.position().equals(position)
                    && player.isWithinBlockInteractionRange(origin.position(), 0D)
                    && player.getInventory().getSelectedSlot() == slot
                    && player.getMainHandItem() == hand && hand.getCount() == 1
                    && ItemStack.matches(snapshot, hand);
        }
        boolean before() {
            return actor() && SalvageOrigins.current(level, origin) && claim.valid();
        }
        /**
         * Confirms the break really happened: the reserved harvest is still current, the origin no
         * longer holds the original block type and the permission event was not canceled.
         */
        boolean after() {
            return spent != null && actor() && SalvageOrigins.spentCurrent(level, spent)
                    && !origin.chunk().getBlockState(origin.position())
                            .is(origin.state().getBlock()) && permission != null
                    && !permission.isCanceled() && claim.valid();
        }
        void emit() {
            if (drops == null || drops.isCanceled() || !after()) {
                return;
            }
            // Steel is considered only from rank 2; the random draws are 0 to 10 for money and 0
            // or 1 for steel, and a missing item id gives a count of 0.
            int rank = FieldSalvageRules.rank(paid);
            Item dollars = BuiltInRegistries.ITEM.getOptional(MONEY).orElse(null);
            Item steel = rank < 2 ? null
                    : BuiltInRegistries.ITEM.getOptional(STEEL).orElse(null);
            int dollarCount = dollars == null ? 0
                    : FieldSalvageRules.money(rank, level.getRandom().nextInt(11));
            int steelCount = steel == null ? 0
                    : FieldSalvageRules.steel(rank, level.getRandom().nextInt(2));
            ItemStack cash = dollarCount > 0 ? new ItemStack(dollars, dollarCount) : ItemStack.EMPTY;
            ItemStack metal = steelCount > 0 ? new ItemStack(steel, steelCount) : ItemStack.EMPTY;
            // Evidence is captured again and must equal the evidence from permission;
            // claim.issue() is the last gate before anything drops.
            var recheck = CarefulStrippingSkillBridge.capture(player, this::after);
            if (recheck == null || !recheck.equals(paid) || drops.isCanceled() || !after()
                    || !claim.issue()) {
                return;
            }
            if (!cash.isEmpty()) {
                Block.popResource(level, origin.position(), cash);
            }
            // The claim, actor and spent block are checked again after the cash has been popped.
            if (!metal.isEmpty() && claim.committedCurrent() && actor()
                    && SalvageOrigins.spentCurrent(level, spent)
                    && !origin.chunk().getBlockState(origin.position())
                            .is(origin.state().getBlock())) {
                Block.popResource(level, origin.position(), metal);
            }
        }
    }
}
