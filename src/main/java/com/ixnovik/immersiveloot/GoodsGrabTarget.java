/*
 * Connects furniture goods to the b7-physik grab API. register adds the single instance to
 * GrabDragApi. On a grab, the target asks GoodsGrab.find for a compartment with goods at the hit
 * point. If one is found, it wraps a new Grip in a Handle that forwards drag, release and prompt
 * to that grip.
 */
package com.ixnovik.immersiveloot;

import de.block7.physik.api.GrabDragApi;
import de.block7.physik.client.VivecraftBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Griffziel für {@link GrabDragApi}: offene Möbelfächer mit Inhalt werden
 * zu einem {@link GoodsGrab.Grip}.
 */
public final class GoodsGrabTarget implements GrabDragApi.Target {

    public static final GoodsGrabTarget INSTANCE = new GoodsGrabTarget();

    private GoodsGrabTarget() {
    }

    static void register() {
        GrabDragApi.register(INSTANCE);
        GoodsGrab.logInstalled();
    }

    @Override
    public GrabDragApi.@Nullable Handle grab(Level level, BlockPos target, BlockState state,
                                             Vec3 hit, boolean withinVisual) {
        // Grabs outside the visual range are declined before any block lookup.
        if (!withinVisual) return null;
        GoodsGrab.Spot spot = GoodsGrab.find(level, target, hit);
        if (spot == null) return null;                  // kein belegtes Fach unter dem Blick
        // The hand is chosen from the VR hand positions, because the API call does not supply it.
        GoodsGrab.Grip grip = new GoodsGrab.Grip(spot.cell(), hit, handOf(hit));
        return new GrabDragApi.Handle() {
            // Only the eye and direction reach the grip; the withinVisual flags of drag and
            // release are ignored.
            @Override public boolean drag(Vec3 eye, Vec3 dir, boolean withinVisual) {
                return grip.drag(eye, dir);
            }

            @Override public void release(Vec3 dir, boolean withinVisual) {
                grip.release(dir);
            }

            @Override public Component prompt() {
                return grip.prompt();
            }
        };
    }

    /**
     * Welche Hand steht dem Treffpunkt näher? 0 = Haupthand, 1 = Nebenhand;
     * ohne VR-Handposition bleibt es 0.
     */
    static int handOf(Vec3 point) {
        try {
            Vec3 primary = VivecraftBridge.hand(true);
            Vec3 offhand = VivecraftBridge.hand(false);
            // The off hand wins only when its position exists and either the main hand position is
            // missing or the off hand is strictly closer. Ties and a missing off hand give 0.
            if (offhand != null && (primary == null
                    || offhand.distanceToSqr(point) < primary.distanceToSqr(point))) {
                return 1;
            }
            return 0;
        } catch (LinkageError | RuntimeException ignored) {
            // Ohne VR-Anbindung: Haupthand.
            return 0;
        }
    }
}
