// Stand-in for the b7_core mod's BlockHpApi, written from the project's calls.
package de.morau.dtccore.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Hit points of blocks. A block has hit points once another mod registers an adapter or an assembly
 * resolver for its id; a player's mining break of such a block is a hit instead of a break (see
 * {@link #hit}). Damage is kept in milli-HP per level and master position, while the same block stands
 * there. When the damage reaches the maximum, the destruction outcome adapter decides what happens.
 */
public final class BlockHpApi {
    /** Flag of a damage report: show the current hit points in a compact HUD line. */
    public static final int FLAG_TRANSIENT_CURRENT_HP_HUD = 1 << 29;
    /** Flag of a damage report: draw no crack overlay. */
    public static final int FLAG_SUPPRESS_CRACK_OVERLAY = 1 << 30;
    /** Hit points of a block whose size no assembly resolver gives. */
    public static final int DEFAULT_MAX_HP = 2000;
    /** The damage one mining break deals to a block with hit points, in milli-HP (250 hit points). */
    public static final int MINING_HIT_MILLI_HP = 250_000;

    private static final Identifier NO_HOLE = Identifier.fromNamespaceAndPath("b7_core", "none");
    private static final Identifier SOLID = Identifier.fromNamespaceAndPath("b7_core", "remaining_material");

    private static final Map<Identifier, DamageFlagsAdapter> FLAGS = new HashMap<>();
    private static final Map<Identifier, DestructionOutcomeAdapter> OUTCOMES = new HashMap<>();
    private static final Map<Identifier, RepairStateAdapter> REPAIRS = new HashMap<>();
    private static final Map<Identifier, VisualStateAdapter> VISUALS = new HashMap<>();
    private static final Map<Identifier, AssemblyResolver> RESOLVERS = new HashMap<>();
    private static final Map<ServerLevel, Map<Long, Hp>> RECORDS = new WeakHashMap<>();

    private BlockHpApi() {
    }

    /** What happens to a block whose damage reached its maximum. */
    public enum DestructionOutcome {
        DESTROYED,
        RETAIN_AT_ONE_HP,
        RESET_TO_FULL_HP
    }

    /** Extra flags of the damage report sent for a block. */
    @FunctionalInterface
    public interface DamageFlagsAdapter {
        int flags(ServerLevel level, BlockPos pos, BlockState state);
    }

    /** Decides the outcome once the block's damage reached its maximum. */
    @FunctionalInterface
    public interface DestructionOutcomeAdapter {
        DestructionOutcome outcome(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player);
    }

    /** Told of a repair; damageMilliHp is the damage left after it. */
    @FunctionalInterface
    public interface RepairStateAdapter {
        void repaired(ServerLevel level, BlockPos pos, BlockState state, int deltaMilliHp, int damageMilliHp);
    }

    /** Told when the block's crack stage (0..9) changes. */
    @FunctionalInterface
    public interface VisualStateAdapter {
        void stageChanged(ServerLevel level, BlockPos pos, int stage);
    }

    /** Gives the assembly a block belongs to, or null for a block of its own. */
    @FunctionalInterface
    public interface AssemblyResolver {
        DamageAssemblyDefinition resolve(BlockGetter level, BlockPos pos, BlockState state);
    }

    /** The saved damage of a block. */
    public record DiskRecord(int damageMilliHp, int maxMilliHp) {
    }

    /** A read of a block's hit points. */
    public record Snapshot(DiskRecord diskRecord) {
    }

    public static synchronized void registerDamageFlagsAdapter(Identifier blockId, DamageFlagsAdapter adapter) {
        FLAGS.put(blockId, adapter);
    }

    public static synchronized void registerDestructionOutcomeAdapter(Identifier blockId,
            DestructionOutcomeAdapter adapter) {
        OUTCOMES.put(blockId, adapter);
    }

    public static synchronized void registerRepairStateAdapter(Identifier blockId, RepairStateAdapter adapter) {
        REPAIRS.put(blockId, adapter);
    }

    public static synchronized void registerVisualStateAdapter(Identifier blockId, VisualStateAdapter adapter) {
        VISUALS.put(blockId, adapter);
    }

    public static synchronized void registerAssemblyResolver(Identifier blockId, AssemblyResolver resolver) {
        RESOLVERS.put(blockId, resolver);
    }

    /** The assembly of the block at the position; a block of its own when no resolver gives one. */
    public static DamageAssemblyDefinition assemblyDefinition(BlockGetter level, BlockPos pos, BlockState state) {
        AssemblyResolver resolver;
        synchronized (BlockHpApi.class) {
            resolver = RESOLVERS.get(id(state.getBlock()));
        }
        DamageAssemblyDefinition definition = resolver == null ? null : resolver.resolve(level, pos, state);
        if (definition != null) return definition;
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        return new DamageAssemblyDefinition(pos.immutable(), List.of(pos.immutable()),
                DamageAssemblyDefinition.Kind.SINGLE_BLOCK, facing, 1, 1, 1, DEFAULT_MAX_HP, NO_HOLE, SOLID, 1);
    }

    /** The damage of the block at the position, when it has taken any since it was last at full hit points. */
    public static synchronized Optional<Snapshot> snapshot(ServerLevel level, BlockPos pos) {
        BlockPos master = assemblyDefinition(level, pos, level.getBlockState(pos)).master();
        Hp hp = existing(level, master);
        return hp == null ? Optional.empty()
                : Optional.of(new Snapshot(new DiskRecord(hp.damageMilliHp, hp.maxMilliHp)));
    }

    /** Clears the block's damage; true when the block at the position has hit points. */
    public static synchronized boolean resetToFullHp(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockPos master = assemblyDefinition(level, pos, state).master();
        Map<Long, Hp> records = RECORDS.get(level);
        if (records != null) records.remove(master.asLong());
        return hasHitPoints(id(state.getBlock()));
    }

    /** A player's break that the hit points let through: a normal mining break, not a hit. */
    public static boolean isPaidNormalMiningBreak(BreakBlockEvent event) {
        return !event.isCanceled() && event.getLevel() instanceof ServerLevel
                && event.getPlayer() instanceof ServerPlayer player && !player.getAbilities().instabuild
                && !hasHitPoints(id(event.getState().getBlock()));
    }

    /**
     * Deals damage to the block at the position (this mod's own mining: a player's break of a block with
     * hit points comes here). Reports the crack stage and the damage through the block's adapters; once the
     * damage reaches the maximum, the destruction outcome adapter decides (without one the block is
     * destroyed). Returns false, doing nothing, when the block has no hit points.
     */
    public static boolean hit(ServerLevel level, BlockPos pos, ServerPlayer player, int milliHp) {
        BlockState state = level.getBlockState(pos);
        if (milliHp <= 0 || !hasHitPoints(id(state.getBlock()))) return false;
        DamageAssemblyDefinition definition = assemblyDefinition(level, pos, state);
        BlockPos master = definition.master();
        BlockState masterState = level.getBlockState(master);
        Identifier masterId = id(masterState.getBlock());
        Hp hp;
        int stage;
        synchronized (BlockHpApi.class) {
            hp = existing(level, master);
            if (hp == null) {
                int maxHp = definition.maxHp() > 0 ? definition.maxHp() : DEFAULT_MAX_HP;
                hp = new Hp(masterState.getBlock(), Math.multiplyExact(maxHp, 1000));
                RECORDS.computeIfAbsent(level, ignored -> new HashMap<>()).put(master.asLong(), hp);
            }
            hp.damageMilliHp = (int) Math.min(hp.maxMilliHp, (long) hp.damageMilliHp + milliHp);
            stage = (int) Math.min(9L, (long) hp.damageMilliHp * 10L / hp.maxMilliHp);
        }
        VisualStateAdapter visual;
        DamageFlagsAdapter flags;
        synchronized (BlockHpApi.class) {
            visual = stage != hp.stage ? VISUALS.get(masterId) : null;
            hp.stage = stage;
            flags = FLAGS.get(masterId);
        }
        if (visual != null) visual.stageChanged(level, master, stage);
        // The damage report to the clients; drawing is inert, so its flags are not kept.
        if (flags != null) flags.flags(level, master, masterState);
        DestructionOutcomeAdapter outcomes;
        synchronized (BlockHpApi.class) {
            // The adapters may have reset the block meanwhile.
            Hp now = existing(level, master);
            if (now == null || now.damageMilliHp < now.maxMilliHp) return true;
            outcomes = OUTCOMES.get(masterId);
        }
        DestructionOutcome outcome = outcomes == null ? DestructionOutcome.DESTROYED
                : outcomes.outcome(level, master, masterState, player);
        synchronized (BlockHpApi.class) {
            Hp now = existing(level, master);
            switch (outcome) {
                case DESTROYED, RESET_TO_FULL_HP -> {
                    Map<Long, Hp> records = RECORDS.get(level);
                    if (records != null) records.remove(master.asLong());
                }
                case RETAIN_AT_ONE_HP -> {
                    if (now != null) now.damageMilliHp = Math.max(0, now.maxMilliHp - 1000);
                }
            }
        }
        // An adapter that destroyed the block itself leaves nothing to do here.
        if (outcome == DestructionOutcome.DESTROYED && level.getBlockState(master) == masterState) {
            level.destroyBlock(master, true, player);
        }
        return true;
    }

    private static synchronized boolean hasHitPoints(Identifier blockId) {
        return blockId != null && (FLAGS.containsKey(blockId) || OUTCOMES.containsKey(blockId)
                || REPAIRS.containsKey(blockId) || VISUALS.containsKey(blockId) || RESOLVERS.containsKey(blockId));
    }

    /** The record at the master position, dropped when another block stands there now. */
    private static Hp existing(ServerLevel level, BlockPos master) {
        Map<Long, Hp> records = RECORDS.get(level);
        Hp hp = records == null ? null : records.get(master.asLong());
        if (hp != null && level.getBlockState(master).getBlock() != hp.block) {
            records.remove(master.asLong());
            return null;
        }
        return hp;
    }

    private static Identifier id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block);
    }

    /** Damage of one block (or assembly master). */
    private static final class Hp {
        final Block block;
        final int maxMilliHp;
        int damageMilliHp;
        /** The last crack stage reported; -1 before the first hit. */
        int stage = -1;

        Hp(Block block, int maxMilliHp) {
            this.block = block;
            this.maxMilliHp = maxMilliHp;
        }
    }
}
