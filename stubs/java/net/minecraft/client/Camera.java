// Stand-in for the host's Camera, written from the project's calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where a frame is seen from. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    /** Set by the client each frame, at its player's eyes. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
