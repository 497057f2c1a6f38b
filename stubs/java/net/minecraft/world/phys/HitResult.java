// Stand-in for the host's HitResult, written from the project's calls.
package net.minecraft.world.phys;

/** Where a player's aim ends. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    /** What a hit touched. */
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
