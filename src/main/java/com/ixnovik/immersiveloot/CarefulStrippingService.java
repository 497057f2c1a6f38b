/*
 * Decides whether wrench damage to a natural vending machine ends in careful stripping, and if so
 * destroys the machine and drops the salvage pay. tryDestroy runs the cheap checks first, then
 * looks up the world-generation origin through SalvageOrigins. It reads the player's skill
 * evidence through CarefulStrippingSkillBridge, with a validity check tied to that origin, and
 * turns the evidence into a rank with FieldSalvageRules. It then claims the origin, and only after
 * that destroys the block and pays. The returned DestructionAction tells the caller to fall back
 * to ordinary destruction (null), keep the block, or treat it as gone.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Careful stripping of an unlocked vending machine. Taken down with the salvage wrench by a
 * player with field foresight, a natural machine (its origin recorded at world generation and not
 * yet salvaged) is destroyed and pays salvage once, on the same scale as a shopping cart (see
 * {@link FieldSalvageRules}). Anything else is left to the ordinary destruction.
 */
final class CarefulStrippingService {
    private static final Identifier TOOL = Identifier.parse("b7_survival:salvage_wrench");
    private static final Identifier MONEY = Identifier.parse("b7_core:dollars");
    private static final Identifier STEEL = Identifier.parse("b7_survival:forged_steel");
    /** The highest rank FieldSalvageRules pays for. */
    private static final int MAX_RANK = 5;

    private CarefulStrippingService() {
    }

    /**
     * Returns null, so the caller destroys the block as usual, unless every condition holds:
     * a player holding the wrench, a vending machine with a current origin, and a field-foresight
     * rank of at least 1 read twice in agreement. The origin is claimed before the block goes, so
     * a machine pays at most once; if the destruction then fails, the block keeps one HP.
     */
    static FurnitureDamageLocks.DestructionAction tryDestroy(ServerLevel level, BlockPos pos,
            ServerPlayer player, FurnitureSavedData.Entry entry) {
        // Cheap checks come first, so a player-placed machine, another block or any other held
        // item never reaches the origin lookup or the skill read.
        if (player == null || entry == null || entry.playerPlaced
                || !SalvageOrigins.isVendingMachine(entry.block)
                || !TOOL.equals(BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()))) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        SalvageOrigins.Origin origin = SalvageOrigins.find(level, pos, state);
        if (origin == null) {
            return null;
        }
        // The skill read only counts while the machine is still the recorded, unclaimed origin
        // and the player is alive.
        CarefulStrippingSkillBridge.Evidence evidence = CarefulStrippingSkillBridge.capture(player,
                () -> player.isAlive() && SalvageOrigins.current(level, origin));
        // Capped so that a rank above 5 from the skill read pays the same as rank 5.
        int rank = Math.min(MAX_RANK, FieldSalvageRules.rank(evidence));
        // The claim comes after the rank check, so a player without the skill leaves the origin
        // unclaimed for a later attempt; a claim that fails falls back to ordinary destruction.
        if (rank < 1 || !SalvageOrigins.claim(level, origin)) {
            return null;
        }
        // Drops are enabled here; once this is reached the origin is already claimed, so a failed
        // destruction keeps the block at one HP and pays nothing.
        if (!level.destroyBlock(pos, true, player)) {
            return FurnitureDamageLocks.DestructionAction.RETAIN_AT_ONE_HP;
        }
        pay(level, pos, rank);
        return FurnitureDamageLocks.DestructionAction.DESTROYED;
    }

    /**
     * Money is 5 plus a roll of 0..10 for any rank from 1, e.g. 12 for a roll of 7; forged steel,
     * 1 or 2, needs rank 2. An item missing from the registry is skipped.
     */
    private static void pay(ServerLevel level, BlockPos pos, int rank) {
        Item dollars = BuiltInRegistries.ITEM.getOptional(MONEY).orElse(null);
        Item steel = BuiltInRegistries.ITEM.getOptional(STEEL).orElse(null);
        // Rolls are made only for registered items: nextInt(11) gives 0..10 and nextInt(2) gives 0
        // or 1, and FieldSalvageRules maps these to counts.
        int dollarCount = dollars == null ? 0 : FieldSalvageRules.money(rank, level.getRandom().nextInt(11));
        int steelCount = steel == null ? 0 : FieldSalvageRules.steel(rank, level.getRandom().nextInt(2));
        if (dollarCount > 0) {
            Block.popResource(level, pos, new ItemStack(dollars, dollarCount));
        }
        if (steelCount > 0) {
            Block.popResource(level, pos, new ItemStack(steel, steelCount));
        }
    }
}
