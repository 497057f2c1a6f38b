/*
 * Adds bonus loot to containers that are vehicles or workshop storage at automotive sites.
 * bonusTable picks a table from the block's tags and, for workshop storage, from the building kind
 * reported by AutomotiveLocationBridge. The two append methods then fill the given container from
 * that table with a seed built from the caller's seed and a salt for each path, and mark the
 * container changed. When no table applies, nothing is added.
 */
package com.ixnovik.immersiveloot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;

final class AutomotiveLootService {
    /**
     * Separate salts keep the furniture and native paths from using the same seed for a bonus
     * fill.
     */
    private static final long FURNITURE_SALT = 5572170307797602900L;
    private static final long NATIVE_SALT = 5710930810074317138L;
    private static final TagKey<Block> VEHICLES = blockTag("automotive_vehicles");
    private static final TagKey<Block> PASSENGER_VEHICLES =
            blockTag("automotive_passenger_vehicles");
    private static final TagKey<Block> WORKSHOP_STORAGE =
            blockTag("automotive_workshop_storage");
    private static final ResourceKey<LootTable> VEHICLE_BONUS =
            table("automotive_vehicle_bonus");
    private static final ResourceKey<LootTable> PASSENGER_VEHICLE_BONUS =
            table("automotive_passenger_vehicle_bonus");
    private static final ResourceKey<LootTable> WORKSHOP_BONUS =
            table("automotive_workshop_bonus");
    private static final ResourceKey<LootTable> REPAIR_SHOP_BONUS =
            table("automotive_repair_shop_bonus");
    private static final ResourceKey<LootTable> INDUSTRIAL_BONUS =
            table("automotive_industrial_bonus");

    private AutomotiveLootService() {
    }

    static void appendFurniture(ServerLevel level, BlockPos pos, FurnitureProfile profile,
            FurnitureLootPlan.Plan plan, List<? extends Container> entries, LootParams params) {
        ResourceKey<LootTable> key = bonusTable(level, pos, profile);
        if (key == null) {
            return;
        }
        // Only the plan's anchor entry receives the bonus, not every container in entries.
        int anchor = plan.anchor();
        Container container = entries.get(anchor);
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        // Built from the plan's content seed for the anchor, so the same plan gives the same bonus
        // roll. The salt and mix64 keep this seed apart from the content seed itself.
        long seed = FurnitureLootPlan.contentSeed(plan, anchor) ^ FURNITURE_SALT;
        AutomotiveChanceScope.fill(table, key.identifier(), container, params, mix64(seed));
        // Marks the container changed so the added items get saved.
        container.setChanged();
    }

    static void appendNative(ServerLevel level, BlockPos pos, FurnitureProfile profile,
            Container container, LootParams params, long seed) {
        ResourceKey<LootTable> key = bonusTable(level, pos, profile);
        if (key == null) {
            return;
        }
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        AutomotiveChanceScope.fill(table, key.identifier(), container, params,
                mix64(seed ^ NATIVE_SALT));
        container.setChanged();
    }

    private static ResourceKey<LootTable> bonusTable(ServerLevel level, BlockPos pos,
            FurnitureProfile profile) {
        BlockState state = level.getBlockState(pos);
        // Vehicle tags are checked first and need no location lookup. A passenger vehicle gets its
        // own table and any other vehicle gets the general vehicle table.
        if (state.is(VEHICLES)) {
            return state.is(PASSENGER_VEHICLES) ? PASSENGER_VEHICLE_BONUS : VEHICLE_BONUS;
        }
        if (!state.is(WORKSHOP_STORAGE)) {
            return null;
        }
        // Workshop storage gets a bonus only inside a recognized building. A fuel station maps to
        // the general workshop table, and NONE gives no bonus.
        return switch (AutomotiveLocationBridge.locationKind(level, pos)) {
            case FUEL_STATION -> WORKSHOP_BONUS;
            case REPAIR_SHOP -> REPAIR_SHOP_BONUS;
            case INDUSTRIAL -> INDUSTRIAL_BONUS;
            case NONE -> null;
        };
    }

    static boolean isVehicle(BlockState state) {
        return state.is(VEHICLES);
    }

    private static TagKey<Block> blockTag(String path) {
        return TagKey.create(Registries.BLOCK,
                Identifier.fromNamespaceAndPath("b7_loot", path));
    }

    private static ResourceKey<LootTable> table(String path) {
        // Tables sit under the furniture folder of the b7_loot namespace, so
        // "automotive_workshop_bonus" becomes b7_loot:furniture/automotive_workshop_bonus.
        return ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath("b7_loot", "furniture/" + path));
    }

    private static long stableHash(String value) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            hash *= 1099511628211L;
        }
        return hash;
    }

    /**
     * Scrambles all 64 bits with shift, XOR and multiply rounds, so seeds that differ only
     * slightly, such as after XOR with a salt, give unrelated results.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
