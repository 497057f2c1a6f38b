// Stand-in for the host's Player, written from the project's calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

/** A player on either side: inventory, abilities, hunger, the open menu, and the acts of clicking. */
public abstract class Player extends Avatar {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    /** The player's own menu, open whenever no other is. */
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private Pose forcedPose;
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** Reads the inventory, health and food level. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        NonNullList<ItemStack> slots = NonNullList.withSize(inventory.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, slots);
        for (int slot = 0; slot < slots.size(); slot++) inventory.setItem(slot, slots.get(slot));
        setHealth(input.getFloatOr("Health", getHealth()));
        foodData.setFoodLevel(input.getIntOr("foodLevel", foodData.getFoodLevel()));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only the inventory, health and food level are kept here; the host also saves saturation,
        // exhaustion, abilities, experience and the selected slot.
        NonNullList<ItemStack> slots = NonNullList.withSize(inventory.getContainerSize(), ItemStack.EMPTY);
        for (int slot = 0; slot < slots.size(); slot++) slots.set(slot, inventory.getItem(slot));
        ContainerHelper.saveAllItems(output, slots);
        output.putFloat("Health", getHealth());
        output.putInt("foodLevel", foodData.getFoodLevel());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    /** A pose the player keeps whatever it does, or null. */
    public void setForcedPose(Pose pose) {
        forcedPose = pose;
        if (pose != null) setPose(pose);
        else setPose(Pose.STANDING);
    }

    public Pose getForcedPose() {
        return forcedPose;
    }

    public String getScoreboardName() {
        return name;
    }

    /** A chat line for this player only. */
    public void sendSystemMessage(Component message) {
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable;
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(exhaustion);
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.OFFHAND_SLOT);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.OFFHAND_SLOT, stack);
    }

    @Override
    public List<Pose> getDismountPoses() {
        return List.of(Pose.STANDING, Pose.CROUCHING);
    }

    /** Shows a message above the hotbar. */
    public void sendOverlayMessage(Component message) {
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** Closes the open menu; the player's own inventory menu is open again. */
    public void closeContainer() {
        if (containerMenu != null && containerMenu != inventoryMenu) {
            AbstractContainerMenu closed = containerMenu;
            closed.removed(this);
            containerMenu = inventoryMenu;
            if (!level().isClientSide()) NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, closed));
        }
    }

    /** How lucky the player is, for loot; the stand-in's players have no luck effects. */
    public float getLuck() {
        return 0.0F;
    }

    /**
     * Both reaches are fixed here; the host reads them from attributes, which creative mode
     * raises.
     */
    public double blockInteractionRange() {
        return 4.5;
    }

    /** How far a survival player reaches entities. */
    public double entityInteractionRange() {
        return 3.0;
    }

    /** Whether the block is within reach, plus the extra distance. */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        double reach = blockInteractionRange() + extra;
        // Measured to the block's center here; the host measures to the nearest point of the
        // block's box, so it reaches farther.
        return getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) < reach * reach;
    }

    /** Whether the mode keeps the player from changing the block: spectators may not, adventurers may not break or place. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType mode) {
        // Adventure mode is always restricted here; the host lets a held item's can_break
        // component allow it.
        return mode == GameType.SPECTATOR || mode == GameType.ADVENTURE || !level.mayInteract(this, pos);
    }

    /** A player that is not a person at a client; the stand-in has none. */
    public boolean isFakePlayer() {
        return false;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    /** Throws the stack from the player's eyes; it lands nearby as an item entity. */
    public ItemEntity drop(ItemStack stack, boolean randomly, Prediction prediction) {
        if (stack.isEmpty() || level().isClientSide()) return null;
        // Ignores randomly and gives no speed or pickup delay; the host throws the item forward,
        // scattered when randomly, with a 40-tick delay.
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        ((ServerLevel) level()).addFreshEntity(item);
        return item;
    }

    /** Clicks an entity: the entity handles it first. */
    public InteractionResult interactOn(Entity target, InteractionHand hand, Vec3 location) {
        if (isSpectator()) return InteractionResult.PASS;
        // Only the entity is asked here; when it passes, the host also lets the held item act on a
        // living target.
        return target.interact(this, hand, location);
    }

    /** Hits an entity with the hand's base damage. */
    public void attack(Entity target) {
        // Always 1 damage, ignoring the attack damage attribute; the host adds weapon damage,
        // enchantments, critical hits and the attack cooldown.
        if (level() instanceof ServerLevel level) target.hurtServer(level, damageSources().playerAttack(this), 1.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            foodData.tick();
            if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
        }
    }

    /** A sneaking rider gets off. */
    @Override
    public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    @Override
    public String toString() {
        return "Player[" + name + "]#" + getId();
    }
}
