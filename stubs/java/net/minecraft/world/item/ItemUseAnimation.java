// Stand-in for the host's ItemUseAnimation, written from the project's calls.
package net.minecraft.world.item;

/** How a player looks while using an item; the stand-in draws nothing. */
public enum ItemUseAnimation {
    /**
     * Only two of the host's values.
     */
    NONE,
    EAT
}
