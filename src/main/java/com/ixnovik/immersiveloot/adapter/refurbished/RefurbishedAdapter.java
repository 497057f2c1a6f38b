/*
 * Links optional furniture mods to the loot services. At install, each loaded provider's block
 * entity base class and its isMatchingContainerMenu method are looked up by reflection, and an
 * adapter is registered for each provider found. When a server menu opens, the adapter finds the
 * single native block entity behind it, checks profile, menu ownership and validity, maps every
 * native container slot to a menu index, generates loot, records the menu in OPENED_MENUS and
 * sends a NativeContextPayload. On close it drops that record and, where the provider overrides
 * its open and close hooks, sends a NativeClosePayload. The client receivers are static consumers
 * that do nothing until replaced.
 */
package com.ixnovik.immersiveloot.adapter.refurbished;

import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.FurnitureService;
import com.ixnovik.immersiveloot.ImmersiveLootMod;
import com.ixnovik.immersiveloot.MachineLoot;
import com.ixnovik.immersiveloot.NativeLootService;
import com.ixnovik.immersiveloot.ProfileRegistry;
import com.ixnovik.immersiveloot.ServerCompatibility;
import com.ixnovik.immersiveloot.adapter.ContentAdapter;
import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Reflective bridge for Refurbished BasicLootBlockEntity and B7 StorageBlockEntity. Their inventories
 * are RandomizableContainerBlockEntity containers that remain provider-owned; the entity's
 * isMatchingContainerMenu proves menu ownership.
 */
public final class RefurbishedAdapter implements ContentAdapter {

    /**
     * These ids serve both as ModList ids and as block id namespaces in nativeNamespace.
     */
    public static final String MOD_ID = "refurbished_furniture";
    public static final String DTC_FURNITURE = "b7_furniture";

    private record Provider(String modId, Class<?> base, Method matchingMenu) {}

    /**
     * Filled by tryProvider in registration order, so provider lookup tries the Refurbished base
     * first.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();
    /**
     * Guards listener setup so the game-bus listeners are added at most once, and only after a
     * provider resolved.
     */
    private static boolean installed;
    private final String modId;

    private RefurbishedAdapter(String modId) { this.modId = modId; }

    @Override public String modId() { return modId; }
    /**
     * The colon is part of the prefix, so "refurbished_furniture:drawer" matches but
     * "refurbished_furniture_extra:drawer" does not.
     */
    public static boolean nativeNamespace(String id) {
        return id.startsWith(MOD_ID + ":") || id.startsWith(DTC_FURNITURE + ":");
    }

    @Override
    public boolean usesNativeInventory() { return true; }

    @Override public boolean usesNativeInventory(Identifier block) {
        return MachineLoot.nativeInventory(block);
    }

    public static void install(IEventBus modBus) {
        // The payload listener is added before the installed check, so each call adds it to the
        // given mod bus.
        modBus.addListener(RefurbishedAdapter::registerPayloads);
        if (installed) return;
        tryProvider(MOD_ID, "com.mrcrayfish.furniture.refurbished.blockentity.BasicLootBlockEntity");
        tryProvider(DTC_FURNITURE, "de.morau.dtcfurniture.blockentity.StorageBlockEntity");
        if (!PROVIDERS.isEmpty()) {
            installed = true;
            NeoForge.EVENT_BUS.addListener(RefurbishedAdapter::opened);
            NeoForge.EVENT_BUS.addListener(RefurbishedAdapter::closed);
            // Clears per-server state on stop, so mismatch warnings can repeat on the next server
            // and no stale menu records remain.
            NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> { WARNED.clear(); OPENED_MENUS.clear(); });
        }
    }

    private static void tryProvider(String modId, String entityClass) {
        // A mod that is not loaded is skipped silently, without a warning.
        if (!ModList.get().isLoaded(modId)) return;
        try {
            // The class is loaded without being initialized; it must extend
            // RandomizableContainerBlockEntity so later casts to Container hold.
            var base = Class.forName(entityClass, false, RefurbishedAdapter.class.getClassLoader());
            if (!RandomizableContainerBlockEntity.class.isAssignableFrom(base)) {
                throw new IllegalStateException("Unsupported native container base");
            }
            // getMethod finds public methods, including inherited ones, with exactly this
            // parameter type; a missing method lands in the catch and skips the provider.
            PROVIDERS.add(new Provider(modId, base, base.getMethod(
                    "isMatchingContainerMenu", AbstractContainerMenu.class)));
            IntegrationRegistry.register(new RefurbishedAdapter(modId));
            LogUtils.getLogger().info("DTC Immersive Loot: {} native-container contract available; "
                    + "inventories remain provider-owned", modId);
        } catch (LinkageError | RuntimeException | ReflectiveOperationException error) {
            LogUtils.getLogger().warn("DTC Immersive Loot: {} adapter unavailable; original furniture "
                    + "remains intact ({})", modId, error.toString());
        }
    }

    private static Provider provider(BlockEntity entity) {
        if (entity == null) return null;
        // Returns the first provider whose base the entity is an instance of, or null for other
        // entities.
        for (Provider provider : PROVIDERS) if (provider.base().isInstance(entity)) return provider;
        return null;
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Registers both payloads under protocol version "1"; each handler queues the receiver
        // through enqueueWork instead of calling it directly.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(NativeContextPayload.TYPE, NativeContextPayload.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> contextReceiver.accept(packet)));
        registrar.playToClient(NativeClosePayload.TYPE, NativeClosePayload.STREAM_CODEC,
                (packet, context) -> context.enqueueWork(() -> closeReceiver.accept(packet)));
    }

    public static boolean isNative(BlockEntity entity) { return provider(entity) != null; }

    /** The native block entity at pos as a container, or null for other entities. */
    public static Container nativeContainer(ServerLevel level, BlockPos pos) {
        // The cast holds because every provider base extends RandomizableContainerBlockEntity.
        return isNative(level.getBlockEntity(pos)) ? (Container) level.getBlockEntity(pos) : null;
    }

    /**
     * Profile ids already warned about, so each mismatch is logged once per server run.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * Keyed by menu instance, so two menus that compare equal still get separate records.
     */
    private static final Map<AbstractContainerMenu, OpenedMenu> OPENED_MENUS =
            new IdentityHashMap<>();
    public static Consumer<NativeContextPayload> contextReceiver = packet -> {};
    public static Consumer<NativeClosePayload> closeReceiver = packet -> {};

    /** The furniture context a native container genuinely belongs to, if one exists. */
    public static FurnitureProfile profile(BlockEntity entity) {
        // A removed entity yields null, as does any profile that is missing, outside the two
        // namespaces, unsupported by the server or blacklisted.
        if (!isNative(entity) || entity.isRemoved()) return null;
        FurnitureProfile profile = ProfileRegistry.forState(entity.getBlockState());
        if (profile == null || !nativeNamespace(profile.blockId())
                || !ServerCompatibility.supports(profile.id())
                || ImmersiveLootMod.BLACKLIST.get().contains(profile.blockId())) return null;
        // The profile must have exactly one compartment matching the native capacity; otherwise the
        // original menu and sounds are kept.
        if (profile.compartments().size() != 1
                || profile.compartments().getFirst().slots() != ((Container) entity).getContainerSize()) {
            // For example, a single 9-slot compartment against a 27-slot container returns null,
            // logging only on the first such call for that profile id.
            if (WARNED.add(profile.id())) LogUtils.getLogger().warn(
                    "DTC Immersive Loot: {} native capacity/profile mismatch; original menu and sounds retained",
                    profile.id());
            return null;
        }
        return profile;
    }

    /** Whether the entity is a plain rowed/storage block entity of a supported provider. */
    public static boolean isPlainStorage(BlockEntity entity) {
        // Walks the superclass chain comparing names, so subclasses match and the check needs no
        // loaded reference to either class.
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("com.mrcrayfish.furniture.refurbished.blockentity."
                    + "RowedStorageBlockEntity")
                    || type.getName().equals("de.morau.dtcfurniture.blockentity.StorageBlockEntity")) {
                return true;
            }
        }
        return false;
    }

    /** The provider-owned postcondition for one native furniture delivery. */
    public static boolean nativeMenuMatches(BlockEntity entity, AbstractContainerMenu menu) {
        Provider provider = provider(entity);
        if (provider == null || menu == null) return false;
        try {
            // The provider's own check decides ownership; a null or non-Boolean result, or any
            // exception, including one thrown inside the method, counts as no match.
            return Boolean.TRUE.equals(provider.matchingMenu().invoke(entity, menu));
        } catch (RuntimeException | ReflectiveOperationException unavailable) {
            return false;
        }
    }

    /** Whether the menu is a tracked native menu in the player's level. */
    public static boolean tracks(ServerPlayer player, AbstractContainerMenu menu) {
        OpenedMenu opened = OPENED_MENUS.get(menu);
        // Levels are compared by reference, so a record made in another dimension does not count.
        return opened != null && opened.level == player.level();
    }

    /**
     * Whether the slot belongs to the native container of the player's current, tracked menu.
     */
    public static boolean nativeStorageSlot(
            ServerPlayer player, AbstractContainerMenu menu, Slot slot) {
        OpenedMenu opened = OPENED_MENUS.get(menu);
        // The slot must be the exact object at its own index in the player's current, tracked
        // menu, and in the same level where the menu was recorded.
        if (opened == null || opened.level != player.level() || player.containerMenu != menu
                || slot.index < 0 || slot.index >= menu.slots.size() || menu.slots.get(slot.index) != slot) {
            return false;
        }
        // The block entity is fetched again, so a removed or replaced entity at that position
        // fails the identity check against slot.container.
        BlockEntity entity = opened.level.getBlockEntity(opened.position);
        return entity != null && isNative(entity) && slot.container == entity
                && slot.getContainerSlot() >= 0
                && slot.getContainerSlot() < ((Container) entity).getContainerSize();
    }

    private static void opened(PlayerContainerEvent.Open open) {
        if (!(open.getEntity() instanceof ServerPlayer player)) return;
        AbstractContainerMenu menu = open.getContainer();
        // Only menus exposing exactly one native block entity are handled.
        Set<BlockEntity> nativeContainers = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Slot slot : menu.slots) {
            if (slot.container instanceof BlockEntity entity && isNative(entity)) {
                nativeContainers.add(entity);
            }
        }
        if (nativeContainers.size() != 1) return;
        BlockEntity entity = nativeContainers.iterator().next();
        FurnitureProfile profile = profile(entity);
        if (profile == null || !nativeMenuMatches(entity, menu)) return;
        // Player validity and menu validity are both required before any loot is generated.
        if (!FurnitureService.valid(player, entity.getBlockPos(), profile) || !menu.stillValid(player)) return;
        int capacity = ((Container) entity).getContainerSize();
        // For a 27-slot container whose slots sit at menu indexes 0..26, menuSlots becomes
        // [0..26]; a duplicate or out-of-range logical slot, or a gap, abandons the open.
        Integer[] menuSlots = new Integer[capacity];
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            if (slot.container != entity) continue;
            int logicalSlot = slot.getContainerSlot();
            if (logicalSlot < 0 || logicalSlot >= capacity || menuSlots[logicalSlot] != null) return;
            menuSlots[logicalSlot] = index;
        }
        if (Arrays.stream(menuSlots).anyMatch(Objects::isNull)) return;
        // When ensureGenerated returns true, the whole menu state is resent so the client sees the
        // container's current contents.
        if (NativeLootService.ensureGenerated(
                player, entity.getBlockPos(), profile, (Container) entity)) menu.broadcastFullState();
        // An "open" property only counts when the provider declares its own open/close transition.
        Property<?> openProperty =
                entity.getBlockState().getBlock().getStateDefinition().getProperty("open");
        // Both the property and overridden hooks are needed; an "open" property alone still yields
        // -1.
        boolean nativeOpenTransition = openProperty != null
                && declaresNativeOpenTransition(entity.getClass(), provider(entity).base());
        // Only 1 or -1 are produced here, never 0.
        int nativeOpenState = requiredOpenState(openProperty != null, nativeOpenTransition);
        // closingPacketAllowed reuses nativeOpenTransition, so only menus whose providers override
        // their hooks get a close packet later.
        OPENED_MENUS.put(menu, new OpenedMenu(player.level(), entity.getBlockPos().immutable(),
                profile.id(), nativeOpenTransition));
        NativeLootService.track(player, entity.getBlockPos(), profile, (Container) entity, menu);
        // menuSlots was checked for nulls above, so List.of accepts it.
        PacketDistributor.sendToPlayer(player, new NativeContextPayload(
                menu.containerId, entity.getBlockPos(), profile.id(), List.of(menuSlots), nativeOpenState));
    }

    /** -1 when no open state is required; 1 when the provider declares its own open transition. */
    static int requiredOpenState(boolean hasOpenProperty, boolean providerDeclaredTransition) {
        // For example, (true, false) gives -1 and only (true, true) gives 1.
        return hasOpenProperty && providerDeclaredTransition ? 1 : -1;
    }

    /** Whether the entity class overrides both onOpen and onClose of the provider base. */
    static boolean declaresNativeOpenTransition(Class<?> entityClass, Class<?> provider) {
        // The entity class must be the provider base or a subclass of it; otherwise the answer is
        // false without reflection.
        if (entityClass == null || provider == null || !provider.isAssignableFrom(entityClass)) {
            return false;
        }
        try {
            Method opened = entityClass.getMethod("onOpen", Level.class, BlockPos.class, BlockState.class);
            Method closed = entityClass.getMethod("onClose", Level.class, BlockPos.class, BlockState.class);
            // getMethod returns the most specific public override, so each hook must be declared
            // below the provider base, in the entity class or a superclass between them.
            return opened.getDeclaringClass() != provider && closed.getDeclaringClass() != provider;
        } catch (LinkageError | RuntimeException | ReflectiveOperationException unavailable) {
            return false;
        }
    }

    private static void closed(PlayerContainerEvent.Close close) {
        if (!(close.getEntity() instanceof ServerPlayer player)) return;
        // Loot tracking is told about every server-side close, before and regardless of whether
        // this adapter recorded the menu.
        NativeLootService.closed(close.getContainer());
        OpenedMenu opened = OPENED_MENUS.remove(close.getContainer());
        if (opened == null) return;
        // The record is already removed, so a level mismatch ends tracking without a packet.
        if (player.level() != opened.level) return;
        if (!opened.closingPacketAllowed) return;
        BlockState state = opened.level.getBlockState(opened.position);
        Property<?> open =
                state.getBlock().getStateDefinition().getProperty("open");
        boolean closingState = requiredClosingState(
                open != null && state.getValue(open) instanceof Boolean value ? value : null);
        PacketDistributor.sendToPlayer(player, new NativeClosePayload(
                opened.position, opened.profileId, closingState));
    }

    /** True only when the provider's open property is known to be false. */
    static boolean requiredClosingState(Boolean providerStateIsClosed) {
        // For example, an open value of false gives true, while true or an unknown state gives
        // false.
        return Boolean.FALSE.equals(providerStateIsClosed);
    }

    /**
     * Per-menu record from opening: where the container stood, which profile matched, and whether
     * a close packet may follow.
     */
    private record OpenedMenu(ServerLevel level, BlockPos position, String profileId,
                              boolean closingPacketAllowed) {}

    @Override
    public BlockPos anchor(BlockGetter level, BlockPos blockPos) {
        // Block anchoring is handed to MachineLoot unchanged.
        return MachineLoot.anchor(level, blockPos);
    }
}
