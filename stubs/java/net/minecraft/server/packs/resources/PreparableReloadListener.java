// Stand-in for the host's PreparableReloadListener, written from the project's calls.
package net.minecraft.server.packs.resources;

/** Something that reads the server's data again on a reload. */
public interface PreparableReloadListener {
    /** Reads the data and takes it in. The stand-in runs both steps on the calling thread. */
    void reload(ResourceManager resources);
}
