// Stand-in for the host's TooltipDisplay, written from the project's calls.
package net.minecraft.world.item.component;

/** Which tooltip parts are shown; the stand-in shows all of them. */
public final class TooltipDisplay {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();

    private TooltipDisplay() {
    }
}
