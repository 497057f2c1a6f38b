/*
 * Keeps the block state of loot furniture in step with its stored compartments: an integer
 * property named leer shows how empty the compartments are, and blocks tagged VANISH are removed
 * once their first compartment is empty. tick runs every EVERY server ticks and syncs the block
 * behind each player's open FurnitureMenu, plus the block that player had open before; LAST
 * remembers that block per player UUID. sync chooses between a bitmask, a three-step level from
 * fillLevel and the books path. Memory keeps the highest fill count seen per position across
 * restarts.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

public final class FillSync {
    private static final Logger LOGGER = LogUtils.getLogger();
    static final int EVERY = 3; // Ticks zwischen den Abgleichen
    public static final TagKey<Block> VANISH = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("b7_loot", "vanish_when_empty"));
    static long vanished;
    private static int ticks;
    static long checks; // Abgleiche insgesamt (gefüllte Blöcke)
    static long changes; // davon mit echtem Füllgrad-Wechsel
    static long nanos; // Gesamtzeit des Abgleichens
    private static final Map<UUID, Key> LAST = new HashMap<>();

    private FillSync() {
    }

    static void tick(MinecraftServer server) {
        // With EVERY = 3, only every third call does any work.
        if (++ticks % EVERY != 0) {
            return;
        }
        // Jeder Fenster-Wechsel gleicht beide Seiten ab: den zuletzt geöffneten
        // Block und den aktuell geöffneten.
        Map<UUID, Key> seen = null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Key current = null;
            if (player.containerMenu instanceof FurnitureMenu menu && player.level() instanceof ServerLevel serverLevel) {
                current = new Key(serverLevel, menu.position().immutable());
            }
            Key remembered = LAST.get(player.getUUID());
            // When the player switched or closed the menu, the block left behind is synced once
            // more so its final contents show.
            if (remembered != null && !remembered.equals(current)) {
                sync(remembered.level(), remembered.pos(), player);
            }
            if (current != null) {
                sync(current.level(), current.pos(), player);
                // The current block is synced on every cycle for as long as the menu stays open.
                LAST.put(player.getUUID(), current);
            } else if (remembered != null) {
                LAST.remove(player.getUUID());
            }
            if (seen == null) {
                seen = new HashMap<>();
            }
            // Every listed player is recorded, including those without a menu (null), so the sweep
            // below only catches players who left the list.
            seen.put(player.getUUID(), current);
        }
        // Spieler, die nicht mehr in der Spielerliste stehen: ihren letzten
        // Block ohne Spieler abgleichen und vergessen.
        if (!LAST.isEmpty()) {
            var missed = LAST.entrySet().iterator();
            while (missed.hasNext()) {
                var entry = missed.next();
                // If no players were listed, seen stays null and every remembered block is synced
                // without a player and then forgotten.
                if (seen == null || !seen.containsKey(entry.getKey())) {
                    sync(entry.getValue().level(), entry.getValue().pos(), null);
                    missed.remove();
                }
            }
        }
    }

    static void clear() {
        LAST.clear();
    }

    /**
     * Abgleich des Füllzustands ohne bekannten Spieler.
     */
    public static void sync(ServerLevel level, BlockPos pos) {
        sync(level, pos, null);
    }

    /** Abgleich des Füllzustands; ein bekannter Spieler schwingt beim
     * Leeren von Büchern die Hand. */
    public static void sync(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Returns before the timer starts, so blocked syncs add nothing to nanos.
        if (B7Regale.syncSperre(level, pos)) {
            return;
        }
        long start = System.nanoTime();
        try {
            if (!level.hasChunkAt(pos)) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            // Maschinen werden hier nicht abgeglichen.
            if (MachineLoot.machine(state.getBlock())) {
                return;
            }
            var property = state.getBlock().getStateDefinition().getProperty("leer");
            boolean vanishing = state.is(VANISH);
            // A block needs the leer integer property or the VANISH tag; vanishing blocks go to
            // books even without the property.
            if (!(property instanceof IntegerProperty) && !vanishing) {
                return;
            }
            FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(pos);
            if (entry == null || entry.compartments.isEmpty()) {
                return;
            }
            checks++;
            if (!vanishing) {
                IntegerProperty full = (IntegerProperty) property;
                int max = 0;
                for (int value : full.getPossibleValues()) {
                    max = Math.max(max, value);
                }
                // Ziel-Füllgrad: Einfächer mit drei Stufen zeigen voll, angebrochen oder leer,
                // sonst ein Bit je leerem Fach.
                int fill;
                // A single compartment whose property runs up to 2 uses fillLevel's three steps.
                if (entry.compartments.size() == 1 && max == 2) {
                    fill = fillLevel(level, pos, entry.compartments.get(0));
                } else {
                    // Example: with three compartments where 0 and 2 are generated and empty, bits
                    // is 0b101 = 5, and with max 3 the fill becomes 5 & 3 = 1. Only the first 31
                    // compartments count, so 1 << i stays positive.
                    int bits = 0;
                    for (int i = 0; i < entry.compartments.size() && i < 31; i++) {
                        FurnitureSavedData.CompartmentData compartment = entry.compartments.get(i);
                        if (compartment.generated() && compartment.isEmpty()) {
                            bits |= 1 << i;
                        }
                    }
                    // x & max never exceeds max, so bits above the property's range are dropped.
                    fill = bits & max;
                }
                if (state.getValue(full) != fill) {
                    // Flag 2 sends the change to clients without triggering neighbour updates.
                    level.setBlock(pos, state.setValue(full, fill), 2);
                    changes++;
                }
                return;
            }
            books(level, pos, state, property instanceof IntegerProperty p ? p : null, entry, player);
        } catch (LinkageError | RuntimeException e) {
            // Ein fehlgeschlagener Abgleich wird nur protokolliert.
            LOGGER.warn("B7_LOOT fill sync of {} failed ({})", pos.toShortString(), e.toString());
        } finally {
            // Added in finally, so early returns and failures are timed as well.
            nanos += System.nanoTime() - start;
        }
    }

    /**
     * Bücher verschwinden, sobald ihr erstes Fach leer ist; sonst zeigt die
     * Property, wie viel bereits entnommen wurde.
     */
    static void books(ServerLevel level, BlockPos pos, BlockState state,
                      IntegerProperty property, FurnitureSavedData.Entry entry,
                      ServerPlayer player) {
        // Only the first compartment decides for books.
        FurnitureSavedData.CompartmentData slot = entry.compartments.get(0);
        // Spielerablagen und ungenerierte Fächer bleiben unberührt.
        if (!slot.generated() || entry.playerPlaced) {
            return;
        }
        int filled = 0;
        for (int i = 0; i < slot.getContainerSize(); i++) {
            if (!slot.getItem(i).isEmpty()) {
                filled++;
            }
        }
        // An empty first compartment removes the block. Sounds play for everyone nearby, and a
        // known player swings. WorldReset.vanished runs before the removal, and LootReset.touched
        // runs after it.
        if (filled == 0) {
            level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.9F, 1.1F);
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5F, 1.2F);
            if (player != null) {
                player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
            }
            WorldReset.vanished(level, pos, state, entry);
            level.removeBlock(pos, false);
            LootReset.touched(level, pos);
            changes++;
            vanished++;
            return;
        }
        if (property == null) {
            return;
        }
        int max = 0;
        for (int value : property.getPossibleValues()) {
            max = Math.max(max, value);
        }
        int faces = max + 1;
        // Counts left items against max + 1 faces, clamped to 0..max. Example with max 3: one item
        // left gives 4 - 1 = 3, and four or more give 0.
        int open = Math.max(0, Math.min(max, faces - filled));
        if (state.getValue(property) != open) {
            level.setBlock(pos, state.setValue(property, open), 2);
            // state still holds the old value, so the sound only plays when open grew, that is,
            // when books were taken.
            if (open > state.getValue(property)) {
                level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.7F, 1.25F);
                if (player != null) {
                    player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
                }
            }
            changes++;
        }
    }

    /**
     * Returns 0 for full, 1 for partly taken and 2 for empty; an ungenerated compartment reads as
     * full.
     */
    static int fillLevel(ServerLevel level, BlockPos pos, FurnitureSavedData.CompartmentData compartment) {
        if (!compartment.generated()) {
            return 0;
        }
        int filled = 0;
        for (int i = 0; i < compartment.getContainerSize(); i++) {
            if (!compartment.getItem(i).isEmpty()) {
                filled++;
            }
        }
        // The high-water mark is updated before the empty check, so it rises with every larger
        // count seen.
        int most = Memory.get(level).most(pos, filled);
        if (filled == 0) {
            return 2;
        }
        // Angebrochen, wenn höchstens die Hälfte des höchsten bisherigen Stands übrig ist.
        return most >= 2 && filled * 2 <= most ? 1 : 0;
    }

    /**
     * Identifies a furniture block by level and immutable position; tick compares keys with equals
     * to tell whether the player's menu moved.
     */
    private record Key(ServerLevel level, BlockPos pos) {
    }

    /**
     * Höchster bisher gesehener Füllstand je Block, über Neustarts gespeichert.
     */
    static final class Memory extends SavedData {
        /**
         * Serialised as a map from the position's packed long, written as a string, to its highest
         * count.
         */
        static final Codec<Memory> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT).xmap(Memory::new, m -> m.most);
        static final SavedDataType<Memory> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("b7_loot", "fill_levels"), Memory::new, CODEC);
        private final Map<String, Integer> most;

        Memory() {
            this.most = new HashMap<>();
        }

        private Memory(Map<String, Integer> most) {
            this.most = new HashMap<>(most);
        }

        /**
         * One instance per level, created empty on first use.
         */
        static Memory get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        /** Vergisst den gemerkten Höchststand dieses Blocks. */
        void forget(BlockPos pos) {
            // Marks the data dirty only when an entry was actually removed.
            if (most.remove(Long.toString(pos.asLong())) != null) {
                setDirty();
            }
        }

        /**
         * Raises the stored maximum when displayed exceeds it and marks the data dirty so it is
         * saved; returns the maximum after the update.
         */
        int most(BlockPos pos, int displayed) {
            String key = Long.toString(pos.asLong());
            int known = most.getOrDefault(key, 0);
            if (displayed > known) {
                most.put(key, displayed);
                setDirty();
                return displayed;
            }
            return known;
        }
    }
}
