// Stand-in for the host's Mob, written from the project's calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A creature that acts on its own: it walks where its navigation says, looks where told, may have a target
 * and a home. The stand-in's mobs never despawn on their own.
 */
public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private LivingEntity target;
    private boolean aggressive;
    private boolean persistenceRequired;
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;
    /** This tick's walk, and whether a block stopped the last one so that the mob jumps. */
    private Vec3 walk = Vec3.ZERO;
    private boolean jump;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    /**
     * Nothing is defined here, while the host's Mob registers a flags byte for no-AI, left-handed
     * and aggressive.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Only persistence and home are read here; the host also reads equipment, drop chances,
        // loot pick-up, left-handedness and NoAI, and its LivingEntity part reads health and
        // effects.
        persistenceRequired = input.tag().getBooleanOr("PersistenceRequired", false);
        homeRadius = input.tag().getIntOr("home_radius", -1);
        homePosition = BlockPos.of(input.tag().getLongOr("home_pos", 0));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (persistenceRequired) output.tag().putBoolean("PersistenceRequired", true);
        output.tag().putInt("home_radius", homeRadius);
        output.tag().putLong("home_pos", homePosition.asLong());
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    /** Whether the mob may despawn when no player is near; the stand-in never despawns mobs. */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return !persistenceRequired;
    }

    public void setHomeTo(BlockPos pos, int radius) {
        homePosition = pos;
        homeRadius = radius;
    }

    public BlockPos getHomePosition() {
        return homePosition;
    }

    public int getHomeRadius() {
        return homeRadius;
    }

    /** Blocks per tick: the movement speed attribute, which a mob without it lacks. */
    public double getSpeed() {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        return speed == null ? 0 : speed.getValue();
    }

    /** Walks this tick toward a point at the given speed in blocks per tick, facing it. */
    public void walkToward(Vec3 goal, double speed) {
        Vec3 toward = new Vec3(goal.x - getX(), 0, goal.z - getZ());
        double length = toward.length();
        if (length < 1.0E-5 || speed <= 0) return;
        walk = toward.scale(Math.min(speed, length) / length);
        float yaw = (float) Math.toDegrees(Math.atan2(toward.z, toward.x)) - 90.0F;
        setYRot(yaw);
        setYHeadRot(yaw);
        setYBodyRot(yaw);
    }

    /** What the mob decides each tick on the server; by default it follows its navigation. */
    protected void serverAiStep() {
        navigation.tick();
    }

    /** On the server: decides, then walks and falls, jumping when a block stopped its last walk. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && isAlive()) {
            serverAiStep();
            double dy = jump ? 0.42 : (getDeltaMovement().y - getGravity()) * 0.98;
            setDeltaMovement(walk.x, dy, walk.z);
            move(MoverType.SELF, getDeltaMovement());
            jump = horizontalCollision && onGround() && walk.lengthSqr() > 0;
            walk = Vec3.ZERO;
        }
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    /**
     * Always empty here; the host's mobs hold whatever is in their main and off hand slots.
     */
    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }
}
