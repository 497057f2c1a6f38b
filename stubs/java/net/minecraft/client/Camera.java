// Stand-in for the host's Camera, written from the project's calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where a frame is seen from. */
public class Camera {
    private final Vec3 position;

    public Camera(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() {
        return position;
    }
}
