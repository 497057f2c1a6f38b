/*
 * Grabs items out of furniture compartments with a VR hand, with the server checking each grab. On
 * the client, find locates the compartment under the hit point. A Grip then records it and, on its
 * first drag or release, hands one Take packet to the send consumer. On the server, take repeats
 * the reach and position checks and runs find again. It then removes the first non-empty stack of
 * that compartment through FurnitureContentsAccess, gives it to the player and resyncs the fill
 * state. The volatile counters tally how each stage ended.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.mojang.logging.LogUtils;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * VR-Greifen von Gegenständen aus Möbelfächern über die b7-physik
 * GrabDragApi: der Client meldet den Griff als {@link Take}, der Server
 * entnimmt den ersten nicht leeren Stack des Fachs und gibt ihn in die Hand.
 */
public final class GoodsGrab {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Reichweite in Blöcken. */
    static final double REACH = 3.0;

    /** Toleranz der Fachprüfung. */
    static final double SLACK_PX = 3.0;

    /** Client-Sender für {@link Take}. */
    public static volatile @Nullable Consumer<Take> send;

    // ---- Zähler ----
    public static volatile int grips;
    /**
     * takes rises at the start of every server take call, before any check. Each call that returns
     * raises exactly one of given, refused or empty.
     */
    public static volatile int takes;
    public static volatile int given;
    public static volatile int refused;
    public static volatile int empty;

    /** Zwischengespeicherte Reflexionsmethode für die Viewer-Prüfung. */
    private static volatile Method hasAnyViewer;

    private GoodsGrab() {
    }

    /** Gegriffene Fachposition. */
    public record Spot(BlockPos cell, BlockPos anchor, int compartment) {
    }

    // =====================================================================
    //  Suche
    // =====================================================================

    /**
     * Das Fach in {@code pos} oder der Zelle darunter, dessen Box {@code eye}
     * enthält und das Inhalt zeigt — oder {@code null}.
     */
    public static @Nullable Spot find(Level level, BlockPos pos, Vec3 eye) {
        // Tries the hit block first (dy 0) and then the cell below (dy -1). The first cell that
        // has an integer "leer" property and whose shape holds the eye point decides the result,
        // even when that result is null.
        for (int dy = 0; dy >= -1; dy--) {
            BlockPos cell = pos.offset(0, dy, 0);
            BlockState state = level.getBlockState(cell);
            // Air and the FillSync.VANISH block are skipped outright, so a hit on them falls
            // through to the cell below.
            if (state.isAir() || state.is(FillSync.VANISH)) continue;
            if (!(state.getBlock().getStateDefinition().getProperty("leer")
                    instanceof IntegerProperty leerProperty))
                continue;
            if (!inside(level, cell, state, eye))
                continue;
            // The anchor block resolved by IntegrationRegistry carries the profile, so the profile
            // lookup and the compartment boxes use the anchor, not the hit cell.
            BlockPos anchor = IntegrationRegistry.anchor(level, cell).immutable();
            BlockState anchorState = level.getBlockState(anchor);
            FurnitureProfile profile = ProfileRegistry.forState(level, anchorState);
            // A missing profile, a profile without compartments, or a block whose inventory
            // IntegrationRegistry does not save ends the search with null; the lower cell is not
            // tried.
            if (profile == null
                    || profile.compartments().isEmpty()
                    || !IntegrationRegistry.savedInventory(Identifier.parse(profile.blockId())))
                return null;
            // The eye point is made relative to the anchor before FurnitureService.within matches
            // it against the compartment boxes with SLACK_PX tolerance. A negative result means no
            // compartment was hit.
            int compartment = FurnitureService.within(profile, anchorState,
                    eye.subtract(anchor.getX(), anchor.getY(), anchor.getZ()), SLACK_PX);
            if (compartment < 0)
                return null;
            return showsGoods(state, leerProperty, anchorState, profile, compartment)
                    ? new Spot(cell.immutable(), anchor, compartment) : null;
        }
        return null;
    }

    /** Trifft {@code eye} eine (leicht vergrößerte) Form-Box des Blocks? */
    private static boolean inside(Level level, BlockPos pos, BlockState state, Vec3 eye) {
        for (AABB box : state.getShape(level, pos).toAabbs()) {
            // Each shape box is moved from block-local to world coordinates and grown by 0.08
            // blocks on every side, so a hit point lying just on the surface still counts.
            if (box.move(pos).inflate(0.08).contains(eye))
                return true;
        }
        return false;
    }

    /** Greifbar, solange der "leer"-Zustand das Fach nicht als leer ausweist. */
    static boolean showsGoods(BlockState state, IntegerProperty leer,
                              BlockState anchorState, FurnitureProfile profile, int compartment) {
        int value = state.getValue(leer);
        // The largest allowed value of the property separates the single-compartment case (values
        // 0 to 2) from a per-compartment bit mask.
        int maxValue = 0;
        for (Integer candidate : leer.getPossibleValues())
            maxValue = Math.max(maxValue, candidate);
        // Machines take the empty bit for the compartment from MachineLoot info. Nothing is
        // grabbable if the info is missing, if leerBits is zero, or if the compartment is out of
        // range.
        if (MachineLoot.machine(anchorState.getBlock())) {
            MachineLoot.Info info = MachineLoot.info(anchorState);
            return info != null && info.leerBits() > 0 && compartment < info.faecher().size()
                    && (value & info.faecher().get(compartment).bit(info.leerBits())) == 0;
        }
        // For a single-compartment profile with values 0..2, value 1 is grabbable and value 2 is
        // not. Otherwise bit n marks compartment n as empty. With value 5 (binary 101),
        // compartment 2 has its bit set and is not grabbable, while compartment 1 is grabbable.
        // The compartment < 31 guard keeps the shift inside the int, because Java masks larger
        // shift distances.
        return profile.compartments().size() == 1 && maxValue == 2 ? value < 2
                : compartment < Integer.SIZE - 1 && (value >> compartment & 1) == 0;
    }

    // =====================================================================
    //  Entnahme
    // =====================================================================

    /**
     * Server: entnimmt den ersten nicht leeren Stack des gegriffenen Fachs und
     * gibt ihn dem Spieler; prüft Reichweite, Position und Zustand.
     */
    public static boolean take(ServerPlayer player, BlockPos pos, Vec3 eye, int hand) {
        takes++;
        // Spectators, dead players, non-server levels and unloaded positions are refused before
        // any block state is read.
        if (!(player.level() instanceof ServerLevel level) || player.isSpectator()
                || !player.isAlive() || !level.isLoaded(pos)) {
            refused++;
            return false;
        }
        // Uses squared distances, so no square root is needed. The reported point must lie within
        // REACH (3 blocks, squared 9) of the player's eyes and within 2 blocks (squared 4.0) of
        // the centre of the reported block.
        if (player.getEyePosition().distanceToSqr(eye) > REACH * REACH
                || Vec3.atCenterOf(pos).distanceToSqr(eye) > 4.0) {
            refused++;
            return false;
        }
        // find runs again here, so the client's claimed compartment is checked against the
        // server's own block states.
        Spot spot = find(level, pos, eye);
        if (spot == null) {
            refused++;
            return false;
        }
        // A null view from FurnitureContentsAccess is counted as a refusal.
        List<ItemStack> slots = FurnitureContentsAccess.view(player, spot.anchor, spot.compartment);
        if (slots == null) {
            refused++;
            return false;
        }
        int slot = -1;
        for (int i = 0; i < slots.size(); i++) {
            if (!slots.get(i).isEmpty()) {
                slot = i;
                break;
            }
        }
        // An empty compartment counts as empty, not refused. The fill state is resynced to this
        // player and a grab-empty message goes to the action bar, so the player's view catches up
        // with the real contents.
        if (slot < 0) {
            empty++;
            syncGoods(level, spot.anchor, player);
            player.sendSystemMessage(Component.translatable("message.b7_loot.grab_empty"), true);
            return false;
        }
        ItemStack taken = FurnitureContentsAccess.take(player, spot.anchor, spot.compartment, slot);
        // An empty stack back from FurnitureContentsAccess.take means nothing was removed, so
        // nothing is given.
        if (taken.isEmpty()) {
            refused++;
            return false;
        }
        give(player, hand, taken);
        // Plays the pickup sound at volume 0.3 with pitch 1.4 plus a random offset in [-0.15,
        // 0.15), since nextFloat() - 0.5 lies in [-0.5, 0.5) and is scaled by 0.3.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.3F,
                1.4F + (level.getRandom().nextFloat() - 0.5F) * 0.3F);
        // Uses the same hand mapping as give: hand 1 swings the off hand, and any other value
        // swings the main hand.
        player.swing(hand == 1
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        // The anchor is reported to LootReset before the fill state is synced.
        LootReset.touched(level, spot.anchor);
        syncGoods(level, spot.anchor, player);
        given++;
        return true;
    }

    /** Überträgt den Füllzustand: Maschinen über MachineLoot, sonst über FillSync. */
    static void syncGoods(ServerLevel level, BlockPos pos, ServerPlayer receiver) {
        // The block at pos chooses the path. Machine blocks resync their leer state through
        // MachineLoot.syncLeer, which takes no receiver. All other blocks sync through FillSync to
        // this player.
        if (MachineLoot.machine(level.getBlockState(pos).getBlock()))
            MachineLoot.syncLeer(level, pos);
        else FillSync.sync(level, pos, receiver);
    }

    /** Greifende Hand, sonst die andere, sonst Inventar, sonst fallen lassen. */
    static void give(ServerPlayer player, int hand, ItemStack stack) {
        // For example, hand 0 with a full main hand and an empty off hand puts the stack in the
        // off hand. With both hands full the stack goes to the inventory, and if add reports
        // failure it is dropped on the server side.
        InteractionHand target = hand == 1
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        InteractionHand other = target == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (player.getItemInHand(target).isEmpty())
            player.setItemInHand(target, stack);
        else if (player.getItemInHand(other).isEmpty())
            player.setItemInHand(other, stack);
        else if (!player.getInventory().add(stack))
            player.drop(stack, false, Prediction.SERVER_ONLY);
    }

    /**
     * Ruft {@code FurnitureService.hasAnyViewer} per Reflexion auf;
     * liefert {@code false}, wenn der Aufruf fehlschlägt.
     */
    static boolean anyViewer(ServerLevel level, BlockPos anchor, FurnitureProfile profile) {
        try {
            // The looked-up method is cached in a volatile field. Two threads may both look it up
            // on first use, which only repeats the same lookup.
            Method method = hasAnyViewer;
            if (method == null) {
                method = FurnitureService.class.getDeclaredMethod(
                        "hasAnyViewer", ServerLevel.class, BlockPos.class, String.class);
                method.setAccessible(true);
                hasAnyViewer = method;
            }
            // Invokes the static method with a null receiver and the profile id. Any reflection
            // failure, any exception from the method, or a null result that fails to unbox lands
            // in the catch and yields false.
            return (Boolean) method.invoke(null, level, anchor, profile.id());
        } catch (RuntimeException | ReflectiveOperationException exception) {
            return false;
        }
    }

    // =====================================================================
    //  Client: der Anfasser und das Paket
    // =====================================================================

    /** Der Anfasser: sendet beim ersten Ziehen oder Loslassen genau ein {@link Take}. */
    public static final class Grip {
        final BlockPos cell;
        final Vec3 point;
        final int hand;
        /**
         * sent makes fire act only once, so one grip transmits at most one Take. The cell and the
         * hit point are fixed at creation.
         */
        boolean sent;

        public Grip(BlockPos cell, Vec3 point, int hand) {
            this.cell = cell.immutable();
            this.point = point;
            this.hand = hand;
            // Every grip that is created raises grips, whether or not it ever sends.
            grips++;
        }

        public boolean drag(Vec3 from, Vec3 to) {
            fire();
            // The first drag sends the Take; the return value is false on every call.
            return false;
        }

        public void release(Vec3 from) {
            fire();
        }

        private void fire() {
            if (!sent) {
                sent = true;
                // The volatile send field is read once into a local, so the null check and the
                // call see the same consumer. If no sender is installed, the grip is still marked
                // sent and nothing is transmitted.
                Consumer<Take> transmit = send;
                if (transmit != null)
                    transmit.accept(new Take(
                            cell, point.x, point.y, point.z, (byte) hand));
            }
        }

        public Component prompt() {
            return Component.translatable("gui.b7_loot.grab_goods");
        }
    }

    /** Client → Server: gegriffene Fachposition und Trefferpunkt. */
    public record Take(BlockPos pos, double x, double y, double z, byte hand)
            implements CustomPacketPayload {

        public static final Type<Take> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath(ImmersiveLootMod.ID, "grab_take_goods"));

        /**
         * Wire order is pos, x, y, z, hand. The hit point travels as full doubles and the hand as
         * a single byte.
         */
        public static final StreamCodec<ByteBuf, Take> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Take::pos,
                ByteBufCodecs.DOUBLE, Take::x,
                ByteBufCodecs.DOUBLE, Take::y,
                ByteBufCodecs.DOUBLE, Take::z,
                ByteBufCodecs.BYTE, Take::hand,
                Take::new);

        @Override
        public Type<Take> type() {
            return TYPE;
        }

        Vec3 point() {
            return new Vec3(x, y, z);
        }
    }

    static void logInstalled() {
        LOGGER.info("B7_LOOT goods: VR grab of goods out of compartments "
                + "registered with b7-physik GrabDragApi (PH5)");
    }
}
