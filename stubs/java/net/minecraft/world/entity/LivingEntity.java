// Stand-in for the host's LivingEntity, written from the project's calls.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** An entity with health that can be hurt and that leaves its vehicle at the spot the vehicle offers. */
public abstract class LivingEntity extends Entity implements ContainerUser {
    private float health;
    private float yBodyRot;
    public float yHeadRot;
    /** Ticks during which further hits are ignored. */
    public int damageCooldownTime;
    private Map<Attribute, AttributeInstance> attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    /** Health, speed and jump strength, the attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.JUMP_STRENGTH);
    }

    @SuppressWarnings("unchecked")
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        if (attributes == null) {
            attributes = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) getType()).createInstances();
        }
        return attributes.get(attribute.value());
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Always replaces and returns true here, while the host first checks that the effect can
        // apply and merges it with one already present.
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    /** Pushed away from the direction (x, z) by the given strength, and a little up. */
    public void knockback(double strength, double x, double z, DamageSource source, float ratio) {
        double length = Math.sqrt(x * x + z * z);
        // The host scales the strength by the KNOCKBACK_RESISTANCE attribute and lets NeoForge's
        // LivingKnockBackEvent change or cancel the push; neither step happens here.
        if (strength <= 0 || length < 1.0E-5) return;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2 - x / length * strength, onGround() ? Math.min(0.4, motion.y / 2 + strength) : motion.y,
                motion.z / 2 - z / length * strength);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /** Whether the entity is using an item over time; the stand-in's items are used at once. */
    public boolean isUsingItem() {
        return false;
    }

    /** Extra health from effects; the stand-in's effects give none. */
    public float getAbsorptionAmount() {
        return 0.0F;
    }

    /** Swings an arm. The stand-in draws nothing, so nothing changes. */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean fromServer) {
    }

    /** Swings an arm. The stand-in draws nothing, so nothing changes. */
    public void swingAndResetAttackStrength(InteractionHand hand, SwingAnimation animation, boolean fromServer) {
    }

    /**
     * On the server: the hit cooldown and the effects count down, an entity whose eyes are inside a
     * solid block is hurt by it, and a rider whose eyes are under water gets off a vehicle that says so.
     */
    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server) {
            if (damageCooldownTime > 0) damageCooldownTime--;
            effects.values().removeIf(effect -> !effect.tick());
            if (isAlive() && isInWall()) hurtServer(server, damageSources().inWall(), 1.0F);
            if (isPassenger() && getVehicle().dismountsUnderwater()
                    && level().getBlockState(BlockPos.containing(getEyePosition())).liquid()) {
                stopRiding();
            }
        }
    }

    /** Living entities walk up half slabs and the like. */
    @Override
    public float maxUpStep() {
        // Fixed here; the host reads the STEP_HEIGHT attribute, whose default is 0.6.
        return 0.6F;
    }

    /** The MAX_HEALTH attribute's value. */
    public float getMaxHealth() {
        return (float) getAttribute(Attributes.MAX_HEALTH).getValue();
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

    /**
     * Takes the damage that the incoming-damage listeners leave and tells the damage-post listeners; at no health
     * left the entity dies, unless a death listener cancels it.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The host lowers the amount for armor and effects, and during the hit cooldown it takes
        // only what exceeds the last hit; none of that happens here.
        if (!isAlive() || isInvulnerableTo(level, source) || amount <= 0) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled() || incoming.getAmount() <= 0) return false;
        setHealth(health - incoming.getAmount());
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, incoming.getAmount()));
        if (health <= 0 && !NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) die(source);
        return true;
    }

    protected void die(DamageSource source) {
        // Removed at once here; the host drops the loot and removes the entity only after its
        // death animation.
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
