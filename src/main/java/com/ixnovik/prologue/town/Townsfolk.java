/*
 * A pathfinding mob that, on the server, moves itself with move() each tick. It alternates between
 * resting in place for a random time and walking in a straight line toward a random point around
 * its home. Its look index lives in synched entity data, so clients get the same value. The index
 * is saved and loaded under the "Look" key, wrapped into the range TownsfolkSkinPaths serves. The
 * stroll state (goal and both counters) is not saved. A reloaded resident therefore starts with no
 * goal and zero rest, and picks a new goal on its first server tick.
 */
package com.ixnovik.prologue.town;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A resident of the town. It strolls around the home it was given, never despawns and wears one
 * of the skins picked by its look. It is not a monster, so the scene's zombie sweeps leave it
 * alone.
 */
public class Townsfolk extends PathfinderMob {
    /** The look index, sent to clients so the renderer can pick the skin. */
    private static final EntityDataAccessor<Integer> DATA_LOOK =
            SynchedEntityData.defineId(Townsfolk.class, EntityDataSerializers.INT);

    /**
     * Walking speed in blocks per tick, also stored as the movement speed attribute. 0.1 is two
     * blocks a second, a stroll.
     */
    private static final double SPEED = 0.1;
    /** Shortest and longest rest between two strolls, in ticks: 3 to 10 seconds. */
    private static final int REST_MIN = 60;
    private static final int REST_MAX = 200;
    /** A stroll is given up after 30 seconds, so a resident never walks against a wall for long. */
    private static final int STROLL_MAX = 600;

    /** Where the current stroll leads; null while resting. Runtime only. */
    private @Nullable Vec3 goal;
    /** Ticks left of the rest, or ticks spent on the stroll. */
    private int restTicks;
    /**
     * Counts up from 0 once a goal is picked; past STROLL_MAX the stroll ends in a rest.
     */
    private int strollTicks;

    public Townsfolk(EntityType<? extends Townsfolk> type, Level level) {
        super(type, level);
    }

    /** Mob defaults with 20 health and the stroll speed. */
    public static AttributeSupplier.Builder attributes() {
        // The MOVEMENT_SPEED registered here is what stroll() reads as its step length each tick.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, SPEED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every resident starts as look 0 until setLook or a loaded save changes it.
        builder.define(DATA_LOOK, 0);
    }

    /** Sets the look, wrapped into 0..31: 32 becomes 0 and -1 becomes 31. */
    public void setLook(int look) {
        // floorMod rather than %, because -1 % 32 would stay -1 and fall outside the look range.
        entityData.set(DATA_LOOK, Math.floorMod(look, TownsfolkSkinPaths.LOOKS));
    }

    public int look() {
        return entityData.get(DATA_LOOK);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Stored value is the already wrapped index.
        output.putInt("Look", look());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without the key loads as look 0; any stored number passes through setLook's
        // wrapping again.
        setLook(input.getIntOr("Look", 0));
    }

    /** Residents stay in the town however far the players are. */
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server moves the resident; clients follow its position updates.
        if (!level().isClientSide() && isAlive()) {
            stroll();
        }
    }

    /**
     * Rests, then walks straight to a random point within the home radius, then rests again.
     * Without a home (a radius below 1) the resident stands still.
     */
    private void stroll() {
        // Radius and position come from the mob's home restriction, so the resident only strolls
        // once a home radius of at least 1 is set.
        int radius = getHomeRadius();
        if (radius < 1) {
            // Dropping the goal means a home set later starts with a fresh pick instead of
            // finishing an old walk.
            goal = null;
            return;
        }
        if (goal == null) {
            // Resting counts down one per tick; the goal is picked on the tick after the count
            // reaches 0.
            if (restTicks > 0) {
                restTicks--;
                return;
            }
            // A random direction and a random distance up to the radius. With the home at (10, 64,
            // 20), radius 12, angle 0 and distance 6, the goal is (16.5, y, 20.5).
            BlockPos home = getHomePosition();
            double angle = getRandom().nextFloat() * Math.PI * 2.0;
            double distance = getRandom().nextFloat() * radius;
            // The goal keeps the current y; the walk is flat, and height changes are left to the
            // normal entity physics.
            goal = new Vec3(home.getX() + 0.5 + Math.cos(angle) * distance, getY(),
                    home.getZ() + 0.5 + Math.sin(angle) * distance);
            // Picking a goal uses up the whole tick; walking starts on the next one.
            strollTicks = 0;
            return;
        }
        double dx = goal.x - getX();
        double dz = goal.z - getZ();
        double left = Math.sqrt(dx * dx + dz * dz);
        AttributeInstance attribute = getAttribute(Attributes.MOVEMENT_SPEED);
        // The live attribute value is read so speed modifiers change the step; SPEED is only the
        // fallback when the attribute is absent.
        double speed = attribute != null ? attribute.getValue() : SPEED;
        // Arrived when the goal is within one step, or when the stroll took too long.
        if (left <= speed || ++strollTicks > STROLL_MAX) {
            rest();
            return;
        }
        // Yaw 0 faces +Z, and atan2 measures from +X, hence the minus 90. Walking toward +X gives
        // -90.
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        setYRot(yaw);
        setYHeadRot(yaw);
        setYBodyRot(yaw);
        double fromX = getX();
        double fromZ = getZ();
        // The step is the unit vector toward the goal times speed, so each tick covers exactly
        // speed blocks unless something blocks it.
        move(MoverType.SELF, new Vec3(dx / left * speed, 0.0, dz / left * speed));
        // Less than half a step made means a wall or another body is in the way: rest and pick
        // another goal afterwards.
        double movedX = getX() - fromX;
        double movedZ = getZ() - fromZ;
        // Squared values are compared to avoid a root. With speed 0.1, moving less than 0.05
        // blocks (0.0025 squared) counts as blocked.
        if (movedX * movedX + movedZ * movedZ < speed * speed * 0.25) {
            rest();
        }
    }

    private void rest() {
        goal = null;
        // Rest length is uniform over 60..200 inclusive: nextInt(141) gives 0..140.
        restTicks = REST_MIN + getRandom().nextInt(REST_MAX - REST_MIN + 1);
    }
}
