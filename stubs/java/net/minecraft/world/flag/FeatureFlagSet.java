// Stand-in for the host's FeatureFlagSet, written from the project's calls.
package net.minecraft.world.flag;

/** The optional features a world has on; the stand-in's worlds have every feature. */
public final class FeatureFlagSet {
    public static final FeatureFlagSet ALL = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
