// Stand-in for the host's ChatFormatting, written from the project's calls.
package net.minecraft;

/** Text colours and styles. */
public enum ChatFormatting {
    DARK_GRAY,
    DARK_GREEN,
    DARK_AQUA,
    GOLD,
    GRAY,
    GREEN,
    RED,
    WHITE
}
