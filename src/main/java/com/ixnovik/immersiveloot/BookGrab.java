package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * VR-Greifen von Büchern aus Möbeln über die b7-physik-GrabDragApi.
 *
 * <p>Die Client-Teile werden nur installiert, wenn b7-physik geladen ist; ohne b7-physik bleibt das
 * normale Öffnen.
 *
 * <p>Server autoritativ: der Client schickt nur die Blockposition; der Server prüft Reichweite,
 * Block und Inhalt selbst und gibt den ersten nicht leeren Stapel aus Fach 0 in die Hand.
 */
public final class BookGrab {
    private static final Logger LOGGER = LogUtils.getLogger();

    private BookGrab() {}

    /** Ein laufender Griff: beim ersten Ziehen oder Loslassen wird die Entnahme genau einmal angefragt. */
    public static final class Grip {
        final BlockPos pos;
        /**
         * Each Grip sends at most one request, whether drag or release comes first.
         */
        boolean sent;

        public Grip(BlockPos pos) {
            this.pos = pos.immutable();
            // Counts every Grip created, including ones that never send.
            grabs++;
        }

        public boolean drag(Vec3 from, Vec3 to) {
            fire();
            return false;
        }

        public void release(Vec3 player) {
            fire();
        }

        private void fire() {
            if (!sent) {  // nur einmal senden
                sent = true;
                // Read once into a local so a concurrent change to the volatile field cannot cause
                // null between check and call.
                Consumer<Take> send = BookGrab.send;
                if (send != null) send.accept(new Take(pos));
            }
        }

        public Component prompt() {
            return Component.translatable("gui.b7_loot.grab_book");
        }
    }

    /** Client → Server: die gegriffene Position. */
    public record Take(BlockPos pos) implements CustomPacketPayload {
        public static final Type<Take> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("b7_loot", "grab_take_book"));
        /**
         * Only the position goes over the wire; the server works out everything else itself.
         */
        public static final StreamCodec<ByteBuf, Take> CODEC =
                BlockPos.STREAM_CODEC.map(Take::new, Take::pos);

        @Override
        public Type<Take> type() {
            return TYPE;
        }
    }

    /** Maximaler Abstand der Augen zur Blockmitte. */
    static final double REACH = 3.0;

    /** Greifbar sind nur Blöcke mit dem VANISH-Tag, und nur mit freier Hand. */
    public static boolean grabbable(Level level, BlockPos pos, BlockState state, boolean handFrei) {
        // level and pos are ignored; only the tag and the free hand decide.
        if (!handFrei || !state.is(FillSync.VANISH)) {
            return false;
        }
        return true;
    }

    public static boolean take(ServerPlayer player, BlockPos pos) {
        takes++;
        if (!(player.level() instanceof ServerLevel level) || !level.isLoaded(pos) || player.isSpectator()) {
            return false;
        }
        // Reach is checked before any block or save data is read.
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > REACH * REACH) return false;
        // Der Client darf zwar falsch raten, aber nicht falsch entscheiden: hier wird SELBST geprüft.
        BlockState state = level.getBlockState(pos);
        if (!state.is(FillSync.VANISH)) {
            return false;
        }
        FurnitureProfile profile = ProfileRegistry.forState(level, state);
        if (profile == null || profile.compartments().isEmpty()) {
            return false;
        }
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).getOrCreate(pos, profile, false);
        // If the stored entry does not match the current profile, nothing is taken and the player
        // is told.
        if (!entry.matches(profile)) {
            player.sendSystemMessage(Component.translatable("message.b7_loot.profile_changed"), true);
            return false;
        }
        // true, wenn sonst niemand in das Möbel schaut
        boolean noticeless = !GoodsGrab.anyViewer(level, pos, profile);
        FurnitureLootService.prepareAccess(player, level, pos, profile, entry, noticeless);
        ConsumeRules.onOpen(player, entry);
        // Entnommen wird nur der erste nicht leere Stapel aus Fach 0
        FurnitureSavedData.CompartmentData compartment = entry.compartments.get(0);
        ItemStack rolled = ItemStack.EMPTY;
        // The loop ends at the first non-empty slot and takes its whole stack.
        for (int slot = 0; slot < compartment.getContainerSize() && rolled.isEmpty(); slot++) {
            if (!compartment.getItem(slot).isEmpty()) {
                rolled = compartment.removeItem(slot, compartment.getItem(slot).getCount());
            }
        }
        if (rolled.isEmpty()) {
            // Syncs even on an empty result so the client sees the current fill state.
            FillSync.sync(level, pos, player);
            return false;  // leeres Fach: nichts zu geben
        }
        compartment.setChanged();
        if (noticeless) FurnitureLootService.observe(level, entry);
        // Placement order: main hand, off hand, inventory, otherwise dropped at the player's feet.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, rolled);
        } else if (player.getOffhandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.OFF_HAND, rolled);
        } else if (!player.getInventory().add(rolled)) {
            player.drop(rolled, false, Prediction.SERVER_ONLY);
        }
        given++;
        LootReset.touched(level, pos);
        FillSync.sync(level, pos, player);
        return true;
    }

    /** Sender der Entnahmeanfrage zum Server; nur auf dem Client gesetzt. */
    public static volatile @Nullable Consumer<Take> send;

    /** Zähler: begonnene Griffe. */
    public static volatile int grabs;
    /** Zähler: eingegangene Entnahmeanfragen. */
    public static volatile int takes;
    /** Zähler: ausgegebene Stapel. */
    public static volatile int given;

    /** Registriert die Payloads und, bei geladenem b7-physik, Guard und Client-Teil. */
    static void install() {
        try {
            ModContainer mod = ModList.get().getModContainerById("b7_loot").orElse(null);
            IEventBus bus = mod != null ? mod.getEventBus() : null;
            if (bus == null) {
                LOGGER.warn("B7_LOOT book grab: no mod bus, VR grab of books off");
                return;
            }
            // The payloads are registered even without b7_physik, so a server can always accept
            // requests.
            bus.addListener(BookGrab::payloads);
            if (ModList.get().isLoaded("b7_physik")) {
                PhysikGuard.install();
                // The client part is installed only on the client distribution and only when
                // b7_physik is loaded.
                if (FMLEnvironment.getDist().isClient()) BookGrabClient.install();
            }
        } catch (LinkageError | RuntimeException e) {
            LOGGER.warn("B7_LOOT book grab not installed ({})", e.toString());
        }
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // optional: Clients ohne diese Payloads dürfen sich trotzdem verbinden
        event.registrar("b7_loot_grab_1").optional().playToServer(Take.TYPE, Take.CODEC,
            (p, ctx) -> ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer sp) take(sp, p.pos());
            }));
        event.registrar("b7_loot_grab_1").optional().playToServer(GoodsGrab.Take.TYPE,
            GoodsGrab.Take.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer sp)
                    GoodsGrab.take(sp, p.pos(), p.point(), p.hand());
            }));
    }
}
