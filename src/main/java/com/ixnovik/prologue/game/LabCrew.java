/*
 * Runs the lab scene as a small state machine stored in a Scene. start builds the route and spawns
 * two mannequin crew members. tick is then called once per server tick to move through walking,
 * crouching and dragging. The route helpers treat a list of points as a horizontal polyline: they
 * measure its length and sample positions and headings at a given distance along it. Only entities
 * are spawned, moved and later removed by tag. tick returns true once dragging finishes or the
 * scene is already past its last stage.
 */
package com.ixnovik.prologue.game;

import com.ixnovik.prologue.net.PrologueCinematicPayload;
import com.ixnovik.prologue.net.PrologueHudPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * 实验室场景：两个穿防护服的人偶沿路线走到玩家身边，弯腰，然后拖着玩家沿路线移动。
 * 只生成和移动实体，不改动世界方块。
 */
final class LabCrew {
    static final String TAG = "dtc_prologue_crew";
    private static final double WALK = 0.105;   // 每 tick 的格数，缓慢、确定
    private static final double DRAG = 0.045;
    /**
     * Upper limit, in blocks, on how far the player is dragged.
     */
    private static final double DRAG_MAX = 4.0;

    private LabCrew() {}

    /** 沿路径的水平总长度。 */
    static double length(final List<Vec3> route) {
        // Sums horizontal segment lengths only, so height differences between points add nothing;
        // a one-point route has length 0.
        double total = 0;
        for (int index = 1; index < route.size(); index++)
            total += route.get(index).subtract(route.get(index - 1)).horizontalDistance();
        return total;
    }

    /** 路径上某个距离处的位置（Y 取起点）；超出长度则停在尽头。 */
    static Vec3 at(final List<Vec3> route, double distance) {
        Vec3 previous = route.get(0);
        distance = Math.max(0, distance);
        for (int index = 1; index < route.size(); index++) {
            final Vec3 current = route.get(index);
            final double segment = current.subtract(previous).horizontalDistance();
            // Whole segments shorter than the remaining distance are used up, and near-zero
            // segments are skipped to avoid dividing by zero. Example: with segments of 3 and 4
            // and distance 5, the first segment is skipped, leaving 2, and the point 2/4 of the
            // way along the second segment is returned.
            if (distance > segment || segment <= 1.0E-6) {
                distance -= segment;
                previous = current;
                continue;
            }
            final double t = distance / segment;
            return new Vec3(
                    previous.x + (current.x - previous.x) * t,
                    route.get(0).y,
                    previous.z + (current.z - previous.z) * t);
        }
        // Reached only when distance exceeds the total length or the route has a single point, so
        // the route's end is returned.
        return new Vec3(previous.x, route.get(0).y, previous.z);
    }

    /** 路径在 {@code distance} 处的水平单位方向。 */
    static Vec3 heading(final List<Vec3> route, final double distance) {
        final Vec3 now = at(route, distance);
        // The direction comes from two samples half a block apart, so it follows whichever segment
        // lies at that distance, including across corners.
        final Vec3 ahead = at(route, distance + 0.5);
        Vec3 direction = new Vec3(ahead.x - now.x, 0, ahead.z - now.z);
        double length = direction.length();
        // At the route's end both samples land on the same point, so the direction of the last
        // segment is used instead; this needs at least two points. If that direction is also zero,
        // a fixed direction toward negative Z is returned.
        if (length < 1.0E-6) {
            final Vec3 a = route.get(route.size() - 2), b = route.get(route.size() - 1);
            direction = new Vec3(b.x - a.x, 0, b.z - a.z);
            length = direction.length();
        }
        return length < 1.0E-6 ? new Vec3(0, 0, -1) : direction.scale(1 / length);
    }

    /** 同样的 X/Z，但 Y 换成给定高度。 */
    static List<Vec3> onFloor(final List<Vec3> route, final double y) {
        final List<Vec3> result = new ArrayList<>(route.size());
        for (final Vec3 position : route) result.add(new Vec3(position.x, y, position.z));
        return result;
    }

    static Scene start(
            final ServerPlayer victim, final ServerLevel level, final PrologueMeta meta) {
        final Scene scene = new Scene();
        final Vec3 origin = victim.position();
        // Every point is dropped to the player's Y, because at() and all spawned positions reuse
        // the height of the first point.
        final List<Vec3> route = new ArrayList<>(onFloor(meta.dragRoute, origin.y));
        // 路线从玩家当前位置开始。
        route.set(0, new Vec3(origin.x, origin.y, origin.z));
        scene.route = List.copyOf(route);
        // The drag stops 1.5 blocks before the route's end and covers at most 4 blocks: a 3-block
        // route gives 1.5, a 10-block route gives 4, and a 1-block route gives 0.
        scene.dragMax = Math.max(0, Math.min(DRAG_MAX, length(route) - 1.5));

        // Two target spots slightly ahead of the victim, one on each side.
        final Vec3 forward = heading(route, 0);
        // Rotates forward by 90 degrees in the horizontal plane: a forward of (0,0,-1) gives a
        // right of (1,0,0).
        final Vec3 right = new Vec3(-forward.z, 0, forward.x);
        // The two spots are staggered so the members do not overlap: member 0 stands 1.35 ahead
        // and 0.4 to one side, member 1 stands 1.5 ahead and 0.65 to the other.
        scene.target[0] = origin.add(forward.scale(1.35)).add(right.scale(0.4));
        scene.target[1] = origin.add(forward.scale(1.5)).add(right.scale(-0.65));

        final Vec3 end = route.get(route.size() - 1);
        final Vec3 endForward = heading(route, length(route));
        final Vec3 endRight = new Vec3(-endForward.z, 0, endForward.x);
        final String[] skins = {"hazmat_white", "hazmat_yellow"};
        for (int index = 0; index < 2; index++) {
            final double side = index == 0 ? 0.45 : -0.45;
            // Walk: the route backwards, offset to one side, then to the target spot.
            final List<Vec3> walk = new ArrayList<>();
            // Uses interior points only, walking from the far end back toward the player, because
            // point 0 is the player's own position; a two-point route leaves only the target spot.
            for (int point = route.size() - 2; point >= 1; point--)
                walk.add(route.get(point).add(endRight.scale(side)));
            walk.add(scene.target[index]);
            // Spawn points lie past the route's end, 1 and 2.3 blocks out and offset sideways, so
            // the two members start apart.
            final Vec3 spawn = end.add(endForward.scale(1 + index * 1.3)).add(endRight.scale(side));
            final Entity crew = mannequin(level, skins[index], spawn, yawTo(spawn, walk.get(0)));
            // A failed spawn is left out, and crew and ways are added together so that their
            // indexes stay aligned.
            if (crew != null) {
                scene.crew.add(crew);
                scene.ways.add(walk);
            }
        }
        // Stage 1 is walking; tick then moves through stage 2 (crouching and voice lines), stage 3
        // (dragging) and stage 4 (finished).
        scene.stage = 1;
        return scene;
    }

    /** 从 NBT 生成一个不可移动、无敌、带指定皮肤的 {@code minecraft:mannequin}。 */
    private static @Nullable Entity mannequin(
            final ServerLevel level, final String skin, final Vec3 position, final float yaw) {
        final CompoundTag data = new CompoundTag();
        data.putString("id", "minecraft:mannequin");
        final CompoundTag profile = new CompoundTag();
        profile.putString("texture", "b7_prologue:entity/" + skin);
        data.put("profile", profile);
        data.putBoolean("immovable", true);
        data.putBoolean("hide_description", true);
        data.putBoolean("Invulnerable", true);
        final Entity entity = EntityType.loadEntityRecursive(
                data, level, new EntitySpawnRequest(EntitySpawnReason.EVENT, false),
                EntityProcessor.NOP);
        // Returns null when the tag cannot be turned into an entity, and start then skips that
        // member.
        if (entity == null) return null;
        entity.snapTo(position.x, position.y, position.z, yaw, 0);
        entity.setYHeadRot(yaw);
        // The tags are added before the entity enters the world; remove() finds crew members by
        // TAG alone.
        entity.addTag(TAG);
        entity.addTag("b7_prologue");
        level.addFreshEntity(entity);
        return entity;
    }

    /**
     * Converts a horizontal direction into Minecraft yaw, where 0 faces positive Z: toward +Z,
     * atan2 gives 90 degrees, minus 90 gives 0; toward +X it gives 0 minus 90, which is -90.
     */
    static float yawTo(final Vec3 from, final Vec3 toward) {
        return (float) (Mth.atan2(toward.z - from.z, toward.x - from.x)
                * (180 / Math.PI)) - 90;
    }

    /**
     * 推进场景一个 tick。拖拽结束（或场景已结束）时返回 {@code true}。
     */
    static boolean tick(final Scene scene, final ServerPlayer victim, final ServerLevel level) {
        // ticks counts within the current stage and is reset to 0 at each stage change.
        scene.ticks++;
        final Vec3 standing = victim.position();
        switch (scene.stage) {
            case 1 -> {
                boolean arrived = true;
                for (int index = 0; index < scene.crew.size(); index++) {
                    final Entity member = scene.crew.get(index);
                    final List<Vec3> walk = scene.ways.get(index);
                    // A member that has used up its waypoints is held on its target spot each
                    // tick, facing the player.
                    if (scene.next[index] >= walk.size()) {
                        move(member, scene.target[index], yawTo(scene.target[index], standing));
                        continue;
                    }
                    arrived = false;
                    final Vec3 here = member.position();
                    final Vec3 next = walk.get(scene.next[index]);
                    final Vec3 step = new Vec3(next.x - here.x, 0, next.z - here.z);
                    final double distance = step.horizontalDistance();
                    // Snapping to the waypoint once it is within one step avoids overshooting; X
                    // and Z come from the waypoint, while Y stays the member's own.
                    if (distance <= WALK) {      // 到达路点
                        move(member, new Vec3(next.x, here.y, next.z), yawTo(here, next));
                        scene.next[index]++;
                    } else {
                        final Vec3 position = here.add(step.x / distance * WALK, 0,
                                step.z / distance * WALK);
                        move(member, position, yawTo(here, next));
                        // Adding index*3 offsets the two members' footsteps from each other; each
                        // member sounds once every 7 ticks.
                        if ((scene.ticks + index * 3) % 7 == 0)
                            level.playSound(null, position.x, position.y, position.z,
                                    SoundEvents.STONE_STEP, SoundSource.NEUTRAL, 0.5f, 0.8f);
                    }
                }
                // The 320-tick timeout stops a blocked walk from stalling the scene, and members
                // are then placed directly on their spots; with an empty crew the scene moves on
                // at once.
                if (arrived || scene.ticks > 320) {
                    // 全员到达（或超时）：直接放到目标点，面朝玩家。
                    for (int index = 0; index < scene.crew.size(); index++)
                        move(scene.crew.get(index), scene.target[index],
                                yawTo(scene.target[index], standing));
                    // 第一个人弯腰。
                    if (!scene.crew.isEmpty()) scene.crew.get(0).setPose(Pose.CROUCHING);
                    level.playSound(null, standing.x, standing.y, standing.z,
                            SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.NEUTRAL, 0.7f, 0.7f);
                    PrologueDirector.send(victim, new PrologueHudPayload(
                            2, "b7_prologue.voice.1", "", 60));
                    scene.stage = 2;
                    scene.ticks = 0;
                }
            }
            case 2 -> {
                // Stage 2 runs on fixed ticks: the second voice line plays at 38, the second
                // member crouches at 70, and dragging starts at 85.
                if (scene.ticks == 38)
                    PrologueDirector.send(victim, new PrologueHudPayload(
                            2, "b7_prologue.voice.2", "", 80));
                // Der Zweite geht in die Knie.
                if (scene.ticks == 70 && scene.crew.size() > 1)
                    scene.crew.get(1).setPose(Pose.CROUCHING);
                if (scene.ticks >= 85) {
                    PrologueDirector.send(victim,
                            new PrologueCinematicPayload(4,
                                    0, 0, 0));
                    level.playSound(null, standing.x, standing.y, standing.z,
                            SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.NEUTRAL, 0.8f, 0.6f);
                    scene.stage = 3;
                    scene.ticks = 0;
                }
            }
            case 3 -> {
                // Each tick drags at most 0.045 blocks and never past dragMax; with a dragMax of 4
                // that means about 89 ticks of movement, which fits within the 95-tick stage.
                final double step = Math.min(DRAG, scene.dragMax - scene.dragged);
                if (step > 0) {
                    final Vec3 before = at(scene.route, scene.dragged);
                    scene.dragged += step;
                    final Vec3 after = at(scene.route, scene.dragged);
                    // Only the change along the route is applied, relative to where the player
                    // currently stands, so any offset between the player and the route is kept.
                    final Vec3 shift = new Vec3(after.x - before.x, 0, after.z - before.z);
                    // 硬传送：玩家被拖着走，朝向保持不变。
                    victim.teleportTo(level, standing.x + shift.x, standing.y, standing.z + shift.z,
                            Set.of(Relative.Y_ROT, Relative.X_ROT), 0, 0, false);
                    // The crew face back along the route toward the previous point, opposite to
                    // the drag direction.
                    final float face = yawTo(after, before);
                    for (final Entity member : scene.crew)
                        move(member, member.position().add(shift), face);
                    if (scene.ticks % 9 == 0)
                        level.playSound(null, standing.x, standing.y, standing.z,
                                SoundEvents.STONE_STEP, SoundSource.NEUTRAL, 0.4f, 0.6f);
                }
                // Stage 3 ends after 95 ticks whether or not dragMax has been reached.
                if (scene.ticks >= 95) {
                    scene.stage = 4;
                    return true;
                }
            }
            // Any other stage, including 4 after the drag and 0 for a Scene not created by start,
            // reports the scene as finished.
            default -> {
                return true;
            }
        }
        return false;
    }

    private static void move(final Entity entity, final Vec3 position, final float yaw) {
        entity.setPos(position.x, position.y, position.z);
        entity.setYRot(yaw);
        entity.setYHeadRot(yaw);
        entity.setYBodyRot(yaw);
    }

    /** 移除区域内所有带 {@link #TAG} 标签的实体。 */
    static void remove(final ServerLevel level, final AABB area) {
        // Only tagged entities inside the given box are removed; any crew outside it remain.
        for (final Entity entity : level.getEntitiesOfClass(Entity.class, area,
                candidate -> candidate.entityTags().contains(TAG)))
            entity.discard();
    }

    /** 一次实验室场景的状态。 */
    static final class Scene {
        final List<Entity> crew = new ArrayList<>();
        final List<List<Vec3>> ways = new ArrayList<>();
        /**
         * next holds each member's current index into its walk list; next and target have room for
         * two members.
         */
        final int[] next = new int[2];
        final Vec3[] target = new Vec3[2];
        List<Vec3> route = List.of();
        int stage;
        int ticks;
        double dragged;
        double dragMax;
    }
}
