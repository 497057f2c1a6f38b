// Stand-in for the host's TriState, written from the project's calls.
package net.minecraft.util;

/** Yes, no, or leave it to the default. */
public enum TriState {
    TRUE,
    FALSE,
    DEFAULT
}
