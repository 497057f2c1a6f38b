// Stand-in for the host's Lighting, written from the project's calls.
package com.mojang.blaze3d.platform;

/** The light directions geometry is shaded with. Nothing is drawn, so it only keeps the set-up last asked for. */
public class Lighting {
    private Entry current;

    public void setupFor(Entry entry) {
        this.current = entry;
    }

    /** A set of light directions. */
    public enum Entry {
        ITEMS_FLAT
    }
}
