// Stand-in for the host's ReloadInstance, written from the project's calls.
package net.minecraft.server.packs.resources;

/** A resource reload under way. */
public interface ReloadInstance {
    boolean isDone();

    /** Throws what went wrong during the reload, if anything did. */
    void checkExceptions();
}
