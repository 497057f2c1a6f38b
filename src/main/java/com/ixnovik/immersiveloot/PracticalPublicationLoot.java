/*
 * Decides whether a player at an eligible mailbox gets one special book added to its first free
 * slot, and returns the resulting compartment without changing the live one. prepare checks the
 * profile and compartment shape, the server thread and the loaded position, then picks slot 0 or 1
 * and derives a seed. It hands four suppliers to PracticalPublicationRead.prepare: skill evidence,
 * a validity check, a 0..99 roll and a deferred materialize step. Context records the player,
 * block and saved-data state at prepare time, and current() compares against that record between
 * steps. Any LinkageError or RuntimeException inside prepare yields null, which means no
 * candidate.
 */
package com.ixnovik.immersiveloot;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

final class PracticalPublicationLoot {
    /**
     * materialize looks this key up through the server's reloadable registries on every call
     * instead of holding a table instance.
     */
    private static final ResourceKey<LootTable> TABLE = ResourceKey.create(
            Registries.LOOT_TABLE,
            Identifier.fromNamespaceAndPath("b7_loot", "furniture/practical_publication_bonus")
    );

    /**
     * Builds one item tag per group under the b7_loot namespace, for example "firearms" becomes
     * loot/publications/special_books/firearms. A rolled stack counts as special if it carries any
     * one of these tags.
     */
    private static final List<TagKey<Item>> SPECIAL_BOOKS = PracticalPublicationRules.SPECIAL_BOOK_GROUPS
            .stream()
            .map(group -> TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(
                    "b7_loot", PracticalPublicationRules.groupTag(group))))
            .toList();

    /**
     * Pairs the replacement compartments with a snapshot captured from exactly those compartments.
     */
    record Candidate(List<SimpleContainer> compartments, LootInventorySnapshot.Snapshot snapshot) {}

    private PracticalPublicationLoot() {}

    static Candidate prepare(
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            FurnitureProfile profile,
            FurnitureSavedData.Entry entry,
            LootRespawnState expected,
            long generation,
            List<SimpleContainer> compartments
    ) {
        try {
            // Only a one-compartment profile backed by a single container passes. Eligible is
            // given the real container size, so anything other than two slots is rejected. A call
            // off the server thread, or at an unloaded position, returns null before the level is
            // read any further.
            if (profile.compartments().size() != 1 || compartments.size() != 1
                    || !PracticalPublicationRules.eligible(profile.id(), profile.blockId(),
                    profile.compartments().getFirst().lootProfile(), 1,
                    compartments.getFirst().getContainerSize())
                    || !level.getServer().isSameThread() || !level.isLoaded(pos)) return null;
            SimpleContainer compartment = compartments.getFirst();
            // Only slots 0 and 1 are inspected, and the size check above keeps both in range. With
            // slot 0 filled and slot 1 empty the result is 1; with both filled it is -1 and no
            // candidate is made.
            int slot = PracticalPublicationRules.firstEmpty(compartment.getItem(0).isEmpty(),
                    compartment.getItem(1).isEmpty());
            if (slot < 0) return null;
            Context context = new Context(player, level, pos, profile, entry, expected);
            // The same world seed, dimension, packed position and generation always give the same
            // seed, and so the same roll and the same table selection. A generation below one
            // throws, and the catch below turns that into null.
            long seed = PracticalPublicationRules.generationSeed(level.getSeed(),
                    level.dimension().identifier().toString(), pos.asLong(), generation);
            // The roll comes from a fresh Random built from the seed, so nextInt(100) repeats for
            // equal inputs. materialize is deferred, so the loot table is only rolled after the
            // evidence and roll checks have passed.
            return PracticalPublicationRead.prepare(
                    () -> WeaponLootSkillBridge.once(player),
                    context::current,
                    () -> new Random(seed).nextInt(100),
                    () -> materialize(player, level, pos, compartment, slot, seed));
        } catch (LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    private static Candidate materialize(
            ServerPlayer player,
            ServerLevel level,
            BlockPos pos,
            SimpleContainer compartment,
            int slot,
            long seed
    ) {
        // Uses chest-type loot parameters with the origin at the block centre, the player as
        // this-entity, and the player's luck.
        var loaded = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);
        var result = new SimpleContainer(1);
        // Fills with a salted seed derived from the generation seed, not the roll seed itself.
        level.getServer().reloadableRegistries().getLootTable(TABLE)
                .fill(result, loaded, PracticalPublicationRules.selectionSeed(seed));
        var selected = result.getItem(0);
        // Rejects an empty roll, a stack larger than one, and any item that has none of the
        // special-book tags.
        if (selected.isEmpty() || selected.getCount() != 1 || !specialBook(selected)) return null;
        var next = new SimpleContainer(2);
        // Works on copies in a new two-slot container, so the live compartment stays unchanged.
        next.setItem(0, compartment.getItem(0).copy());
        next.setItem(1, compartment.getItem(1).copy());
        // Both copies must match their originals, and the chosen slot must still be empty; if
        // either fails, no candidate is returned.
        if (!ItemStack.matches(next.getItem(0), compartment.getItem(0))
                || !ItemStack.matches(next.getItem(1), compartment.getItem(1))
                || !next.getItem(slot).isEmpty()) return null;
        next.setItem(slot, selected.copy());
        // Confirms that the placed copy still matches the rolled stack before the snapshot is
        // captured.
        if (!ItemStack.matches(next.getItem(slot), selected)) return null;
        List<SimpleContainer> changed = List.of(next);
        // The snapshot is taken from the new container, not from the live compartment.
        return new Candidate(changed, LootInventorySnapshot.capture(level, changed));
    }

    private static boolean specialBook(ItemStack stack) {
        for (TagKey<Item> tag : SPECIAL_BOOKS) {
            if (stack.is(tag)) return true;
        }
        return false;
    }

    /**
     * Holds the state captured when prepare runs. current() passes only if every part of it still
     * holds.
     */
    private static final class Context {
        final ServerPlayer player;
        final ServerLevel level;
        final BlockPos pos;
        final FurnitureProfile profile;
        final FurnitureSavedData data;
        final FurnitureSavedData.Entry entry;
        final LootRespawnState expected;
        /**
         * Stored as Object because it is only ever compared by identity.
         */
        final Object connection;
        final BlockState state;
        final Vec3 position;
        final int tick;
        final long time;

        Context(ServerPlayer player, ServerLevel level, BlockPos pos, FurnitureProfile profile,
                FurnitureSavedData.Entry entry, LootRespawnState expected) {
            this.player = player;
            this.level = level;
            this.pos = pos.immutable();
            this.profile = profile;
            this.entry = entry;
            this.expected = expected;
            data = FurnitureSavedData.get(level);
            connection = player.connection;
            state = level.getBlockState(pos);
            position = player.position();
            tick = player.tickCount;
            time = level.getGameTime();
        }

        /**
         * Any tick, game-time advance or movement since capture fails the check, because tick,
         * time and position must match exactly. It also rejects spectators and instabuild players,
         * a changed block state, profile or saved-data instance, and a player-placed entry. The
         * check fails as well if natural loot is off, the respawn state has changed, or any
         * compartment of the entry holds items.
         */
        boolean current() {
            return level.getServer().isSameThread()
                    && player.level() == level
                    && player.connection != null
                    && player.connection == connection
                    && player.connection.player == player
                    && !player.hasDisconnected()
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && player.isAlive()
                    && !player.isRemoved()
                    && !player.isSpectator()
                    && !player.getAbilities().instabuild
                    && player.tickCount == tick
                    && level.getGameTime() == time
                    && player.position().equals(position)
                    && level.isLoaded(pos)
                    && level.getBlockState(pos) == state
                    && BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(profile.blockId())
                    && ProfileRegistry.get(profile.id()) == profile
                    && ImmersiveLootMod.NATURAL_LOOT.get()
                    && FurnitureSavedData.get(level) == data
                    && data.find(pos) == entry
                    && entry.matches(profile)
                    && !entry.playerPlaced
                    && entry.lootRespawn() == expected
                    && entry.allEmpty();
        }
    }
}
