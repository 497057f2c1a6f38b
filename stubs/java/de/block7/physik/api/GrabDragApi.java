// Stand-in for the b7_physik mod's GrabDragApi, written from the project's calls.
package de.block7.physik.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Grab targets for VR hands: another mod registers a target, which turns a grab at a block into a handle
 * that follows the hand. No VR runtime runs in this process, so no grab ever starts; registered targets
 * are kept.
 */
public final class GrabDragApi {
    private static final List<Target> TARGETS = new CopyOnWriteArrayList<>();

    private GrabDragApi() {
    }

    public static void register(Target target) {
        TARGETS.add(target);
    }

    /** Turns a grab at a block into a handle, or null when it does not take the grab. */
    public interface Target {
        @Nullable Handle grab(Level level, BlockPos pos, BlockState state, Vec3 hit, boolean withinVisual);
    }

    /** A running grab. */
    public interface Handle {
        /** The hand moved; true keeps the grab going. */
        boolean drag(Vec3 from, Vec3 to, boolean withinVisual);

        void release(Vec3 at, boolean withinVisual);

        /** The hint shown beside the hand. */
        Component prompt();
    }
}
