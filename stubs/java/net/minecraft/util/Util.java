// Stand-in for the host's Util, written from the project's calls.
package net.minecraft.util;

/** Small shared helpers. */
public final class Util {
    private Util() {
    }

    /** Milliseconds from a steady clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
