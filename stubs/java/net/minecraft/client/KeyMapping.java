// Stand-in for the host's KeyMapping, written from the project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A named action and the key it is bound to (an SDL key code, as {@link KeyEvent#key()} reports it), or the mouse
 * button (as {@link MouseButtonEvent#button()} numbers it).
 */
public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private int clicks;

    public KeyMapping(String name, int key) {
        this(name, InputConstants.Type.KEYSYM, key);
    }

    public KeyMapping(String name, InputConstants.Type type, int key) {
        this.name = name;
        this.type = type;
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
        return type == InputConstants.Type.KEYSYM && event.key() == key;
    }

    /** Whether the pressed mouse button is the one this action is bound to. */
    public boolean matchesMouse(MouseButtonEvent event) {
        return type == InputConstants.Type.MOUSE && event.button() == key;
    }
}
