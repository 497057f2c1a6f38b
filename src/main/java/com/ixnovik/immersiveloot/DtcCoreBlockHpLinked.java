/*
 * Registers this mod's furniture with the b7_core block-HP API and answers the two reads the
 * bridge forwards. install walks every lock-managed block id, plus the b7_decor form of each
 * doomsday_decoration id, and attaches adapters whose callbacks delegate to FurnitureDamageLocks
 * for tracking, HUD and crack flags, repair state and destruction outcomes. Secure blocks also get
 * a one-block assembly. A zcraft_decorations collision proxy gets a resolver that borrows its
 * anchor's assembly.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;

import de.morau.dtccore.api.BlockHpApi;
import de.morau.dtccore.api.DamageAssemblyDefinition;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Loaded only after {@link DtcCoreBlockHpBridge} has verified that DTC Core is present and exposes
 * the expected API, so the direct {@code de.morau.dtccore.api} references are confined to this class.
 */
final class DtcCoreBlockHpLinked {
    /**
     * This is the value the bridge checks against the API's FLAG_TRANSIENT_CURRENT_HP_HUD before
     * loading this class.
     */
    private static final int FLAG_TRANSIENT_CURRENT_HP_HUD = 1 << 29;
    private static final Identifier NO_HOLE =
            Identifier.fromNamespaceAndPath("b7_core", "none");
    private static final Identifier SOLID_PROFILE =
            Identifier.fromNamespaceAndPath("b7_core", "remaining_material");
    /** ZCraft collision proxy block. */
    private static final Identifier ZCRAFT_COLLISION_PROXY =
            Identifier.fromNamespaceAndPath("zcraft_decorations", "collision_proxy");
    /**
     * Keeps install from registering the same adapters twice; it is read and written only inside
     * the synchronized install.
     */
    private static boolean installed;

    private DtcCoreBlockHpLinked() {
    }

    static synchronized void install() {
        if (installed) return;
        // withReplacements adds the b7_decor id for each doomsday_decoration id, so blocks from
        // both providers get the same adapters.
        for (String id : DecorProviders.withReplacements(FurnitureDamageLocks.blockIds())) {
            Identifier blockId = Identifier.parse(id);
            if (FurnitureDamageLocks.isSecureBlock(id)) {
                // Each secure block becomes its own one-block assembly at pos, facing the state's
                // horizontal facing or NORTH when it has none. The threshold is passed as
                // thresholdMilliHp / 1000 with integer division, so 2500 gives 2 and any value
                // under 1000 gives 0.
                BlockHpApi.registerAssemblyResolver(blockId, (level, pos, state) ->
                        new DamageAssemblyDefinition(
                                pos,
                                List.of(pos),
                                DamageAssemblyDefinition.Kind.SINGLE_BLOCK,
                                state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                                        ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                                        : Direction.NORTH,
                                1,
                                1,
                                1,
                                FurnitureDamageLocks.thresholdMilliHp(id) / 1000,
                                NO_HOLE,
                                SOLID_PROFILE,
                                1));
            }
            BlockHpApi.registerVisualStateAdapter(blockId, (level, pos, stage) ->
                    FurnitureDamageLocks.track(level, pos));
            // The flags are computed on each call from the block's current payload, so crack
            // suppression can change between hits. Both bits may be set at once.
            BlockHpApi.registerDamageFlagsAdapter(blockId, (level, pos, state) -> {
                int flags = FurnitureDamageLocks.usesCompactHitPointHud(id)
                        ? FLAG_TRANSIENT_CURRENT_HP_HUD : 0;
                if (FurnitureDamageLocks.damagePayloadSuppressesCracks(level, pos, id)) {
                    // Crack overlay suppression flag
                    flags |= 0x40000000;
                }
                return flags;
            });
            // state and deltaMilliHp are ignored; only the repair stage is passed on.
            BlockHpApi.registerRepairStateAdapter(blockId, (level, pos, state, deltaMilliHp, stage) ->
                    FurnitureDamageLocks.repairState(level, pos, stage));
            // Each FurnitureDamageLocks outcome maps to the API outcome of the same name.
            BlockHpApi.registerDestructionOutcomeAdapter(blockId, (level, pos, state, player) ->
                    switch (FurnitureDamageLocks.handleDestructionAttempt(level, pos, player)) {
                        case DESTROYED -> BlockHpApi.DestructionOutcome.DESTROYED;
                        case RETAIN_AT_ONE_HP -> BlockHpApi.DestructionOutcome.RETAIN_AT_ONE_HP;
                        case RESET_TO_FULL_HP -> BlockHpApi.DestructionOutcome.RESET_TO_FULL_HP;
                    });
        }
        // The proxy resolver is registered only when the zcraft_decorations integration reports
        // itself active, and only for the proxy's own id.
        if (IntegrationRegistry.active("zcraft_decorations")) {
            BlockHpApi.registerAssemblyResolver(
                    ZCRAFT_COLLISION_PROXY, DtcCoreBlockHpLinked::zcraftProxyAssembly);
        }
        installed = true;
    }

    /**
     * Lets a ZCraft collision proxy share the assembly of its provider anchor, but only when the
     * anchor is a nearby, loaded, supported furniture block resolving to a single-block assembly.
     */
    private static DamageAssemblyDefinition zcraftProxyAssembly(
            BlockGetter level, BlockPos pos, BlockState state) {
        // Rechecks the block, so the resolver returns null for any other state it is given.
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(ZCRAFT_COLLISION_PROXY)) {
            return null;
        }
        BlockPos candidate = IntegrationRegistry.providerAnchor(level, pos);
        // Rejects a missing anchor, the proxy's own position, and any anchor farther than 16
        // blocks away, since 16² is 256.
        if (candidate == null || candidate.equals(pos) || pos.distSqr(candidate) > 256) return null;
        // Only a real Level can report whether the anchor's chunk is loaded; a plain BlockGetter
        // or an unloaded anchor yields null before any block is read there.
        if (!(level instanceof Level actualLevel) || !actualLevel.hasChunkAt(candidate)) return null;
        BlockState target = level.getBlockState(candidate);
        String targetId = BuiltInRegistries.BLOCK.getKey(target.getBlock()).toString();
        if (!FurnitureDamageLocks.isZcraftProxyTargetBlock(targetId)) return null;
        // The anchor's assembly is accepted only when it is exactly one block, with the anchor as
        // both master and sole part, so a proxy is never joined to a multi-block assembly.
        DamageAssemblyDefinition definition = BlockHpApi.assemblyDefinition(level, candidate, target);
        return definition.kind() == DamageAssemblyDefinition.Kind.SINGLE_BLOCK
                && definition.master().equals(candidate)
                && definition.parts().size() == 1
                && definition.parts().getFirst().equals(candidate)
                ? definition
                : null;
    }

    static OptionalInt damageMilliHp(ServerLevel level, BlockPos pos) {
        // A missing snapshot counts as zero damage and negative recorded damage is clamped to
        // zero, so this method never returns empty or negative; the bridge supplies the empty
        // result when inactive.
        return BlockHpApi.snapshot(level, pos)
                .map(snapshot -> OptionalInt.of(Math.max(0, snapshot.diskRecord().damageMilliHp())))
                .orElseGet(() -> OptionalInt.of(0));
    }

    static boolean resetToFullHp(ServerLevel level, BlockPos pos) {
        return BlockHpApi.resetToFullHp(level, pos);
    }
}
