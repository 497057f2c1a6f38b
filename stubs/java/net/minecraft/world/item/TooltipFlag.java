// Stand-in for the host's TooltipFlag, written from the project's calls.
package net.minecraft.world.item;

/** Whether advanced tooltips are on. */
public enum TooltipFlag {
    NORMAL,
    ADVANCED
}
