package com.ixnovik.immersiveloot;

import de.block7.physik.api.GrabDragApi;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Greifziel für Bücher in der b7-physik-GrabDragApi; die Logik liegt in {@link BookGrab}.
 */
public final class BookGrabTarget implements GrabDragApi.Target {
    /**
     * Single shared instance. Per-grab state is kept in the Grip of each Handle.
     */
    public static final BookGrabTarget INSTANCE = new BookGrabTarget();

    private BookGrabTarget() {}

    /** Wird NUR von BookGrabClient.install aufgerufen — nur unter geladener b7-physik. */
    static void register() {
        // This class links against GrabDragApi from b7-physik, so it is only touched behind the
        // b7_physik check in BookGrab.install.
        GrabDragApi.register(INSTANCE);
    }

    @Override
    public GrabDragApi.@Nullable Handle grab(Level level, BlockPos pos, BlockState state,
                                             Vec3 hit, boolean withinVisual) {
        // withinVisual is passed as the free-hand flag. null means this target does not take
        // the grab.
        if (!BookGrab.grabbable(level, pos, state, withinVisual)) return null;
        BookGrab.Grip grip = new BookGrab.Grip(pos);
        return new GrabDragApi.Handle() {
            // withinVisual is not used; the Grip decides on its own.
            @Override public boolean drag(Vec3 from, Vec3 to, boolean withinVisual) {
                return grip.drag(from, to);
            }
            @Override public void release(Vec3 at, boolean withinVisual) { grip.release(at); }
            @Override public Component prompt() { return grip.prompt(); }
        };
    }
}
