// Stand-in for the host's Dist, written from the project's calls.
package net.neoforged.api.distmarker;

/** The physical side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
