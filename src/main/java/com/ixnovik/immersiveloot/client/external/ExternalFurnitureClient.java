/*
 * Swaps container screens that open for supported furniture for an ExternalFurnitureScreen once
 * the server sends matching context. anticipateCurrentTarget arms the opening gate, and
 * screenOpening then hides a qualifying incoming screen behind an ExternalPendingScreen. Context
 * payloads, decline payloads and each client tick drive that pending screen through prepare toward
 * one of three ends: presenting, restoring the original screen, or closing. All state is static
 * and shared: the gate, the pending context, its cached preparation and the live Session. Every
 * screen change this class makes runs with replacing set, and releasing a Session puts the menu's
 * original slots back.
 */
package com.ixnovik.immersiveloot.client.external;

import com.ixnovik.immersiveloot.ExternalFurnitureContextPayload;
import com.ixnovik.immersiveloot.ExternalFurnitureDeclinePayload;
import com.ixnovik.immersiveloot.FurnitureMenu;
import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.Network;
import com.ixnovik.immersiveloot.ProfileRegistry;
import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.ixnovik.immersiveloot.adapter.doomsday.AcrateNativeAdapter;
import com.ixnovik.immersiveloot.adapter.refurbished.RefurbishedAdapter;
import com.ixnovik.immersiveloot.adapter.refurbished.client.NativeFurnitureScreen;
import com.ixnovik.immersiveloot.client.FurnitureClient;
import com.ixnovik.immersiveloot.client.FurnitureScreen;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

@EventBusSubscriber(modid = "b7_loot", value = Dist.CLIENT)
public final class ExternalFurnitureClient {
    /**
     * Opening state keyed by menu id. Its answers decide whether an incoming screen is
     * intercepted, kept waiting, presented or restored.
     */
    private static final ExternalOpeningGate OPENING = new ExternalOpeningGate();
    private static boolean installed;
    // Set while this class swaps screens itself, so screenOpening ignores the change.
    private static boolean replacing;
    /**
     * Counts client ticks during which the gate stays active with no pending screen shown. Past 60
     * the opening is dropped.
     */
    private static int anticipationTicks;
    /**
     * Latest server context for the expected menu. It is cleared whenever an opening is re-armed,
     * passed through, presented or cleared.
     */
    private static ExternalFurnitureContextPayload pendingContext;
    /**
     * Cached prepare result, reused only for the very same pendingContext object, compared by
     * identity.
     */
    private static Prepared prepared;
    /**
     * The presented replacement, if any.
     */
    private static Session session;

    private ExternalFurnitureClient() {}

    @SubscribeEvent
    public static void setup(RegisterMenuScreensEvent event) {
        // Keeps the receivers and listeners from being registered twice if the screen registration
        // event fires again.
        if (!installed) {
            installed = true;
            Network.externalContextReceiver = ExternalFurnitureClient::context;
            Network.externalDeclineReceiver = ExternalFurnitureClient::decline;
            ExternalBulkControlsBridge.install();
            NeoForge.EVENT_BUS.addListener(ExternalFurnitureClient::tick);
            NeoForge.EVENT_BUS.addListener(ExternalFurnitureClient::screenOpening);
        }
    }

    /**
     * Arms the gate only when a player and level exist, no screen is open, and the crosshair is on
     * a block that is not the world border. Otherwise it returns false and leaves all state alone.
     * Arming drops any earlier context and preparation and restarts the timeout.
     */
    public static boolean anticipateCurrentTarget() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null || client.gui.screen() != null
                || !(client.hitResult instanceof BlockHitResult target)
                || target.getType() != HitResult.Type.BLOCK || target.isWorldBorderHit()) return false;
        OPENING.anticipate();
        anticipationTicks = 0;
        pendingContext = null;
        prepared = null;
        return true;
    }

    /**
     * Intercepts container screens as they open, letting this class's own screens through
     * untouched.
     */
    private static void screenOpening(ScreenEvent.Opening event) {
        if (replacing || event.getNewScreen() instanceof ExternalPendingScreen
                || event.getNewScreen() instanceof ExternalFurnitureScreen
                || !(event.getNewScreen() instanceof AbstractContainerScreen<?> incoming)) return;
        Minecraft client = Minecraft.getInstance();
        AbstractContainerMenu menu = incoming.getMenu();
        // A menu counts as managed when it is this mod's furniture menu or screen, any
        // net.minecraft menu, or a native provider menu that matches the targeted block.
        boolean managed = menu instanceof FurnitureMenu
                || incoming instanceof FurnitureScreen
                || incoming instanceof NativeFurnitureScreen
                || vanillaMenu(menu) || nativeProviderMenu(client, menu);
        // On pass-through the cached context is dropped. Otherwise the screen is held behind a
        // pending screen only when it belongs to the player's current non-inventory container; any
        // other case abandons the opening.
        if (OPENING.opening(menu.containerId, managed) == ExternalOpeningGate.Opening.PASS_THROUGH) {
            pendingContext = null;
            prepared = null;
        } else if (client.player != null && menu != client.player.inventoryMenu
                && client.player.containerMenu == menu) {
            anticipationTicks = 0;
            event.setNewScreen(new ExternalPendingScreen(incoming));
        } else {
            clearOpening();
        }
    }

    /**
     * Context for a menu the gate is not expecting is ignored. An accepted context replaces the
     * old one, invalidates the cached preparation and tries to present at once.
     */
    private static void context(ExternalFurnitureContextPayload context) {
        if (OPENING.expects(context.menuId())) {
            pendingContext = context;
            prepared = null;
            tryPresent();
        }
    }

    private static void decline(ExternalFurnitureDeclinePayload payload) {
        Minecraft client = Minecraft.getInstance();
        // A no-menu decline matters only if the gate accepts it. A shown pending screen then goes
        // back to the original; otherwise the opening is just cleared.
        if (payload.noMenu()) {
            if (!OPENING.declineNoMenu()) return;
            if (client.gui.screen() instanceof ExternalPendingScreen pending) restoreOriginal(pending);
            else clearOpening();
            return;
        }
        Session active = session;
        // A decline for the menu of an already presented session, whose container is still open,
        // falls back to the original screen.
        if (active != null && active.context.menuId() == payload.menuId()
                && client.player != null && client.player.containerMenu == active.menu) {
            failOpen(active);
            return;
        }
        // Otherwise the original is restored only if the gate accepts the decline and the pending
        // screen is for that same menu id.
        if (!OPENING.decline(payload.menuId())
                || !(client.gui.screen() instanceof ExternalPendingScreen pending)
                || pending.original.getMenu().containerId != payload.menuId()) return;
        restoreOriginal(pending);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Ends the session once its container is no longer open or the visible screen no longer
        // presents it. The field is cleared before release.
        if (session != null && (client.player == null || client.player.containerMenu != session.menu
                || !(client.gui.screen() instanceof ExternalFurnitureScreen screen) || !screen.presents(session))) {
            Session ended = session;
            session = null;
            ended.release();
        }
        if (client.gui.screen() instanceof ExternalPendingScreen pending) {
            AbstractContainerMenu original = pending.original.getMenu();
            // The container changed or closed while waiting, so the pending screen is closed
            // without being intercepted.
            if (client.player == null || client.player.containerMenu != original) {
                clearOpening();
                replacing = true;
                try { client.gui.setScreen(null); } finally { replacing = false; }
                return;
            }
            Preparation preparation = prepare(pending);
            if (preparation == Preparation.INVALID) {
                restoreOriginal(pending);
                return;
            }
            // ABSENT counts as not available. VALID is ready only when the target compartment
            // reports ready. Gate answers other than the three handled keep waiting.
            boolean available = preparation == Preparation.VALID;
            boolean ready = available && compartmentReady(prepared);
            switch (OPENING.advance(original.containerId, available, ready)) {
                case PRESENT -> present(pending, prepared);
                case RESTORE -> restoreOriginal(pending);
                case ABANDON -> {
                    clearOpening();
                    replacing = true;
                    try { client.gui.setScreen(null); } finally { replacing = false; }
                }
                default -> { }
            }
        } else if (OPENING.active() && ++anticipationTicks > 60) {
            clearOpening();
        }
    }

    /**
     * Immediate path taken when context arrives. It presents only if a pending screen is up and
     * the preparation is VALID and ready; ABSENT is left for tick to retry.
     */
    private static void tryPresent() {
        if (!(Minecraft.getInstance().gui.screen() instanceof ExternalPendingScreen pending)) return;
        Preparation preparation = prepare(pending);
        if (preparation == Preparation.INVALID) restoreOriginal(pending);
        else if (preparation == Preparation.VALID && compartmentReady(prepared)) {
            OPENING.complete();
            present(pending, prepared);
        }
    }

    /**
     * Checks the context against the pending menu and the live world. ABSENT means no matching
     * context yet, INVALID means the swap must be abandoned, and VALID caches a Prepared.
     */
    private static Preparation prepare(ExternalPendingScreen pending) {
        ExternalFurnitureContextPayload context = pendingContext;
        if (context == null || context.menuId() != pending.original.getMenu().containerId) return Preparation.ABSENT;
        if (prepared != null && prepared.context() == context) return Preparation.VALID;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null
                || client.player.containerMenu != pending.original.getMenu()) return Preparation.INVALID;
        FurnitureProfile profile = ProfileRegistry.clientGet(context.profileId());
        if (profile == null || context.compartment() < 0
                || context.compartment() >= profile.compartments().size()) return Preparation.INVALID;
        // The block at the context position must still resolve to the same profile, and the client
        // must support a GUI and a model for that compartment.
        FurnitureProfile live = ProfileRegistry.clientForState(client.level.getBlockState(context.position()));
        if (live == null || !live.id().equals(profile.id())
                || !FurnitureClient.guiSupports(context.position(), profile.id())
                || FurnitureClient.guiModel(profile.id(), context.compartment()) == null) return Preparation.INVALID;
        // The mechanism is read from the presentation compartment, not the raw one, and the open
        // and shared mechanisms are refused.
        int representative = profile.presentationCompartment(context.compartment());
        String mechanism = profile.compartments().get(representative).mechanism();
        if (mechanism.equals("open") || mechanism.equals("shared")) return Preparation.INVALID;
        // Checks the pending menu's slots against the storage and player slot lists from the
        // context. An empty result rejects the swap.
        Optional<ExternalMenuBinding.Presentation> binding = ExternalMenuBinding.validate(
                pending.original.getMenu().slots, context.storageMenuSlots(), context.playerMenuSlots(),
                client.player.getInventory());
        if (binding.isEmpty()) return Preparation.INVALID;
        prepared = new Prepared(context, profile, binding.orElseThrow());
        return Preparation.VALID;
    }

    private static boolean compartmentReady(Prepared value) {
        return FurnitureClient.compartmentReady(
                value.context().position(), value.profile().id(),
                value.profile().presentationCompartment(value.context().compartment()));
    }

    private static void present(ExternalPendingScreen pending, Prepared value) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.player.containerMenu != pending.original.getMenu()) {
            clearOpening();
            return;
        }
        Session next = new Session(value.context(), value.profile(), pending.original, value.binding());
        ExternalFurnitureScreen replacement;
        // The replacement is built before the old session is released. If construction throws,
        // only the new session is released, which restores the slots, and the original screen
        // comes back.
        try {
            replacement = new ExternalFurnitureScreen(next, client.player.getInventory(), pending.original.getTitle());
        } catch (RuntimeException | LinkageError failure) {
            next.release();
            restoreOriginal(pending);
            return;
        }
        if (session != null) session.release();
        session = next;
        pendingContext = null;
        prepared = null;
        replacing = true;
        // The finally block resets replacing even if setScreen throws, so later screen events are
        // not ignored.
        try { client.gui.setScreen(replacement); } finally { replacing = false; }
    }

    /**
     * Clears the opening first. It then shows the original if its container is still the open one,
     * or closes the screen otherwise.
     */
    private static void restoreOriginal(ExternalPendingScreen pending) {
        Minecraft client = Minecraft.getInstance();
        clearOpening();
        if (client.player == null || client.player.containerMenu != pending.original.getMenu()) {
            replacing = true;
            try { client.gui.setScreen(null); } finally { replacing = false; }
            return;
        }
        replacing = true;
        try { client.gui.setScreen(pending.original); } finally { replacing = false; }
    }

    /**
     * Called when a pending screen closes. It clears only if the gate still holds that menu id, so
     * a newer opening survives.
     */
    static void pendingClosed(AbstractContainerMenu menu) {
        if (OPENING.holds(menu.containerId)) clearOpening();
    }

    /**
     * A second release has no further effect, so this can follow tick or failOpen having already
     * released the session.
     */
    static void presentationRemoved(Session ending) {
        ending.release();
        if (session == ending) session = null;
    }

    /**
     * True only during a swap by this class, for an ExternalFurnitureScreen on the live session's
     * menu.
     */
    public static boolean replacingSameMenu(Object candidate) {
        return replacing && session != null && candidate instanceof ExternalFurnitureScreen screen
                && screen.getMenu() == session.menu;
    }

    static void failOpen(Session active) {
        Minecraft client = Minecraft.getInstance();
        if (session != active || client.player == null
                || client.player.containerMenu != active.menu) return;
        // Slots are put back before the original screen is shown.
        active.restoreSlots();
        replacing = true;
        try { client.gui.setScreen(active.originalScreen); } finally { replacing = false; }
        // The screen change may already have ended the session, for example through
        // presentationRemoved, so the session is checked again before release.
        if (session == active) {
            session = null;
            active.release();
        }
    }

    private static void clearOpening() {
        OPENING.clear();
        anticipationTicks = 0;
        pendingContext = null;
        prepared = null;
    }

    private static boolean vanillaMenu(AbstractContainerMenu menu) {
        return menu.getClass().getName().startsWith("net.minecraft.");
    }

    private static boolean nativeProviderMenu(Minecraft client, AbstractContainerMenu menu) {
        if (client.level == null || client.player == null
                || !(client.hitResult instanceof BlockHitResult target) || target.getType() != HitResult.Type.BLOCK
                || target.isWorldBorderHit()) return false;
        BlockPos pos = target.getBlockPos();
        FurnitureProfile profile = ProfileRegistry.clientForState(client.level.getBlockState(pos));
        if (profile == null) return false;
        Identifier block = BuiltInRegistries.BLOCK.getKey(client.level.getBlockState(pos).getBlock());
        if (!IntegrationRegistry.nativeInventory(block)) return false;
        // Capacity is known only for single-compartment profiles: one compartment of 27 slots
        // gives 27. Multi-compartment profiles give -1, which no chest row count can match.
        int capacity = profile.compartments().size() == 1 ? profile.compartments().getFirst().slots() : -1;
        String id = block.toString();
        if (AcrateNativeAdapter.isCrateId(id)) {
            // Ids the crate adapter recognises need a one-row generic chest menu and a 9-slot
            // profile.
            return menu instanceof ChestMenu chest && menu.getType() == MenuType.GENERIC_9x1
                    && chest.getRowCount() == 1 && capacity == 9;
        }
        if (RefurbishedAdapter.nativeNamespace(id)) {
            // For the other native namespace, a chest must hold exactly capacity slots, for
            // example 3 rows × 9 = 27. A non-chest menu matches by its class package instead.
            return menu instanceof ChestMenu chest ? chest.getRowCount() * 9 == capacity
                    : menu.getClass().getName().startsWith("com.mrcrayfish.furniture.refurbished.inventory.");
        }
        return false;
    }

    /**
     * ABSENT means keep waiting, INVALID means restore the original, and VALID means a Prepared is
     * cached.
     */
    private enum Preparation { ABSENT, INVALID, VALID }
    private record Prepared(ExternalFurnitureContextPayload context, FurnitureProfile profile,
                            ExternalMenuBinding.Presentation binding) {}

    /**
     * Holds one presented swap plus a snapshot of the menu's slot list, so later changes to
     * menu.slots can be undone.
     */
    static final class Session {
        final ExternalFurnitureContextPayload context;
        final FurnitureProfile profile;
        final AbstractContainerScreen<?> originalScreen;
        final AbstractContainerMenu menu;
        final List<Slot> originalSlots;
        final ExternalMenuBinding.Presentation binding;
        private boolean released;

        Session(ExternalFurnitureContextPayload context, FurnitureProfile profile,
                AbstractContainerScreen<?> originalScreen,
                ExternalMenuBinding.Presentation binding) {
            this.context = context;
            this.profile = profile;
            this.originalScreen = originalScreen;
            this.menu = originalScreen.getMenu();
            // The snapshot is taken at construction, before the replacement screen is built.
            this.originalSlots = List.copyOf(menu.slots);
            this.binding = binding;
        }

        void restoreSlots() {
            // If the slot count changed since the snapshot, nothing is restored.
            if (menu.slots.size() != originalSlots.size()) return;
            for (int index = 0; index < originalSlots.size(); index++) {
                menu.slots.set(index, originalSlots.get(index));
            }
        }

        void release() {
            // The flag limits release to one restore.
            if (released) return;
            released = true;
            restoreSlots();
        }
    }
}
