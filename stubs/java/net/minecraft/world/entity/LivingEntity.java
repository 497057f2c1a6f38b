// Stand-in for the host's LivingEntity, written from the project's calls.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entity with health that can be hurt and that leaves its vehicle at the spot the vehicle offers. */
public abstract class LivingEntity extends Entity implements ContainerUser {
    private float health = getMaxHealth();
    private float yBodyRot;
    private float yHeadRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    public boolean hasInfiniteMaterials() {
        return false;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    /** Takes the damage; at no health left the entity dies. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || isInvulnerableTo(level, source) || amount <= 0) return false;
        setHealth(health - amount);
        if (health <= 0) die(source);
        return true;
    }

    protected void die(DamageSource source) {
        kill((ServerLevel) level());
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public List<Pose> getDismountPoses() {
        return List.of(Pose.STANDING);
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    /** On the server, a rider that leaves its vehicle is put where the vehicle says. */
    @Override
    public void removeVehicle() {
        Entity old = getVehicle();
        super.removeVehicle();
        if (old != null && !level().isClientSide()) {
            Vec3 spot = old.getDismountLocationForPassenger(this);
            dismountTo(spot.x, spot.y, spot.z);
        }
    }

    protected void dismountTo(double x, double y, double z) {
        teleportTo(x, y, z);
    }
}
