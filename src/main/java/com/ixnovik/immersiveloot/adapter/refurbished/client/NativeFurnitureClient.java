/*
 * Swaps a native furniture container screen on the client for a custom interior view, and keeps
 * the block's native open and close state watched while it closes. A key right-click on a
 * supported block records an anticipated use. When the matching container screen opens, it is
 * parked behind a NativePendingScreen until the server's context payload arrives; tryPresent then
 * builds a Session and shows the interior. The handlers share static state (pending payload,
 * anticipation, session, declined menu, closing map), which each client tick advances, and each
 * wait is bounded by CONTEXT_WAIT_TICKS. A close adds a per-position gate that keeps the block
 * watched and cancels new key uses there until the closed state has been shown for long enough.
 */
package com.ixnovik.immersiveloot.adapter.refurbished.client;

import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.LootKeyInteractionService;
import com.ixnovik.immersiveloot.ProfileRegistry;
import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.ixnovik.immersiveloot.adapter.doomsday.AcrateNativeAdapter;
import com.ixnovik.immersiveloot.adapter.nativeinventory.NativeMenuBinding;
import com.ixnovik.immersiveloot.adapter.refurbished.NativeClosePayload;
import com.ixnovik.immersiveloot.adapter.refurbished.NativeContextPayload;
import com.ixnovik.immersiveloot.adapter.refurbished.RefurbishedAdapter;
import com.ixnovik.immersiveloot.client.FurnitureClient;
import com.ixnovik.immersiveloot.client.MeshHandoff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "b7_loot", value = Dist.CLIENT)
public final class NativeFurnitureClient {
    /**
     * Limit shared by three waits: the pending payload's age, the anticipation's age and the
     * pending screen's wait. Each is dropped once its counter goes past this value.
     */
    static final int CONTEXT_WAIT_TICKS = 60;

    /**
     * replacing is true only while this class itself calls setScreen, so screenOpening skips its
     * own swaps and replacingSameMenu can report them. restoringOriginal stops screenInitialized
     * from adding the interior button while a reload swaps back to the original screen.
     */
    private static boolean installed, replacing, restoringOriginal;
    /**
     * Latest context payload not yet matched to a screen; pendingTicks counts its age and is reset
     * by each new payload.
     */
    private static NativeContextPayload pending;
    private static int pendingTicks;
    /**
     * At most one session exists; each place that creates or drops one releases the old one first,
     * so its slots are restored and its watch is dropped.
     */
    private static Session session;
    private static AnticipatedUse anticipated;
    /**
     * anticipationTicks ages the anticipated use; waitingTicks ages the current
     * NativePendingScreen and restarts in screenOpening.
     */
    private static int anticipationTicks, waitingTicks;
    /**
     * Menu whose pending screen timed out. Payloads that later arrive for that exact menu are
     * dropped until the player leaves it.
     */
    private static AbstractContainerMenu declinedMenu;

    /**
     * Closes in progress, keyed by BlockPos.asLong, each with the profile id it was started for
     * and its own gate.
     */
    private static final Map<Long, NativeClose> NATIVE_CLOSING = new HashMap<>();
    /**
     * Level the closing entries belong to; beginProviderClose and tick clear all entries when the
     * client level changes.
     */
    private static Object closingLevel;

    private NativeFurnitureClient() {}

    /**
     * The installed flag keeps the receivers and listeners from being registered twice.
     * usingFurniture runs at LOWEST priority so it sees cancellations made by every other
     * listener.
     */
    @SubscribeEvent public static void setup(RegisterMenuScreensEvent event) {
        if (installed) return;
        installed = true;
        RefurbishedAdapter.contextReceiver = NativeFurnitureClient::context;
        RefurbishedAdapter.closeReceiver = NativeFurnitureClient::closed;
        NeoForge.EVENT_BUS.addListener(NativeFurnitureClient::tick);
        NeoForge.EVENT_BUS.addListener(NativeFurnitureClient::screenInitialized);
        NeoForge.EVENT_BUS.addListener(NativeFurnitureClient::screenOpening);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, NativeFurnitureClient::usingFurniture);
    }

    /**
     * True when the screen being set shows the session's own menu during one of this class's
     * swaps, so a caller can tell a view change from a real close.
     */
    public static boolean replacingSameMenu(Object screen) {
        return replacing && session != null && screen instanceof AbstractContainerScreen<?> s && s.getMenu() == session.menu;
    }

    /**
     * A newer payload replaces any older one and restarts the timeout, then presentation is tried
     * at once.
     */
    private static void context(NativeContextPayload context) {
        pending = context;
        pendingTicks = 0;
        tryPresent();
    }

    /**
     * The order matters: stale decline, level and session state are cleared first, then closing
     * gates run, then the pending screen, the anticipation and the payload are aged.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (declinedMenu != null && (minecraft.player == null || minecraft.player.containerMenu != declinedMenu)) declinedMenu = null;
        if (closingLevel != null && closingLevel != minecraft.level) clearNativeClosing();
        // presentationClosed runs before release, so the closing entry already exists when release
        // calls unwatchIfUnused, and the position stays watched without a gap.
        if (session != null && (minecraft.player == null || minecraft.player.containerMenu != session.menu || minecraft.level == null)) {
            Session closed = session; session = null; presentationClosed(closed); closed.release();
        }
        tickNativeClosing(minecraft);
        if (minecraft.gui.screen() instanceof NativePendingScreen pendingScreen) {
            // The player left the parked menu, so the pending screen is dropped without showing
            // the original.
            if (minecraft.player == null || minecraft.player.containerMenu != pendingScreen.original.getMenu()) {
                cancelPending();
                minecraft.gui.setScreen(null);
            } else if (contextWaitExpired(++waitingTicks)) {
                declinedMenu = pendingScreen.original.getMenu();
                releasePendingScreen();
            }
        }
        if (anticipated != null && ++anticipationTicks > CONTEXT_WAIT_TICKS) clearAnticipation();
        // Presentation is retried each tick while the payload is young enough, because the payload
        // and the screen can arrive in either order.
        if (pending != null) {
            if (++pendingTicks > CONTEXT_WAIT_TICKS) pending = null;
            else tryPresent();
        }
    }

    /**
     * Reacts only to uncancelled key uses by the local player, with the main hand, in the current
     * level, with no screen open.
     */
    private static void usingFurniture(PlayerInteractEvent.RightClickBlock event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!LootKeyInteractionService.isKeyInteraction(event) || event.isCanceled() || event.getUseBlock() == TriState.FALSE
            || minecraft.player == null || event.getEntity() != minecraft.player || event.getLevel() != minecraft.level
            || event.getHand() != InteractionHand.MAIN_HAND || minecraft.gui.screen() != null) return;
        // While a close is still running at this block, the use is cancelled and reported as
        // SUCCESS, so the block is not reopened before its closed state shows.
        if (NATIVE_CLOSING.containsKey(event.getPos().asLong())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        FurnitureProfile profile = ProfileRegistry.clientForState(minecraft.level.getBlockState(event.getPos()));
        if (profile != null && IntegrationRegistry.nativeInventory(Identifier.parse(profile.blockId())) && FurnitureClient.guiSupports(event.getPos(), profile.id()))
            anticipate(event.getPos(), profile.id());
    }

    /**
     * Returns true only when it records an anticipated use. The profile must match the block's
     * live state, use a native inventory and be supported by the GUI.
     */
    public static boolean anticipate(BlockPos pos, String profileId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.gui.screen() != null) return false;
        FurnitureProfile profile = ProfileRegistry.clientGet(profileId), live = ProfileRegistry.clientForState(minecraft.level.getBlockState(pos));
        if (profile == null || live == null || !live.id().equals(profile.id()) || !IntegrationRegistry.nativeInventory(Identifier.parse(profile.blockId()))
            || !FurnitureClient.guiSupports(pos, profile.id())) return false;
        // A session whose menu the player has already left is released here, before the new
        // anticipation replaces the old one.
        if (session != null && minecraft.player.containerMenu != session.menu) {
            session.release(); session = null;
        }
        clearAnticipation();
        anticipated = new AnticipatedUse(pos.immutable(), profile.id()); anticipationTicks = 0; declinedMenu = null;
        // Only blocks without their own mechanism need their native mesh watched.
        if (!IntegrationRegistry.ownMechanism(Identifier.parse(profile.blockId()))) MeshHandoff.watchNative(pos);
        return true;
    }

    /**
     * Any mismatch in the checks below clears the anticipation, so an unrelated container screen
     * is never held back.
     */
    private static void screenOpening(ScreenEvent.Opening event) {
        if (replacing || anticipated == null || !(event.getNewScreen() instanceof AbstractContainerScreen<?> created) || created instanceof NativeFurnitureScreen) return;
        Minecraft minecraft = Minecraft.getInstance();
        FurnitureProfile pinned = ProfileRegistry.clientGet(anticipated.profile()), live = minecraft.level == null ? null : ProfileRegistry.clientForState(minecraft.level.getBlockState(anticipated.position()));
        if (minecraft.player == null || created.getMenu() == minecraft.player.inventoryMenu || created.getMenu() != minecraft.player.containerMenu
            || !(created instanceof NativeScreenSwapSupport) || pinned == null || live == null || !live.id().equals(pinned.id())
            || !anticipatedHitMatches(minecraft.hitResult, anticipated.position()) || !anticipatedMenuMatches(pinned, created.getMenu(), minecraft.player.getInventory())) {
            clearAnticipation();
            return;
        }
        waitingTicks = 0;
        // The vanilla screen is kept inside the pending screen, so it can be restored unchanged or
        // used as the session's source.
        event.setNewScreen(new NativePendingScreen(created));
    }

    /**
     * For example, a one-compartment profile with 27 slots and a three-row ChestMenu passes the
     * family check (3 × 9 = 27). It then needs each of the 36 player slots exactly once and at
     * least 27 other slots.
     */
    static boolean anticipatedMenuMatches(FurnitureProfile profile, AbstractContainerMenu menu, Inventory inventory) {
        if (profile.compartments().size() != 1) return false;
        String blockId = profile.blockId(), menuClass = menu.getClass().getName();
        int slots = profile.compartments().getFirst().slots(), rows = menu instanceof ChestMenu chest ? chest.getRowCount() : -1;
        if (!anticipatedMenuFamily(blockId, menuClass, rows, slots)) return false;
        // Crates also require a GENERIC_9x1 chest menu with exactly one row.
        if (AcrateNativeAdapter.isCrateId(blockId) && (!(menu instanceof ChestMenu chest) || menu.getType() != MenuType.GENERIC_9x1 || chest.getRowCount() != 1)) return false;
        // Every player inventory slot (0-35) must appear exactly once; everything else counts as furniture storage.
        boolean[] seen = new boolean[36];
        int remote = 0;
        for (Slot slot : menu.slots) {
            if (slot.container == inventory) {
                int index = slot.getContainerSlot();
                if (index < 0 || index >= seen.length || seen[index]) return false;
                seen[index] = true;
            } else remote++;
        }
        for (boolean s : seen) if (!s) return false;
        // Extra non-player slots beyond the compartment size are allowed.
        return remote >= slots;
    }

    /**
     * Crates need one row of nine slots. Other blocks must be in the native namespace. A chest
     * menu's rows times nine must equal the slot count; a menu that is not a chest (rows is -1)
     * passes only by its class name prefix.
     */
    static boolean anticipatedMenuFamily(String blockId, String menuClass, int rows, int slots) {
        if (AcrateNativeAdapter.isCrateId(blockId)) return rows == 1 && slots == 9;
        if (!RefurbishedAdapter.nativeNamespace(blockId)) return false;
        return rows >= 0 ? rows * 9 == slots : menuClass.startsWith("com.mrcrayfish.furniture.refurbished.inventory.");
    }

    /**
     * The crosshair must still be on the anticipated block, and not on a world border hit.
     */
    static boolean anticipatedHitMatches(HitResult hit, BlockPos pinned) {
        return hit instanceof BlockHitResult peeked && peeked.getType() == HitResult.Type.BLOCK && !peeked.isWorldBorderHit()
            && peeked.getBlockPos().equals(pinned);
    }

    /**
     * The watch is kept when the live session sits at the same position, because that session
     * still needs it.
     */
    private static void clearAnticipation() {
        AnticipatedUse cleared = anticipated; anticipated = null;
        if (cleared != null && (session == null || !session.context.position().equals(cleared.position()))) unwatchIfUnused(cleared.position());
    }

    static void cancelPending() { pending = null; clearAnticipation(); }

    static boolean contextWaitExpired(int ticks) { return ticks > CONTEXT_WAIT_TICKS; }

    static boolean declinedMenuMatches(Object declined, Object current) { return declined != null && declined == current; }

    /**
     * Closing the pending screen counts as closing the block, so its native close is started
     * before the anticipation is dropped.
     */
    static void pendingScreenClosed() {
        if (anticipated != null) beginProviderClose(anticipated.position(), anticipated.profile());
        cancelPending();
    }

    /**
     * The original screen is shown under the replacing flag, so screenOpening does not park it
     * again. Nothing is shown if the player has left its menu.
     */
    private static void releasePendingScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        NativePendingScreen pending = minecraft.gui.screen() instanceof NativePendingScreen waiting ? waiting : null;
        cancelPending();
        if (pending == null || minecraft.player == null || minecraft.player.containerMenu != pending.original.getMenu()) return;
        replacing = true;
        try { minecraft.gui.setScreen(pending.original); }
        finally { replacing = false; }
    }

    /**
     * If the session's screen is still up, the session is set back for a moment because showDevice
     * reads the static field. This restores the original screen with no interior button.
     * Afterwards the pending screen and all closing entries are dropped.
     */
    public static void profilesReloaded() {
        Minecraft minecraft = Minecraft.getInstance();
        if (session != null) {
            Session reloaded = session; session = null;
            if (minecraft.player != null && minecraft.player.containerMenu == reloaded.menu
                && (minecraft.gui.screen() instanceof NativeFurnitureScreen || minecraft.gui.screen() == reloaded.originalScreen)) {
                session = reloaded; restoringOriginal = true;
                try { showDevice(); } finally { restoringOriginal = false; }
                session = null;
            }
            reloaded.release();
        }
        releasePendingScreen();
        cancelPending();
        clearNativeClosing();
    }

    /**
     * The source is the screen parked behind the pending screen, or else the current container
     * screen. Returning without clearing pending leaves the payload for the next tick's retry.
     */
    private static void tryPresent() {
        Minecraft minecraft = Minecraft.getInstance();
        NativeContextPayload incoming = pending;
        if (incoming == null || minecraft.player == null || minecraft.gui.screen() instanceof NativeFurnitureScreen) return;
        AbstractContainerScreen<?> source = minecraft.gui.screen() instanceof NativePendingScreen waiting ? waiting.original : minecraft.gui.screen() instanceof AbstractContainerScreen<?> current ? current : null;
        if (source == null) return;
        AbstractContainerMenu menu = source.getMenu();
        if (declinedMenuMatches(declinedMenu, menu)) { pending = null; return; }
        // Screens that cannot be swapped are given up on, and the original is shown.
        if (!(source instanceof NativeScreenSwapSupport)) { releasePendingScreen(); return; }
        // A payload for a different or not yet active menu waits, because the menu may still be on
        // its way.
        if (menu.containerId != incoming.menuId() || minecraft.player.containerMenu != menu) return;
        FurnitureProfile profile = ProfileRegistry.clientGet(incoming.profileId());
        if (profile == null || !IntegrationRegistry.nativeInventory(Identifier.parse(profile.blockId())) || profile.compartments().size() != 1
            || !FurnitureClient.guiSupports(incoming.position(), profile.id()) || FurnitureClient.guiModel(profile.id(), 0) == null) {
            releasePendingScreen(); return;
        }
        // A block that is still closing cannot be reopened, so the payload is dropped and the
        // container closed.
        if (NATIVE_CLOSING.containsKey(incoming.position().asLong())) {
            pending = null;
            minecraft.player.closeContainer();
            return;
        }
        int interior = profile.compartments().getFirst().slots();
        // An empty binding means the menu's slots could not be matched to the payload's slots for
        // this interior size, so the original is shown instead.
        Optional<NativeMenuBinding.Presentation> binding = NativeMenuBinding.presentation(menu.slots, incoming.menuSlots(), minecraft.player.getInventory(), interior);
        if (binding.isEmpty()) { releasePendingScreen(); return; }
        if (session != null) { Session old = session; session = null; old.release(); }
        session = new Session(incoming, profile, source, binding.orElseThrow()); pending = null;
        showInterior();
        // The anticipation is cleared only after the session exists. clearAnticipation then sees
        // the session at this position and keeps the watch.
        clearAnticipation();
    }

    /**
     * Blocks with their own mechanism use the compartment label as the title; other blocks keep
     * the original screen's title.
     */
    static void showInterior() {
        Minecraft minecraft = Minecraft.getInstance();
        if (session == null || minecraft.player == null || minecraft.player.containerMenu != session.menu
            || !FurnitureClient.guiSupports(session.context.position(), session.profile.id())) return;
        replacing = true;
        Component title = session.ownMechanism ? Component.literal(session.profile.compartments().getFirst().label()) : session.originalScreen.getTitle();
        try { minecraft.gui.setScreen(new NativeFurnitureScreen(session, minecraft.player.getInventory(), title)); }
        finally { replacing = false; }
    }

    /**
     * The menu's slot list is put back to the copy taken when the session began, so the original
     * screen sees its own slots again.
     */
    static void showDevice() {
        Minecraft minecraft = Minecraft.getInstance();
        if (session == null || minecraft.player == null || minecraft.player.containerMenu != session.menu) return;
        session.restoreSlots();
        replacing = true;
        try { minecraft.gui.setScreen(session.originalScreen); }
        finally { replacing = false; }
    }

    /**
     * closingStarted makes this run once per session. A native close starts only for blocks
     * without their own mechanism whose payload carries a native open state of zero or more.
     */
    static void presentationClosed(Session closed) {
        if (closed.closingStarted) return;
        closed.closingStarted = true;
        if (!closed.ownMechanism && closed.context.nativeOpenState() >= 0) beginProviderClose(closed.context.position(), closed.profile.id());
    }

    /**
     * An existing entry for the same profile is kept, so its gate keeps its confirmation and
     * timing. An entry for another profile is replaced with a fresh gate.
     */
    private static void beginProviderClose(BlockPos pos, String profileId) {
        Minecraft minecraft = Minecraft.getInstance();
        FurnitureProfile profile = ProfileRegistry.clientGet(profileId);
        if (minecraft.level == null || profile == null || IntegrationRegistry.ownMechanism(Identifier.parse(profile.blockId()))) return;
        if (closingLevel != minecraft.level) clearNativeClosing();
        closingLevel = minecraft.level;
        NATIVE_CLOSING.compute(pos.asLong(), (key, current) -> current != null && current.profile.equals(profileId) ? current : new NativeClose(profileId, new NativeClosingGate()));
        MeshHandoff.watchNative(pos);
    }

    /**
     * Marking the matching session stops presentationClosed from starting a second close.
     * closing=true confirms the gate; closing=false drops the entry and the watch.
     */
    private static void closed(NativeClosePayload payload) {
        if (session != null && session.context.position().equals(payload.position()) && session.profile.id().equals(payload.profileId()))
            session.closingStarted = true;
        beginProviderClose(payload.position(), payload.profileId());
        NativeClose close = NATIVE_CLOSING.get(payload.position().asLong());
        if (close == null || !close.profile.equals(payload.profileId())) return;
        if (payload.closing()) close.gate.confirm();
        else {
            NATIVE_CLOSING.remove(payload.position().asLong());
            unwatchIfUnused(payload.position());
        }
    }

    /**
     * Iterates over a copy because entries are removed while looping. remove(key, value) leaves
     * alone any entry that beginProviderClose replaced in the meantime.
     */
    private static void tickNativeClosing(Minecraft minecraft) {
        if (minecraft.level == null) return;
        long now = System.nanoTime();
        for (Map.Entry<Long, NativeClose> entry : new ArrayList<>(NATIVE_CLOSING.entrySet())) {
            BlockPos pos = BlockPos.of(entry.getKey());
            NativeClose close = entry.getValue();
            FurnitureProfile profile = ProfileRegistry.clientGet(close.profile);
            FurnitureProfile live = ProfileRegistry.clientForState(minecraft.level.getBlockState(pos));
            if (profile == null || live == null || !live.id().equals(profile.id())) {
                if (NATIVE_CLOSING.remove(entry.getKey(), close)) unwatchIfUnused(pos);
                continue;
            }
            BlockState state = minecraft.level.getBlockState(pos);
            Property<?> openProperty = state.getBlock().getStateDefinition().getProperty("open");
            // Counts as closed only when the block has an "open" property holding Boolean false;
            // blocks without such a property never report closed here.
            boolean closedState = openProperty != null && state.getValue(openProperty) instanceof Boolean open && !open;
            // The gate succeeds once the closed state has been shown on consecutive frames for 300
            // ms. For example, frames at 0, 100, 200 and 300 ms finish it, while a gap over 250 ms
            // restarts timing from the frame after the gap.
            if (close.gate.frame(closedState && MeshHandoff.nativeStateDisplayed(pos, state), now) && NATIVE_CLOSING.remove(entry.getKey(), close))
                unwatchIfUnused(pos);
        }
    }

    /**
     * Stops watching only when no closing entry, no session without its own mechanism and no
     * anticipation still uses the position.
     */
    private static void unwatchIfUnused(BlockPos pos) {
        if (!NATIVE_CLOSING.containsKey(pos.asLong()) && (session == null || session.ownMechanism || !session.context.position().equals(pos))
            && (anticipated == null || !anticipated.position().equals(pos))) MeshHandoff.unwatchNative(pos);
    }

    /**
     * Unwatches every closing position before clearing the map.
     */
    private static void clearNativeClosing() {
        for (Long key : new ArrayList<>(NATIVE_CLOSING.keySet())) MeshHandoff.unwatchNative(BlockPos.of(key));
        NATIVE_CLOSING.clear(); closingLevel = null;
    }

    /**
     * Each time the session's original screen initialises, an 84×20 "interior" button is added
     * near its centre, kept at least 4 pixels from the top-left edges, and it switches back to the
     * interior view.
     */
    private static void screenInitialized(ScreenEvent.Init.Post event) {
        if (restoringOriginal || session == null || event.getScreen() != session.originalScreen
            || !FurnitureClient.guiSupports(session.context.position(), session.profile.id())) return;
        Screen screen = event.getScreen();
        event.addListener(Button.builder(Component.translatable("button.b7_loot.interior"), button -> showInterior())
            .bounds(Math.max(4, screen.width / 2 - 42), Math.max(4, screen.height / 2 - 132), 84, 20).build());
    }

    private record NativeClose(String profile, NativeClosingGate gate) {}
    private record AnticipatedUse(BlockPos position, String profile) {}

    /**
     * Links the server's context, the profile, the original screen and its menu, and holds a copy
     * of the menu's slot list for later restoring.
     */
    static final class Session {
        final NativeContextPayload context; final FurnitureProfile profile;
        final AbstractContainerScreen<?> originalScreen; final AbstractContainerMenu menu;
        final List<Slot> originalSlots; final NativeMenuBinding.Presentation binding; final NativeOpeningGate openingGate = new NativeOpeningGate(); final boolean ownMechanism; boolean closingStarted;
        Session(NativeContextPayload context, FurnitureProfile profile, AbstractContainerScreen<?> screen, NativeMenuBinding.Presentation binding) {
            this.context = context; this.profile = profile; originalScreen = screen; menu = screen.getMenu(); originalSlots = List.copyOf(menu.slots); this.binding = binding;
            ownMechanism = IntegrationRegistry.ownMechanism(Identifier.parse(profile.blockId()));
            if (!ownMechanism) MeshHandoff.watchNative(context.position());
        }
        /**
         * Writes the copied slots back by index, undoing any replacement made in the live slot
         * list.
         */
        void restoreSlots() { for (int index = 0; index < originalSlots.size(); index++) menu.slots.set(index, originalSlots.get(index)); }
        /**
         * Restores the slots, then drops the position's watch unless something else still needs
         * it.
         */
        void release() { restoreSlots(); if (!ownMechanism) NativeFurnitureClient.unwatchIfUnused(context.position()); }
    }
}
