/*
 * Serves the loot key: it ray-casts from the player's eye and resolves the block under the
 * crosshair to a Target. It posts a synthetic right-click that other listeners can veto, re-checks
 * the player and target, and then opens through the furniture, lockpick, search or PreOpen paths.
 * A lowest-priority listener denies ordinary mouse use of the same containers, except for the
 * key's own event, which it recognises through LootKeyEventScope. The two lock-target methods
 * re-run the ray-cast so that a lockpick in progress can confirm its target is still in view and
 * still permitted.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.ixnovik.immersiveloot.adapter.doomsday.AcrateNativeAdapter;
import com.ixnovik.immersiveloot.adapter.refurbished.RefurbishedAdapter;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Opens the supported target under the crosshair through the normal server-side
 * container path.
 */
public final class LootKeyInteractionService {
    /**
     * Maps a block id to the simple class name expected under net.minecraft.world.level.block;
     * both the id and the block's exact runtime class must match, so a different class registered
     * under a vanilla id is not treated as vanilla.
     */
    private static final Map<String, String> VANILLA_CONTAINERS = Map.ofEntries(
            Map.entry("minecraft:chest", "ChestBlock"),
            Map.entry("minecraft:trapped_chest", "TrappedChestBlock"),
            Map.entry("minecraft:barrel", "BarrelBlock"),
            Map.entry("minecraft:hopper", "HopperBlock"),
            Map.entry("minecraft:dispenser", "DispenserBlock"),
            Map.entry("minecraft:dropper", "DropperBlock"),
            Map.entry("minecraft:ender_chest", "EnderChestBlock"),
            Map.entry("minecraft:brewing_stand", "BrewingStandBlock"),
            Map.entry("minecraft:furnace", "FurnaceBlock"),
            Map.entry("minecraft:blast_furnace", "BlastFurnaceBlock"),
            Map.entry("minecraft:smoker", "SmokerBlock"));
    /**
     * Seventeen ids, the plain box and sixteen colours; all of them are checked against the single
     * ShulkerBoxBlock class.
     */
    private static final Set<String> SHULKER_IDS = Set.of(
            "minecraft:shulker_box",
            "minecraft:white_shulker_box",
            "minecraft:orange_shulker_box",
            "minecraft:magenta_shulker_box",
            "minecraft:light_blue_shulker_box",
            "minecraft:yellow_shulker_box",
            "minecraft:lime_shulker_box",
            "minecraft:pink_shulker_box",
            "minecraft:gray_shulker_box",
            "minecraft:light_gray_shulker_box",
            "minecraft:cyan_shulker_box",
            "minecraft:purple_shulker_box",
            "minecraft:blue_shulker_box",
            "minecraft:brown_shulker_box",
            "minecraft:green_shulker_box",
            "minecraft:red_shulker_box",
            "minecraft:black_shulker_box");
    /**
     * Simple class names under the Refurbished block package; refurbishedContainer accepts them
     * only for ids in the refurbished_furniture namespace.
     */
    private static final Set<String> REFURBISHED_MENU_BLOCKS = Set.of(
            "CrateBlock", "DrawerBlock", "CoolerBlock",
            "WoodenStorageCabinetBlock", "ColouredKitchenStorageCabinetBlock", "WoodenKitchenStorageCabinetBlock",
            "ColouredKitchenDrawerBlock", "WoodenKitchenDrawerBlock",
            "FridgeBlock", "FreezerBlock", "MicrowaveBlock", "StoveBlock",
            "RecycleBinBlock");
    /**
     * Subset of the menu blocks whose open hit providerOpenHit turns to face away from the block's
     * facing; Crate, Cooler and RecycleBin keep the original hit.
     */
    private static final Set<String> REFURBISHED_FRONT_FACE_BLOCKS = Set.of(
            "DrawerBlock", "WoodenStorageCabinetBlock", "ColouredKitchenStorageCabinetBlock",
            "WoodenKitchenStorageCabinetBlock", "ColouredKitchenDrawerBlock", "WoodenKitchenDrawerBlock",
            "FridgeBlock", "FreezerBlock", "MicrowaveBlock", "StoveBlock");
    /**
     * Tolerance handed to FurnitureService.within when a hit on a vehicle falls outside every
     * compartment.
     */
    static final double VEHICLE_SELECTOR_MARGIN_PIXELS = 2.0D;

    /**
     * Sentinel compared by identity: it means "consume the key but open nothing", and both tryOpen
     * and sameLockTarget check for it before any of its fields could be used.
     */
    private static final Target DENIED = new Target(BlockPos.ZERO, null, null, -1, false);

    /**
     * addon is true for saved-inventory furniture opened by compartment through the furniture
     * services; otherwise the block is opened through its own use. compartment is 0 for those
     * targets and profile is null for vanilla or natively locked blocks.
     */
    record Target(BlockPos position, BlockState state, FurnitureProfile profile, int compartment, boolean addon) {
    }

    private LootKeyInteractionService() {
    }

    public static void install(IEventBus events) {
        // Lowest priority lets other listeners run first, so an event they have already canceled
        // is skipped by the check at the top of blockMouseLoot.
        events.addListener(EventPriority.LOWEST, LootKeyInteractionService::blockMouseLoot);
        FurnitureLockpickService.install(events);
        NativeSecureLocks.install(events);
        FurnitureSearchService.install(events);
    }

    public static boolean isKeyInteraction(PlayerInteractEvent.RightClickBlock event) {
        return LootKeyEventScope.isCurrent(event);
    }

    /**
     * Denies ordinary right-click block use on containers the key handles while leaving item use
     * alone; the key's own synthetic event passes untouched.
     */
    private static void blockMouseLoot(PlayerInteractEvent.RightClickBlock event) {
        if (isKeyInteraction(event) || event.isCanceled())
            return;
        Level level = event.getLevel();
        BlockPos anchor = IntegrationRegistry.anchor(level, event.getPos());
        BlockState state = level.getBlockState(anchor);
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String actualClass = state.getBlock().getClass().getName();
        boolean exactProfile = ProfileRegistry.forState(level, state) != null;
        boolean savedLoot = exactProfile && IntegrationRegistry.savedInventory(id);
        boolean nativeLoot = exactProfile && IntegrationRegistry.nativeInventory(id);
        // mouseLootContainer excludes furnaces, smokers and the brewing stand, so mouse use of
        // those stays open even though the key also handles them.
        boolean vanillaOrNativeLock = mouseLootContainer(id.toString(), actualClass)
                || NativeSecureLocks.secure(id.toString(), actualClass);
        // Sneaking right-clicks on saved-inventory furniture are not blocked.
        boolean stillDetectedAsMultipart = savedLoot && !event.getEntity().isShiftKeyDown();
        // && binds tighter than ||, so the crate branch needs both the crate id and the crate
        // block class.
        boolean acrateSpecificNativeMenu = nativeLoot
                && (refurbishedContainer(id.toString(), actualClass)
                || AcrateNativeAdapter.isCrateId(id.toString())
                && DecorProviders.crateBlockClass(actualClass));
        if (vanillaOrNativeLock || stillDetectedAsMultipart || acrateSpecificNativeMenu) {
            event.setUseBlock(TriState.FALSE);
            // Spectators also have the event canceled with a PASS result instead of only having
            // block use denied.
            if (event.getEntity().isSpectator()) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.PASS);
            }
        }
    }

    /** Returns true when the key press was consumed; emits no denial text. */
    public static boolean tryOpen(ServerPlayer player) {
        // Search interception is checked before eligibility, so it can consume the key even while
        // the player is not eligible.
        if (FurnitureSearchService.intercept(player))
            return true;
        if (!eligible(player))
            return false;
        if (FurnitureContentsAccess.lootKeyHandled(player))
            return true;
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        // The ray reaches 0.25 past the interaction range; mayAccess later applies the real reach
        // check through Reach.block.
        Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange() + 0.25D));
        BlockHitResult hit = MachineLoot.extend(level, eye, end, level.clip(new ClipContext(
                eye,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player)));
        if (hit.getType() != HitResult.Type.BLOCK || hit.isWorldBorderHit()
                || !mayAccess(player, hit.getBlockPos()))
            return false;
        // null means no supported target, so the key is not consumed and false is returned; DENIED
        // consumes it silently.
        Target target = target(player, hit);
        if (target == null)
            return false;
        if (target == DENIED)
            return true;

        // Kept so the code can tell whether a listener opened a menu of its own while the event
        // was being posted.
        AbstractContainerMenu previous = player.containerMenu;
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, hit.getBlockPos(), hit);
        event.setUseItem(TriState.FALSE);

        // Protection mods can deny the synthetic event through its cancellation/use-block data.
        LootKeyEventScope.run(event, () -> NeoForge.EVENT_BUS.post(event));
        // A veto, denied block use, a menu opened by a listener, or a player who is no longer
        // eligible all count as consumed, with nothing opened.
        if (event.isCanceled() || event.getUseBlock() == TriState.FALSE
                || player.containerMenu != previous || !eligible(player))
            return true;
        // Listeners may have changed the world, so the target is resolved again and compared field
        // by field with the record's equals.
        if (!mayAccess(player, hit.getBlockPos()) || !target.equals(target(player, hit)))
            return true;

        // For furniture the order is: start a lockpick attempt, else start a search, else open the
        // chosen compartment directly.
        if (target.addon()) {
            if (FurnitureLockpickService.tryStart(player, target))
                return true;
            if (FurnitureSearchService.tryStart(player, target))
                return true;
            FurnitureService.open(player, target.position(), target.profile(), target.compartment());
            return true;
        }
        // Worked out before branching so that both the native-lock path and the normal open use
        // the redirected face.
        BlockHitResult useHit = providerOpenHit(target, hit);
        if (NativeSecureLocks.secure(target.state())) {
            // Natively locked containers start a lockpick attempt if possible, otherwise open normally.
            if (NativeSecureLocks.tryStart(player, target.position(), target.state()))
                return true;
            PreOpen.use(target.state(), level, player, useHit);
            return true;
        }
        // At this point a null profile means a vanilla container; the use runs inside
        // LootOpenGeometryScope with both halves of a double chest.
        if (target.profile() == null)
            LootOpenGeometryScope.run(level, openGeometryPositions(target),
                    () -> PreOpen.useScoped(target.state(), level, player, useHit));
        else
            PreOpen.use(target.state(), level, player, useHit);
        return true;
    }

    /**
     * Confirms that an addon lock target the player claimed is still the one under the crosshair.
     * When postSyntheticEvent is true it also posts the right-click through LockpickIntentBridge
     * and then calls itself once with false, so the position and target are checked again after
     * listeners ran.
     */
    static boolean lockTargetCurrent(ServerPlayer player, Target claimed, boolean postSyntheticEvent) {
        if (!eligible(player))
            return false;
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange() + 0.25D));
        BlockHitResult hit = MachineLoot.extend(level, eye, end, level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)));
        if (hit.getType() != HitResult.Type.BLOCK || hit.isWorldBorderHit()
                || !mayAccess(player, hit.getBlockPos())
                || !sameLockTarget(claimed, target(player, hit)))
            return false;
        if (!postSyntheticEvent)
            return true;
        AbstractContainerMenu previous = player.containerMenu;
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, hit.getBlockPos(), hit);
        event.setUseItem(TriState.FALSE);
        if (!LockpickIntentBridge.dispatch(event, () -> LootKeyEventScope.run(event, () -> NeoForge.EVENT_BUS.post(event))))
            return false;
        // The recursive call passes false, so it cannot post again and the recursion stops after
        // one level.
        return !event.isCanceled() && event.getUseBlock() != TriState.FALSE
                && player.containerMenu == previous && eligible(player)
                && lockTargetCurrent(player, claimed, false);
    }

    /**
     * Native-lock counterpart: it uses a plain clip without MachineLoot.extend, requires the exact
     * claimed position to be hit, and compares block states with ==, which tests state equality
     * because Minecraft interns BlockState instances.
     */
    static boolean nativeLockTargetCurrent(ServerPlayer player, BlockPos position, BlockState claimed,
                                          boolean postSyntheticEvent) {
        if (!eligible(player))
            return false;
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange() + 0.25D));
        BlockHitResult hit = level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK || hit.isWorldBorderHit()
                || !hit.getBlockPos().equals(position) || !mayAccess(player, position)
                || level.getBlockState(position) != claimed
                || !NativeSecureLocks.secure(claimed))
            return false;
        if (!postSyntheticEvent)
            return true;
        AbstractContainerMenu previous = player.containerMenu;
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, position, hit);
        event.setUseItem(TriState.FALSE);
        if (!LockpickIntentBridge.dispatch(event, () -> LootKeyEventScope.run(event, () -> NeoForge.EVENT_BUS.post(event))))
            return false;
        return !event.isCanceled() && event.getUseBlock() != TriState.FALSE
                && player.containerMenu == previous && eligible(player)
                && nativeLockTargetCurrent(player, position, claimed, false);
    }

    /**
     * Profile and state are compared by identity, and only addon targets qualify, so a position
     * that now resolves to a vanilla container fails the check.
     */
    private static boolean sameLockTarget(Target claimed, Target current) {
        return current != null && current != DENIED && current.addon()
                && current.position().equals(claimed.position())
                && current.state() == claimed.state()
                && current.profile() == claimed.profile()
                && current.compartment() == claimed.compartment();
    }

    private static boolean eligible(ServerPlayer player) {
        // Requiring containerMenu to be the player's own inventory menu means no other screen is
        // open.
        return !player.isRemoved() && player.isAlive() && !player.isSpectator()
                && !player.isUsingItem()
                && player.containerMenu == player.inventoryMenu;
    }

    private static boolean mayAccess(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.level();
        // Checks run cheapest first: chunk loaded, build height, world border, reach with no extra
        // margin, spawn protection, then the level's own interaction permission.
        return level.hasChunkAt(position) && level.isInWorldBounds(position)
                && level.getWorldBorder().isWithinBounds(position)
                && Reach.block(player, position, 0.0D)
                && !level.getServer().isUnderSpawnProtection(level, position, player)
                && level.mayInteract(player, position);
    }

    private static Target target(ServerPlayer player, BlockHitResult hit) {
        ServerLevel level = player.level();
        // Hits on any part of a multi-block object resolve to its anchor, and permission is
        // checked on the anchor as well as on the hit block.
        BlockPos anchor = IntegrationRegistry.anchor(level, hit.getBlockPos());
        if (!mayAccess(player, anchor))
            return null;
        BlockState state = level.getBlockState(anchor);
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        FurnitureProfile profile = ProfileRegistry.forState(level, state);
        // Compartment choice: an exact hit wins. On a vehicle, a miss is retried with the pixel
        // margin and becomes DENIED if it still misses. Other furniture falls back to the nearest
        // compartment, so a hit anywhere on it opens something.
        if (profile != null && IntegrationRegistry.savedInventory(id)) {
            if (!FurnitureService.valid(player, anchor, profile))
                return null;
            Vec3 local = hit.getLocation().subtract(Vec3.atLowerCornerOf(anchor));
            int compartment = FurnitureService.select(profile, state, local);
            if (compartment < 0 && AutomotiveLootService.isVehicle(state)) {
                compartment = FurnitureService.within(
                        profile, state, local, VEHICLE_SELECTOR_MARGIN_PIXELS);
                if (compartment < 0)
                    return DENIED;
            }
            if (compartment < 0)
                compartment = FurnitureService.nearest(profile, state, local);
            return new Target(anchor, state, profile, compartment, true);
        }
        // Every non-furniture target must be hit on the anchor block itself; hits that resolve to
        // a different anchor are ignored.
        if (!anchor.equals(hit.getBlockPos()))
            return null;
        String actualClass = state.getBlock().getClass().getName();
        if (vanillaContainer(id.toString(), actualClass)
                || NativeSecureLocks.secure(id.toString(), actualClass))
            return new Target(anchor, state, null, 0, false);
        // Native furniture inventories need the profile, a valid placement and confirmation from
        // the Refurbished or crate adapter for this block entity; otherwise the result is null.
        if (profile != null && IntegrationRegistry.nativeInventory(id)
                && FurnitureService.valid(player, anchor, profile)) {
            BlockEntity block = level.getBlockEntity(anchor);
            boolean refurbished = refurbishedContainer(id.toString(), actualClass)
                    && RefurbishedAdapter.isNative(block)
                    && RefurbishedAdapter.profile(block) != null;
            boolean acrate = AcrateNativeAdapter.isCrateId(id.toString())
                    && DecorProviders.crateBlockClass(actualClass)
                    && AcrateNativeAdapter.isNative(block);
            return refurbished || acrate
                    ? new Target(anchor, state, profile, 0, false) : null;
        }
        return null;
    }

    /**
     * Compares full class names exactly, e.g. "minecraft:barrel" matches only when the class is
     * net.minecraft.world.level.block.BarrelBlock, so subclasses fail.
     */
    static boolean vanillaContainer(String id, String actualClass) {
        String expected = VANILLA_CONTAINERS.get(id);
        if (expected != null)
            return actualClass.equals("net.minecraft.world.level.block." + expected);
        return SHULKER_IDS.contains(id)
                && actualClass.equals("net.minecraft.world.level.block.ShulkerBoxBlock");
    }

    static boolean refurbishedContainer(String id, String actualClass) {
        // The b7_furniture namespace accepts just two concrete classes; any other namespace except
        // refurbished_furniture returns false.
        if (id.startsWith("b7_furniture:"))
            return actualClass.equals("de.morau.dtcfurniture.block.StorageBlock")
                    || actualClass.equals("de.morau.dtcfurniture.block.FridgeBlock");
        if (!id.startsWith("refurbished_furniture:"))
            return false;
        for (String block : REFURBISHED_MENU_BLOCKS)
            if (actualClass.equals("com.mrcrayfish.furniture.refurbished.block." + block))
                return true;
        return false;
    }

    static boolean mouseLootContainer(String id, String actualClass) {
        // These four stay openable by mouse but remain valid key targets through vanillaContainer.
        if (id.equals("minecraft:furnace") || id.equals("minecraft:blast_furnace")
                || id.equals("minecraft:smoker") || id.equals("minecraft:brewing_stand"))
            return false;
        return vanillaContainer(id, actualClass);
    }

    /**
     * For Refurbished front-facing blocks with a profile, the use hit is redirected to the face
     * opposite the block's horizontal facing; other targets keep the original hit.
     */
    private static BlockHitResult providerOpenHit(Target target, BlockHitResult hit) {
        if (target.profile() == null
                || !refurbishedFrontFaceBlock(target.state().getBlock().getClass().getName())
                || !target.state().hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return hit;
        // For example, a block facing north yields a hit whose face is south; position and
        // location of the hit are kept.
        Direction outward = target.state().getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
        return hit.withDirection(outward);
    }

    static boolean refurbishedFrontFaceBlock(String actualClass) {
        String prefix = "com.mrcrayfish.furniture.refurbished.block.";
        // Strips the package prefix and looks up the simple name; a class in any other package
        // returns false.
        return actualClass.startsWith(prefix)
                && REFURBISHED_FRONT_FACE_BLOCKS.contains(actualClass.substring(prefix.length()));
    }

    private static Set<BlockPos> openGeometryPositions(Target target) {
        // A connected double chest contributes both halves; a single chest or any other block
        // contributes only its own position.
        if (target.state().getBlock() instanceof ChestBlock && target.state().hasProperty(ChestBlock.TYPE)
                && target.state().getValue(ChestBlock.TYPE) != ChestType.SINGLE)
            return Set.of(target.position(), ChestBlock.getConnectedBlockPos(target.position(), target.state()));
        return Set.of(target.position());
    }

}
