/*
 * Wraps the commit of a measured dumpster's freshly generated loot so that a single bonus stack of
 * potatoes or pumpkin seeds may be slipped into the first empty slot before the commit callback
 * runs. appendAndCommit places a Frame in a thread-local, and Frame.prepare rolls a one-roll loot
 * pool whose OwnerCondition admits the frame at most once. Frame.current re-validates every
 * captured fact about the player, level, chunk, saved entry and plan before and after each step.
 * Any failed check simply leaves the loot unchanged. An exception or nested call makes the commit
 * use the ordinary snapshot, undoing the frame's own insertion first.
 */
package com.ixnovik.immersiveloot;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;
import net.minecraft.world.phys.Vec3;

/** Adds at most one potato or pumpkin seed bonus stack to a measured dumpster's loot fill before it is committed. */
final class DumpsterSeedLootScope {
    /**
     * Key looked up in the captured skill ranks; its rank must give a seed branch weight of
     * exactly 8 for any bonus to be rolled.
     */
    private static final String ROLE = "b7_skills:meal_preparation";
    /**
     * Frame active on this thread, so that re-entry during capture, rolling or commit can be
     * detected and condition tests can check they belong to the live frame.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    private DumpsterSeedLootScope(){}
    /**
     * Calls commit exactly once on every path, with the candidate containers and either the
     * ordinary snapshot or one that also counts the bonus stack.
     */
    static void appendAndCommit(ServerPlayer player, ServerLevel level, BlockPos pos,
                                 FurnitureProfile profile, FurnitureSavedData.Entry entry,
                                 LootRespawnState expected, long generation,
                                 FurnitureLootPlan.Plan plan, List<SimpleContainer> candidate,
                                 LootInventorySnapshot.Snapshot ordinary,
                                 BiConsumer<List<SimpleContainer>, LootInventorySnapshot.Snapshot> commit) {
        // Re-entry on the same thread invalidates the outer frame, so its later current() checks
        // fail and it adds nothing, while this inner call commits the ordinary loot.
        Frame nested = ACTIVE.get();
        if (nested != null) {
            nested.invalid = true;
            commit.accept(candidate, ordinary);
            return;
        }
        Frame frame = null;
        // Stays the ordinary snapshot unless prepare completes and produced a bonus snapshot.
        LootInventorySnapshot.Snapshot commitSnapshot = ordinary;
        try {
            try {
                frame = new Frame(player, level, pos, profile, entry, expected, generation, plan, candidate, ordinary);
                ACTIVE.set(frame);
                frame.prepare();
                commitSnapshot = frame.bonusSnapshot != null ? frame.bonusSnapshot : ordinary;
            } catch (LinkageError | RuntimeException ex) {
                if (frame != null) { frame.invalid = true; frame.removeOwnInsertion(); }
            }
            commit.accept(candidate, commitSnapshot);
        } finally {
            // Cleared even if commit throws, so a later call on this thread is not mistaken for a
            // nested one.
            ACTIVE.remove();
        }
    }
    /**
     * Holds everything captured when the fill began, plus the in-progress state of one bonus
     * attempt; it lives only for one appendAndCommit call.
     */
    private static final class Frame {
        final ServerPlayer player; final ServerLevel level; final BlockPos pos;
        final FurnitureProfile profile; final FurnitureSavedData.Entry entry;
        final LootRespawnState expected; final long generation; final FurnitureLootPlan.Plan plan;
        final List<SimpleContainer> candidate; final LootInventorySnapshot.Snapshot ordinarySnapshot;
        /**
         * Null until prepare has placed a stack; then it counts the ordinary loot plus that stack.
         */
        LootInventorySnapshot.Snapshot bonusSnapshot;
        final FurnitureSavedData data; final LevelChunk chunk; final BlockState state;
        final Object connection;
        final Vec3 position; final int tick; final long gameTime;
        /**
         * slot stays -1 when no empty slot exists; insertion is the exact stack object placed,
         * compared by identity later.
         */
        SimpleContainer output; int slot = -1; ItemStack insertion; LootContext context;
        /**
         * selecting is true only while the pool rolls; admitted is set by OwnerCondition at most
         * once; invalid is sticky once set.
         */
        WeaponLootRead.Evidence quote; boolean invalid; boolean selecting; boolean admitted;
        Frame(ServerPlayer player, ServerLevel level, BlockPos pos, FurnitureProfile profile, FurnitureSavedData.Entry entry,
              LootRespawnState expected, long generation, FurnitureLootPlan.Plan plan, List<SimpleContainer> candidate,
              LootInventorySnapshot.Snapshot snapshot) {
            this.player=player; this.level=level; this.pos=pos.immutable(); this.profile=profile; this.entry=entry;
            this.expected=expected; this.generation=generation; this.plan=plan; this.candidate=candidate;
            ordinarySnapshot=snapshot;
            data=level.getDataStorage().get(FurnitureSavedData.TYPE);
            // Shifting by 4 gives chunk coordinates (16 blocks per chunk); getChunkNow yields null
            // for an unloaded chunk, leaving state null so current() fails.
            chunk=level.getChunkSource().getChunkNow(pos.getX()>>4,pos.getZ()>>4); state=chunk==null?null:chunk.getBlockState(pos);
            connection=player==null?null:player.connection; position=player==null?null:player.position();
            tick=player==null?-1:player.tickCount; gameTime=level.getGameTime();
        }
        /**
         * True only while every captured fact still holds: same thread-local frame, same live
         * connected non-creative non-spectator player at the same position and tick, same game
         * time, chunk, block state and profile, the same untouched natural entry, a generation one
         * past the expected managed one (or 1 when unmanaged), and a plan with a single 18-slot
         * container anchored at 0.
         */
        boolean current() {
            return ACTIVE.get()==this && !invalid && player!=null && state!=null && data!=null
                && level.getServer().isSameThread() && player.level()==level && player.connection!=null
                && player.connection==connection && player.connection.player==player && !player.hasDisconnected()
                && level.getServer().getPlayerList().getPlayer(player.getUUID())==player
                && player.isAlive() && !player.isRemoved() && !player.isSpectator()
                && !player.getAbilities().instabuild && player.tickCount==tick && level.getGameTime()==gameTime
                && player.position().equals(position) && level.getDataStorage().get(FurnitureSavedData.TYPE)==data
                && data.find(pos)==entry && !entry.playerPlaced && entry.matches(profile) && entry.allEmpty()
                && entry.lootRespawn()==expected && generation>=1L
                && expected.generation()!=Long.MAX_VALUE
                && generation==(expected.managed() ? expected.generation()+1L : 1L)
                && ImmersiveLootMod.NATURAL_LOOT.get()
                && level.getChunkSource().getChunkNow(pos.getX()>>4,pos.getZ()>>4)==chunk
                && chunk.getBlockState(pos)==state && ProfileRegistry.forState(level,state)==profile
                && DumpsterSeedLootRules.measuredDumpster(profile,0,
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())
                && plan!=null && plan.anchor()==0 && plan.populated().equals(java.util.List.of(0))
                && candidate.size()==1 && candidate.get(0).getContainerSize()==18 && ACTIVE.get()==this && !invalid;
        }
        /**
         * Returns early at any failed check, so a bonus is placed only if every step passes; the
         * skill evidence is captured three times and must stay equal.
         */
        void prepare() {
            if (!current()) return;
            quote=WeaponLootRead.capture(()->WeaponLootSkillBridge.once(player),this::current);
            Integer rank=quote.ranks().get(ROLE);
            // Requires a non-negative revision, exactly 62 ranks, a rank under ROLE, and a seed
            // branch weight of 8.
            if(quote.revision()<0||quote.ranks().size()!=62||rank==null||
                DumpsterSeedLootRules.seedBranchWeight(rank)!=8||!current())return;
            output=candidate.get(0);
            // Chooses the lowest-index empty slot; a full container leaves slot at -1 and ends the
            // attempt.
            for(int i=0;i<output.getContainerSize();i++)if(output.getItem(i).isEmpty()){slot=i;break;}
            if(slot<0||!"minecraft:potato".equals(BuiltInRegistries.ITEM.getKey(Items.POTATO).toString())||
                !"minecraft:pumpkin_seeds".equals(BuiltInRegistries.ITEM.getKey(Items.PUMPKIN_SEEDS).toString()))return;
            Vec3 vec=Vec3.atCenterOf(pos);
            // Chest parameters with the block centre as origin, the player as this entity and zero
            // luck.
            LootParams params=new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN,vec)
                .withParameter(LootContextParams.THIS_ENTITY,player).withLuck(0f).create(LootContextParamSets.CHEST);
            context=new LootContext.Builder(params).create(Optional.empty());
            // Bound to this frame and the exact origin vector, so the condition only admits the
            // context built here.
            OwnerCondition condition=new OwnerCondition(this,vec);
            // One roll over weights totalling 187: nothing 179, and four stacks of weight 2 each
            // (potato ×1, potato ×2, seeds ×1, seeds ×2), so a bonus comes up 8 in 187 times, each
            // variant 2 in 187.
            LootPool pool=LootPool.lootPool().setRolls(ContextIntProviders.exactly(1))
                .setBonusRolls(ContextFloatProviders.exactly(0f)).when(()->condition)
                .add(EmptyLootItem.emptyItem().setWeight(179))
                .add(LootItem.lootTableItem(Items.POTATO).setWeight(2))
                .add(LootItem.lootTableItem(Items.POTATO).setWeight(2)
                    .apply(SetItemCountFunction.setCount(ContextIntProviders.exactly(2))))
                .add(LootItem.lootTableItem(Items.PUMPKIN_SEEDS).setWeight(2))
                .add(LootItem.lootTableItem(Items.PUMPKIN_SEEDS).setWeight(2)
                    .apply(SetItemCountFunction.setCount(ContextIntProviders.exactly(2))))
                .build();
            ArrayList<ItemStack> rolls=new ArrayList<>();
            // The finally clears selecting even if rolling throws, so the condition can no longer
            // admit afterwards.
            selecting=true; try{pool.addRandomItems(rolls::add,context);}finally{selecting=false;}
            // A pool whose condition did not admit yields nothing usable; one roll of one entry
            // gives at most one stack.
            if(!admitted||rolls.size()>1||!current())return;
            WeaponLootRead.Evidence again=WeaponLootRead.capture(()->WeaponLootSkillBridge.once(player),this::current);
            // Empty rolls mean the empty entry won (179 in 187), so the container is left as it
            // was.
            if(!quote.equals(again)||!current()||!output.getItem(slot).isEmpty()||rolls.isEmpty())return;
            ItemStack stack=rolls.get(0); if(stack.isEmpty()||stack.getCount()<1||stack.getCount()>2||
                !DumpsterSeedLootRules.mappedPlantable(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()))return;
            // The count is recorded before the stack goes into a one-slot holder and is checked
            // again, abandoning the bonus if it changed.
            int count=stack.getCount(); SimpleContainer holder=new SimpleContainer(1); holder.setItem(0,stack);
            if(stack.getCount()!=count)return;
            LootInventorySnapshot.Snapshot added=LootInventorySnapshot.capture(level,holder);
            // For example an ordinary fill counting one fingerprint as 3 plus a rolled stack of 2
            // under the same fingerprint yields 5.
            LootInventorySnapshot.Snapshot committed=withSeed(ordinarySnapshot,added);
            if(stack.isEmpty()||stack.getCount()!=count)return;
            WeaponLootRead.Evidence after=WeaponLootRead.capture(()->WeaponLootSkillBridge.once(player),this::current);
            if(!quote.equals(after)||!admitted||selecting||!current()||!output.getItem(slot).isEmpty())return;
            // The snapshot is swapped in only together with the insertion, so the committed counts
            // always match what the container holds.
            insertion=stack; output.getItems().set(slot,insertion); bonusSnapshot=committed;
        }
        /**
         * Merges per-fingerprint counts of both snapshots into fingerprint order; Math.addExact
         * throws on int overflow, which appendAndCommit catches, falling back to the ordinary
         * snapshot.
         */
        private static LootInventorySnapshot.Snapshot withSeed(LootInventorySnapshot.Snapshot base,
                                                              LootInventorySnapshot.Snapshot second) {
            TreeMap<String,Integer> counts=new TreeMap<>();
            for(LootRespawnState.StackCount count:base.counts())counts.merge(count.fingerprint(),count.count(),Math::addExact);
            for(LootRespawnState.StackCount count:second.counts())counts.merge(count.fingerprint(),count.count(),Math::addExact);
            ArrayList<LootRespawnState.StackCount> out=new ArrayList<>(counts.size());
            counts.forEach((fingerprint,count)->out.add(new LootRespawnState.StackCount(fingerprint,count)));
            return LootInventorySnapshot.fromCounts(out);
        }
        /**
         * Clears the slot only if it still holds the very stack object this frame inserted, never
         * a stack placed by anything else.
         */
        void removeOwnInsertion(){ if(insertion!=null&&output!=null&&slot>=0&&output.getItem(slot)==insertion)output.setItem(slot,ItemStack.EMPTY); }
    }
    /**
     * Pool condition that admits only the frame's own roll; the unit codec just returns this same
     * instance.
     */
    private record OwnerCondition(Frame frame,Vec3 origin) implements LootItemCondition {
        public MapCodec<OwnerCondition> codec(){return MapCodec.unit(this);}
        @Override public boolean test(LootContext context){
            // Rejects unless rolling is in progress, nothing was admitted yet, the frame is
            // current, and the context, level, player and origin are the identical objects the
            // frame built.
            if(!frame.selecting||frame.admitted||frame.context!=context||!frame.current()||
                context.getLevel()!=frame.level||context.getOptional(LootContextParams.THIS_ENTITY)!=frame.player||
                context.getOptional(LootContextParams.ORIGIN)!=origin)return false;
            frame.admitted=true; return true;
        }
    }
}
