// Stand-in for the host's KeyMapping, written from the project's calls.
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

/** A named action and the key it is bound to (an SDL key code, as {@link KeyEvent#key()} reports it). */
public class KeyMapping {
    private final String name;
    private final int key;
    private int clicks;

    public KeyMapping(String name, int key) {
        this.name = name;
        this.key = key;
    }

    /** The translation key that names the action, e.g. {@code key.inventory}. */
    public String getName() {
        return name;
    }

    /** The player pressed the bound key while playing (no screen open). */
    public void click() {
        clicks++;
    }

    /** Takes one press that was not yet acted on. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Whether the pressed key is the one this action is bound to. */
    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }
}
