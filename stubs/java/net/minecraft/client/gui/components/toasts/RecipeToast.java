// Stand-in for the host's RecipeToast, written from the project's calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** "New recipes unlocked": one toast collects every recipe unlocked while it shows. */
public class RecipeToast implements Toast {
    private final List<Identifier> recipes = new ArrayList<>();

    private RecipeToast(Identifier recipe) {
        recipes.add(recipe);
    }

    /** Adds the recipe to the recipe toast being shown, or shows a new one with it. */
    public static void addOrUpdate(ToastManager toasts, Identifier recipe) {
        RecipeToast shown = toasts.getToast(RecipeToast.class);
        if (shown != null) {
            // The age is not reset here, unlike the game's toast, which restarts its timer.
            shown.recipes.add(recipe);
        } else {
            toasts.addToast(new RecipeToast(recipe));
        }
    }
}
