/*
 * Stores one inventory entry per furniture prop in a level's saved data, keyed by the decimal
 * string of BlockPos.asLong. getOrCreate builds an entry from a profile with one empty
 * CompartmentData per compartment. find and remove look entries up by position, and
 * restoreMissionEntry inserts a prebuilt entry only into a free position. Each Entry also tracks
 * damage toward an unlock threshold, a structural HP reset flag and loot respawn state. Entries
 * and compartments hold a back reference to this object, set through attach, which their mutators
 * use to call setDirty; before attach those mutations mark nothing.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persisted per-prop furniture inventories, keyed by block position. */
public final class FurnitureSavedData extends SavedData {
    /**
     * Encodes the whole store as a map from position key to Entry; decoding goes through the
     * private constructor, which reattaches every entry.
     */
    public static final Codec<FurnitureSavedData> CODEC =
            Codec.unboundedMap(Codec.STRING, Entry.CODEC).xmap(FurnitureSavedData::new,
                    data -> data.entries);

    /**
     * Registers the store under b7_loot:furniture, using the no-argument constructor when a level
     * has no saved copy.
     */
    public static final SavedDataType<FurnitureSavedData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("b7_loot", "furniture"),
                    FurnitureSavedData::new, CODEC);

    /**
     * Maps position key to entry; the key is Long.toString of BlockPos.asLong, so every lookup
     * must build it the same way.
     */
    private final Map<String, Entry> entries;

    public FurnitureSavedData() {
        this.entries = new HashMap<>();
    }

    private FurnitureSavedData(Map<String, Entry> entries) {
        // Copies the decoded map into a mutable HashMap so entries can be added and removed later.
        this.entries = new HashMap<>(entries);
        // Without this, changes to loaded entries would not mark the data dirty and could be lost
        // on save.
        this.entries.values().forEach(entry -> entry.attach(this));
    }

    public static FurnitureSavedData get(ServerLevel level) {
        // Returns the level's stored instance, creating and registering an empty one on first
        // access.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Looks up an existing entry without creating one. */
    public Entry find(BlockPos position) {
        Entry entry = entries.get(Long.toString(position.asLong()));
        // ConsumeRules.stamp runs on every lookup, including when no entry exists and null is
        // passed.
        ConsumeRules.stamp(entry, position);
        return entry;
    }

    public Entry remove(BlockPos position) {
        Entry removed = entries.remove(Long.toString(position.asLong()));
        // Only an actual removal marks the data dirty.
        if (removed != null) setDirty();
        return removed;
    }

    public Entry getOrCreate(BlockPos position, FurnitureProfile profile,
                             boolean playerPlaced) {
        // Refuses blocks that IntegrationRegistry reports as having a native inventory, throwing
        // instead of creating an entry.
        if (IntegrationRegistry.nativeInventory(Identifier.parse(profile.blockId()))) {
            throw new IllegalArgumentException(
                    "Provider-owned inventory cannot enter addon SavedData: "
                            + profile.blockId());
        }
        String key = Long.toString(position.asLong());
        Entry existing = entries.get(key);
        // An existing entry is returned unchanged even if it was built from a different profile;
        // matches can check that.
        if (existing != null) {
            ConsumeRules.stamp(existing, position);
            return existing;
        }

        ArrayList<CompartmentData> values = new ArrayList<>();
        for (FurnitureProfile.Compartment description : profile.compartments()) {
            // Each compartment starts with the profile's slot count of empty stacks, and its
            // generated flag equals playerPlaced, so a player-placed prop's compartments start
            // marked as generated.
            values.add(new CompartmentData(description.id(), playerPlaced,
                    Collections.nCopies(description.slots(), ItemStack.EMPTY)));
        }
        Entry entry = new Entry(profile.id(), profile.blockId(), playerPlaced, values);
        // Attaches before storing so the new entry's later changes reach setDirty.
        entry.attach(this);
        entries.put(key, entry);
        setDirty();
        ConsumeRules.stamp(entry, position);
        return entry;
    }

    public Map<String, Entry> entries() {
        return Collections.unmodifiableMap(entries);
    }

    boolean restoreMissionEntry(BlockPos position, Entry entry) {
        // Returns false and keeps the existing entry when the position is already taken.
        if (entries.putIfAbsent(Long.toString(position.asLong()), entry) != null) {
            return false;
        }
        setDirty();
        return true;
    }

    /**
     * Saved state of one prop: profile and block ids, whether a player placed it, its
     * compartments, damage-unlock progress, the structural HP reset flag and loot respawn state.
     */
    public static final class Entry {
        /**
         * Optional fields default to zero, false or LootRespawnState.EMPTY when absent. The three
         * vending fields are always written as zero or false. On read they merge into the main
         * fields: damage values take the larger, so unlock 300 and vending 500 give 500, and the
         * unlocked flags are ORed.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("profile").forGetter(entry -> entry.profile),
                        Codec.STRING.fieldOf("block").forGetter(entry -> entry.block),
                        Codec.BOOL.fieldOf("player_placed").forGetter(entry -> entry.playerPlaced),
                        CompartmentData.CODEC.listOf().fieldOf("compartments")
                                .forGetter(entry -> entry.compartments),
                        Codec.INT
                                .optionalFieldOf("unlock_damage_millihp", 0)
                                .forGetter(Entry::unlockDamageMilliHp),
                        Codec.INT
                                .optionalFieldOf("unlock_observed_damage_millihp", 0)
                                .forGetter(Entry::observedDamageMilliHp),
                        Codec.BOOL
                                .optionalFieldOf("damage_unlocked", false)
                                .forGetter(Entry::damageUnlocked),
                        Codec.BOOL
                                .optionalFieldOf("vending_structural_hp_reset", false)
                                .forGetter(Entry::structuralHpReset),
                        Codec.INT
                                .optionalFieldOf("vending_unlock_damage_millihp", 0)
                                .forGetter(entry -> 0),
                        Codec.INT
                                .optionalFieldOf("vending_observed_damage_millihp", 0)
                                .forGetter(entry -> 0),
                        Codec.BOOL
                                .optionalFieldOf("vending_unlocked", false)
                                .forGetter(entry -> false),
                        LootRespawnState.CODEC.optionalFieldOf("loot_respawn", LootRespawnState.EMPTY)
                                .forGetter(Entry::lootRespawn)
                ).apply(instance, (
                        String profile,
                        String block,
                        Boolean playerPlaced,
                        List<CompartmentData> compartments,
                        Integer unlockDamageMilliHp,
                        Integer observedDamageMilliHp,
                        Boolean damageUnlocked,
                        Boolean structuralHpReset,
                        Integer vendingUnlockDamageMilliHp,
                        Integer vendingObservedDamageMilliHp,
                        Boolean vendingUnlocked,
                        LootRespawnState lootRespawn) -> new Entry(
                        profile,
                        block,
                        playerPlaced,
                        compartments,
                        Math.max(unlockDamageMilliHp, vendingUnlockDamageMilliHp),
                        Math.max(observedDamageMilliHp, vendingObservedDamageMilliHp),
                        damageUnlocked || vendingUnlocked,
                        structuralHpReset,
                        lootRespawn)));

        public final String profile;
        public final String block;
        public boolean playerPlaced;
        public final List<CompartmentData> compartments;
        /**
         * Damage counted toward the unlock, kept at or below the threshold by
         * observeAppliedDamage.
         */
        private int unlockDamageMilliHp;
        /**
         * Last damage value seen, used as the base for the next delta in observeAppliedDamage.
         */
        private int observedDamageMilliHp;
        private boolean damageUnlocked;
        private boolean structuralHpReset;
        private LootRespawnState lootRespawn;
        /**
         * Saved data to mark dirty; null until attach.
         */
        private FurnitureSavedData owner;

        Entry(String profile, String block, boolean playerPlaced,
              List<CompartmentData> compartments) {
            // Starts with no damage progress and an empty loot respawn state.
            this(profile, block, playerPlaced, compartments, 0, 0, false, false,
                    LootRespawnState.EMPTY);
        }

        Entry(String profile, String block, boolean playerPlaced,
              List<CompartmentData> compartments, int unlockDamageMilliHp,
              int observedDamageMilliHp, boolean damageUnlocked,
              boolean structuralHpReset) {
            this(profile, block, playerPlaced, compartments, unlockDamageMilliHp,
                    observedDamageMilliHp, damageUnlocked, structuralHpReset,
                    LootRespawnState.EMPTY);
        }

        Entry(String profile, String block, boolean playerPlaced,
              List<CompartmentData> compartments, int unlockDamageMilliHp,
              int observedDamageMilliHp, boolean damageUnlocked,
              boolean structuralHpReset, LootRespawnState lootRespawn) {
            this.profile = profile;
            // Stores the block id after DecorProviders.current and BlockIds.canonical, so matches
            // compares against that form.
            this.block = BlockIds.canonical(DecorProviders.current(block));
            this.playerPlaced = playerPlaced;
            this.compartments = List.copyOf(compartments);
            // Negative damage values are clamped to zero.
            this.unlockDamageMilliHp = Math.max(0, unlockDamageMilliHp);
            this.observedDamageMilliHp = Math.max(0, observedDamageMilliHp);
            this.damageUnlocked = damageUnlocked;
            this.structuralHpReset = structuralHpReset;
            // A player-placed prop never keeps loot respawn state; otherwise a null state throws.
            this.lootRespawn = playerPlaced
                    ? LootRespawnState.EMPTY
                    : Objects.requireNonNull(lootRespawn, "lootRespawn");
            // On a damage-locked block, a player-placed or already unlocked entry is forced
            // unlocked with its progress raised to at least the threshold.
            if (playerPlaced || this.damageUnlocked) {
                if (FurnitureDamageLocks.isDamageLockedBlock(block)) {
                    this.damageUnlocked = true;
                    this.unlockDamageMilliHp = Math.max(this.unlockDamageMilliHp,
                            FurnitureDamageLocks.thresholdMilliHp(block));
                }
            }
            // Player-placed damage-locked props also start with the structural HP reset recorded,
            // so needsStructuralHpReset is false for them.
            if (playerPlaced && FurnitureDamageLocks.isDamageLockedBlock(block)) {
                this.structuralHpReset = true;
            }
        }

        void attach(FurnitureSavedData owner) {
            this.owner = owner;
            // Compartments get the same owner so their item changes mark the store dirty.
            compartments.forEach(compartment -> compartment.owner = owner);
        }

        public int unlockDamageMilliHp() { return unlockDamageMilliHp; }
        public int observedDamageMilliHp() { return observedDamageMilliHp; }
        public boolean damageUnlocked() { return damageUnlocked; }
        public boolean structuralHpReset() { return structuralHpReset; }
        LootRespawnState lootRespawn() { return lootRespawn; }

        void setLootRespawn(LootRespawnState next) {
            Objects.requireNonNull(next, "next");
            // Marks dirty only when the state actually differs.
            if (!next.equals(lootRespawn)) {
                lootRespawn = next;
                dirty();
            }
        }

        void disableLootRespawn() {
            setLootRespawn(LootRespawnState.EMPTY);
        }

        void markPlayerPlaced() {
            // Records whether anything will change before the fields are overwritten, so the store
            // is marked dirty only when needed.
            boolean changed = !playerPlaced || !LootRespawnState.EMPTY.equals(lootRespawn);
            playerPlaced = true;
            lootRespawn = LootRespawnState.EMPTY;
            // Applies the same unlock and structural reset rules that the constructor uses for
            // player-placed props.
            if (FurnitureDamageLocks.isDamageLockedBlock(block)) {
                int threshold = FurnitureDamageLocks.thresholdMilliHp(block);
                changed |= !damageUnlocked || unlockDamageMilliHp < threshold
                        || !structuralHpReset;
                damageUnlocked = true;
                unlockDamageMilliHp = Math.max(unlockDamageMilliHp, threshold);
                structuralHpReset = true;
            }
            for (CompartmentData compartment : compartments) {
                // Marks each compartment not yet generated as generated; markGenerated also calls
                // setChanged.
                if (!compartment.generated()) {
                    changed = true;
                    compartment.markGenerated();
                }
            }
            if (changed) dirty();
        }

        boolean allEmpty() {
            for (CompartmentData compartment : compartments) {
                if (!compartment.isEmpty()) return false;
            }
            return true;
        }

        void replaceContents(List<? extends Container> contents) {
            // Both checks run over all compartments before any slot is written, so a mismatch
            // throws with the stored items unchanged.
            if (contents.size() != compartments.size()) {
                throw new IllegalArgumentException("Furniture compartment count mismatch");
            }
            for (int index = 0; index < compartments.size(); index++) {
                CompartmentData compartment = compartments.get(index);
                Container content = contents.get(index);
                if (compartment.getContainerSize() != content.getContainerSize()) {
                    throw new IllegalArgumentException("Furniture compartment size mismatch");
                }
            }
            for (int index = 0; index < compartments.size(); index++) {
                CompartmentData compartment = compartments.get(index);
                Container content = contents.get(index);
                // Clears and then copies each slot, so the entry holds its own stacks and not
                // those of the source container.
                compartment.clearContent();
                for (int slot = 0; slot < content.getContainerSize(); slot++) {
                    compartment.setItem(slot, content.getItem(slot).copy());
                }
                // Each compartment ends with one setChanged call, which marks the store dirty.
                compartment.setChanged();
            }
        }

        /**
         * Alias of structuralHpReset.
         */
        public boolean vendingStructuralHpReset() { return structuralHpReset; }

        boolean needsStructuralHpReset() {
            // True only for an unlocked entry on a damage-locked block whose structural reset has
            // not been recorded.
            return damageUnlocked && !structuralHpReset
                    && FurnitureDamageLocks.isDamageLockedBlock(block);
        }

        void markStructuralHpReset() {
            if (!structuralHpReset) {
                structuralHpReset = true;
                dirty();
            }
        }

        /**
         * Counts only increases in damage since the last observation toward the threshold, and
         * returns true only on the call that first unlocks. With threshold 1000, observed 200 and
         * progress 300, current 600 adds 400 for 700. Current 500 next adds nothing but resets the
         * base to 500. Current 900 then adds 400, capped at 1000, unlocking and returning true.
         */
        boolean observeAppliedDamage(int currentDamageMilliHp, int thresholdMilliHp) {
            if (thresholdMilliHp <= 0) {
                throw new IllegalArgumentException("Unlock threshold must be positive");
            }
            int currentDamage = Math.max(0, currentDamageMilliHp);
            int previousObserved = observedDamageMilliHp;
            int previousAccumulated = unlockDamageMilliHp;
            boolean previousUnlocked = damageUnlocked;
            if (!damageUnlocked) {
                int delta = Math.max(0, currentDamage - previousObserved);
                // The long sum keeps progress near Integer.MAX_VALUE from overflowing before the
                // cap.
                unlockDamageMilliHp = (int) Math.min(thresholdMilliHp,
                        (long) unlockDamageMilliHp + delta);
                if (unlockDamageMilliHp >= thresholdMilliHp) {
                    damageUnlocked = true;
                }
            }
            // The base follows the current value even once unlocked, so later deltas start from
            // here.
            observedDamageMilliHp = currentDamage;
            // Marks dirty only if one of the three values changed.
            if (previousObserved != observedDamageMilliHp
                    || previousAccumulated != unlockDamageMilliHp
                    || previousUnlocked != damageUnlocked) dirty();
            return !previousUnlocked && damageUnlocked;
        }

        void observeCurrentLockDamage(int currentDamageMilliHp, int thresholdMilliHp) {
            if (thresholdMilliHp <= 0) {
                throw new IllegalArgumentException("Unlock threshold must be positive");
            }
            // Leaves an unlocked entry untouched.
            if (damageUnlocked) {
                return;
            }
            int currentDamage = Math.max(0, currentDamageMilliHp);
            // Sets progress straight from the current damage, capped at the threshold, instead of
            // adding a delta. It never sets the unlocked flag, so current 1500 with threshold 1000
            // stores progress 1000 while the entry stays locked.
            int accumulated = Math.min(currentDamage, thresholdMilliHp);
            if (observedDamageMilliHp != currentDamage || unlockDamageMilliHp != accumulated) {
                observedDamageMilliHp = currentDamage;
                unlockDamageMilliHp = accumulated;
                dirty();
            }
        }

        /** Rebases the observed damage without counting the change toward the unlock. */
        void rebaseObservedDamage(int currentDamageMilliHp) {
            // Negative values clamp to zero; progress is left as is, so the next
            // observeAppliedDamage measures its delta from this new base.
            int currentDamage = Math.max(0, currentDamageMilliHp);
            if (observedDamageMilliHp != currentDamage) {
                observedDamageMilliHp = currentDamage;
                dirty();
            }
        }

        boolean forceDamageUnlock(int thresholdMilliHp) {
            if (thresholdMilliHp <= 0) {
                throw new IllegalArgumentException("Unlock threshold must be positive");
            }
            // Returns true when the entry was locked or its progress was below the threshold;
            // either way it ends unlocked with progress at least the threshold.
            boolean changed = !damageUnlocked || unlockDamageMilliHp < thresholdMilliHp;
            damageUnlocked = true;
            unlockDamageMilliHp = Math.max(unlockDamageMilliHp, thresholdMilliHp);
            if (changed) dirty();
            return changed;
        }

        private void dirty() {
            // A detached entry changes without marking anything dirty.
            if (owner != null) owner.setDirty();
        }

        public boolean matches(FurnitureProfile definition) {
            // An entry fits a profile only if the profile id, block id and compartment count
            // agree, and each compartment's id and slot count agree index by index.
            if (!profile.equals(definition.id()) || !block.equals(definition.blockId())
                    || compartments.size() != definition.compartments().size()) return false;
            for (int index = 0; index < compartments.size(); index++) {
                if (!compartments.get(index).id.equals(definition.compartments().get(index).id())
                        || compartments.get(index).getContainerSize()
                        != definition.compartments().get(index).slots()) return false;
            }
            return true;
        }
    }

    /**
     * Item storage of one compartment, saved with its id and generated flag, reporting changes to
     * the owning store.
     */
    public static final class CompartmentData extends SimpleContainer {
        /**
         * Saves every slot, empty ones included, so a reloaded compartment keeps its size and slot
         * order.
         */
        static final Codec<CompartmentData> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("id").forGetter(data -> data.id),
                        Codec.BOOL.fieldOf("generated").forGetter(data -> data.generated),
                        ItemStack.OPTIONAL_CODEC.listOf().fieldOf("items")
                                .forGetter(data -> new ArrayList<>(data.getItems()))
                ).apply(instance, CompartmentData::new));

        public final String id;
        private boolean generated;
        private FurnitureSavedData owner;

        CompartmentData(String id, boolean generated, List<ItemStack> items) {
            // The container size is the length of the saved item list.
            super(items.size());
            this.id = id;
            this.generated = generated;
            for (int index = 0; index < items.size(); index++) {
                // owner is still null here, so filling the slots marks nothing dirty.
                super.setItem(index, items.get(index));
            }
        }

        public boolean generated() { return generated; }

        public void markGenerated() {
            generated = true;
            setChanged();
        }

        @Override
        public void setChanged() {
            // Marks the owning store dirty in place of SimpleContainer's own handling; does
            // nothing before attach.
            if (owner != null) owner.setDirty();
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // Calls setChanged after the removal so a slot emptied this way is also saved.
            ItemStack removed = super.removeItemNoUpdate(slot);
            setChanged();
            return removed;
        }
    }
}
