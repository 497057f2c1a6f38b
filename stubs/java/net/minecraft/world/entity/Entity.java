// Stand-in for the host's Entity, written from the project's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

/** Anything that lives in a level apart from blocks: position, motion, collision, riding, saving. */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    /** Set when the entity's motion must be sent to the clients, as after a hit. */
    public boolean syncVelocity;
    public double fallDistance;
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean invulnerable;
    protected boolean blocksBuilding;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private Component customName;
    private boolean silent;
    private boolean shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private InterpolationHandler interpolation;
    private boolean interpolationCreated;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // --- position and rotation ---

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public RandomSource getRandom() {
        return random;
    }

    /** The unit vector the entity looks along: yaw 0 faces +Z, pitch 90 straight down. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getEyePosition() {
        return position.add(0, type.getDimensions().eyeHeight(), 0);
    }

    public double distanceToSqr(double x, double y, double z) {
        return distanceToSqr(new Vec3(x, y, z));
    }

    public double distanceToSqr(Vec3 at) {
        return position.distanceToSqr(at);
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float half = type.getWidth() / 2.0F;
        bb = new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return Mth.lerp(partialTick, yRotO, yRot);
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Places the entity, forgetting where it was. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        // Passes the angles through unchanged; the host wraps yaw within 360 degrees and clamps
        // pitch to -90..90.
        snapTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        // Moves the entity on either side here; the host's version acts only in a server level.
        snapTo(x, y, z, yRot, xRot);
    }

    public void teleportSetPosition(PositionMoveRotation from, PositionMoveRotation to, Set<Relative> relatives) {
        // Treats to as absolute and ignores from and relatives; the host resolves the relative
        // parts of to against from.
        setPos(to.position().x, to.position().y, to.position().z);
        setYRot(to.yRot());
        setXRot(to.xRot());
        setDeltaMovement(to.deltaMovement());
    }

    public double distanceToSqr(Entity other) {
        double dx = getX() - other.getX();
        double dy = getY() - other.getY();
        double dz = getZ() - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    // --- shape and collision ---

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /** Whether the block at the eyes is solid. */
    public boolean isInWall() {
        // Tests only the block at the eye point; the host tests a thin box around the eyes against
        // suffocating block shapes.
        return level.getBlockState(BlockPos.containing(getX(), getY() + type.getDimensions().eyeHeight(), getZ())).blocksMotion();
    }

    public boolean addTag(String tag) {
        // There is no cap here; the host refuses a new tag once the entity has 1024.
        return tags.add(tag);
    }

    public Set<String> entityTags() {
        return tags;
    }

    /** Makes the entity take no damage from anything, until it is told otherwise. */
    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Puts out a fire. The stand-in's entities never burn. */
    public void clearFire() {
    }

    public boolean isPickable() {
        return false;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean canBeCollidedWith(Entity entity) {
        return false;
    }

    public boolean canCollideWith(Entity entity) {
        return entity.canBeCollidedWith(this) && !isPassengerOfSameVehicle(entity);
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPassengerOfSameVehicle(Entity entity) {
        return getRootVehicle() == entity.getRootVehicle();
    }

    // --- motion ---

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        // Does not flag an impulse; the host's push also marks the motion to be sent to clients.
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        // Never checks a no-gravity flag; the host returns 0 for entities set to no gravity.
        return getDefaultGravity();
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** Moves by the offset as far as blocks and solid entities allow, stepping up ledges up to maxUpStep. */
    public void move(MoverType type, Vec3 offset) {
        // Ignores type and does less than the host: no piston limits, no edge holding while
        // sneaking, and no fall damage, step sounds or fallDistance updates.
        List<AABB> obstacles = level.collisionBoxes(this, bb.expandTowards(offset).inflate(1.0, maxUpStep() + 1.0, 1.0));
        Vec3 allowed = Collisions.collide(bb, offset, obstacles);
        boolean blockedSideways = allowed.x != offset.x || allowed.z != offset.z;
        boolean grounded = onGround || offset.y < 0 && allowed.y != offset.y;
        if (maxUpStep() > 0 && grounded && blockedSideways) {
            Vec3 stepped = Collisions.step(bb, offset, maxUpStep(), obstacles);
            if (stepped.x * stepped.x + stepped.z * stepped.z > allowed.x * allowed.x + allowed.z * allowed.z) {
                allowed = stepped;
            }
        }
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        horizontalCollision = Math.abs(allowed.x - offset.x) > 1.0E-7 || Math.abs(allowed.z - offset.z) > 1.0E-7;
        verticalCollision = allowed.y != offset.y;
        onGround = verticalCollision && offset.y < 0;
        setDeltaMovement(allowed.x != offset.x ? 0 : deltaMovement.x, verticalCollision ? 0 : deltaMovement.y,
                allowed.z != offset.z ? 0 : deltaMovement.z);
    }

    public void applyEffectsFromBlocks() {
        // The stand-in's blocks have no effects on entities.
    }

    /** How high a fluid stands over the entity's feet, from the fluid blocks its box is in. The stand-in's only fluid is water. */
    public double getFluidTypeHeight(FluidType fluid) {
        // Every liquid block counts as water and as full to its top; the host reads a height
        // cached each tick from each fluid's real surface.
        if (fluid != NeoForgeMod.WATER_TYPE.value()) return 0.0;
        AABB box = getBoundingBox();
        double height = 0.0;
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (level.getBlockState(new BlockPos(x, y, z)).liquid()) height = Math.max(height, y + 1 - box.minY);
                }
            }
        }
        return height;
    }

    // --- interpolation on the client ---

    protected InterpolationHandler createInterpolationHandler() {
        return null;
    }

    public InterpolationHandler getInterpolation() {
        if (!interpolationCreated) {
            interpolation = createInterpolationHandler();
            interpolationCreated = true;
        }
        return interpolation;
    }

    public boolean isInterpolating() {
        return getInterpolation() != null && getInterpolation().hasActiveInterpolation();
    }

    /** Follows a position sent by the server, gradually where the entity interpolates. */
    public void moveOrInterpolateTo(Vec3 target, float yRot, float xRot) {
        if (getInterpolation() != null) {
            getInterpolation().interpolateTo(target, yRot, xRot);
        } else {
            setPos(target.x, target.y, target.z);
            setYRot(yRot);
            setXRot(xRot);
        }
    }

    // --- riding ---

    public LivingEntity getControllingPassenger() {
        return null;
    }

    /** The side whose simulation counts: the local player's client for what it steers, else the server. */
    public boolean isLocalInstanceAuthoritative() {
        return getControllingPassenger() instanceof Player player ? player.isLocalPlayer() : !level.isClientSide();
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.getFirst();
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected void addPassenger(Entity passenger) {
        // Only appends; the host throws unless the passenger already names this entity as its
        // vehicle, and on the server it puts a player ahead of non-player passengers.
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    public boolean startRiding(Entity target) {
        // Skips the host's canRide test, so sneaking or a boarding cooldown never stops a mount
        // here.
        if (target == vehicle || target.getRootVehicle() == this || !target.canAddPassenger(this)) return false;
        if (vehicle != null) stopRiding();
        setPose(Pose.STANDING);
        vehicle = target;
        target.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    /** Ticks a passenger after its vehicle, then puts it on its seat. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return new Vec3(0, dimensions.height(), 0);
    }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        if (!hasPassenger(passenger)) return;
        // Uses the type's dimensions whatever the pose and leaves out the passenger's own vehicle
        // attachment offset; the host takes both into account.
        Vec3 seat = getPassengerAttachmentPoint(passenger, type.getDimensions(), 1.0F);
        moveFunction.accept(passenger, getX() + seat.x, getY() + seat.y, getZ() + seat.z);
    }

    public void onPassengerTurned(Entity passenger) {
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    public boolean dismountsUnderwater() {
        return false;
    }

    /** Moves a passenger to its seat. */
    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    // --- lifecycle ---

    /** On the client, follows the server's pose where the entity interpolates. */
    public void tick() {
        // Runs no base tick; the host's tick also handles fire, fluid state, portals and falling
        // out of the world.
        if (level.isClientSide() && getInterpolation() != null) getInterpolation().interpolate();
    }

    public void onAddedToLevel() {
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    // --- damage and interaction ---

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public boolean hurtClient(DamageSource source) {
        return false;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerableToBase(DamageSource source) {
        // Ignores the source; the host lets through damage that bypasses invulnerability or comes
        // from a creative player.
        return isRemoved() || invulnerable;
    }

    public void markHurt() {
        syncVelocity = true;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    public ItemStack getPickResult() {
        return null;
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    // --- names ---

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public Component getName() {
        if (customName != null) return customName;
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }

    public String getPlainTextName() {
        return getName().getString();
    }

    // --- saving ---

    public void saveWithoutId(ValueOutput output) {
        // Writes its own layout of separate X, Y, Z, Yaw and Pitch keys, with the UUID and name as
        // strings and no motion; the host stores Pos, Motion and Rotation lists and an int-array
        // UUID.
        CompoundTag tag = output.tag();
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putString("UUID", uuid.toString());
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (invulnerable) tag.putBoolean("Invulnerable", true);
        if (!tags.isEmpty()) {
            ListTag saved = new ListTag();
            for (String name : tags) saved.add(StringTag.valueOf(name));
            tag.put("Tags", saved);
        }
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        CompoundTag tag = input.tag();
        uuid = UUID.fromString(tag.getStringOr("UUID", uuid.toString()));
        String name = tag.getStringOr("CustomName", null);
        // The name comes back as literal text, so a translatable or styled name survives only as
        // its plain string.
        if (name != null) customName = Component.literal(name);
        invulnerable = tag.getBooleanOr("Invulnerable", false);
        // Adds to the tags already present; the host clears them before it reads the saved list.
        for (Tag saved : tag.getListOrEmpty("Tags")) tags.add(((StringTag) saved).value());
        snapTo(tag.getDoubleOr("X", 0), tag.getDoubleOr("Y", 0), tag.getDoubleOr("Z", 0),
                tag.getFloatOr("Yaw", 0), tag.getFloatOr("Pitch", 0));
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + getPassengers() + " at " + position;
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
