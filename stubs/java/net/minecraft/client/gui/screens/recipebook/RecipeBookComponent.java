// Stand-in for the host's RecipeBookComponent, written from the project's calls.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.gui.components.events.GuiEventListener;

/** The recipe book panel a crafting-like screen may show beside its menu. */
public abstract class RecipeBookComponent implements GuiEventListener {
    /** Whether the panel is open beside the menu. */
    public abstract boolean isVisible();
}
