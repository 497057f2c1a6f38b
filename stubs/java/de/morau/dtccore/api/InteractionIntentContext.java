// Stand-in for the b7_core mod's InteractionIntentContext, written from the project's calls.
package de.morau.dtccore.api;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Tells a keyboard block use (the use key, no mouse) from a mouse click. A use counts as keyboard-only
 * while it runs inside {@link #runKeyboardBlockOnly}; every other click is a mouse click.
 */
public final class InteractionIntentContext {
    private static final Set<PlayerInteractEvent.RightClickBlock> KEYBOARD =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private InteractionIntentContext() {
    }

    public static boolean isKeyboardBlockOnly(PlayerInteractEvent.RightClickBlock event) {
        return KEYBOARD.contains(event);
    }

    /** Runs the action with the event marked as a keyboard-only block use. */
    public static void runKeyboardBlockOnly(PlayerInteractEvent.RightClickBlock event, Runnable action) {
        boolean added = KEYBOARD.add(event);
        try {
            action.run();
        } finally {
            if (added) KEYBOARD.remove(event);
        }
    }
}
