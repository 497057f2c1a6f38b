// Stand-in for the host's Unit, written from the project's calls.
package net.minecraft.util;

/** The one value of a component that is only there or not. */
public enum Unit {
    INSTANCE
}
