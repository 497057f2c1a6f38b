// Stand-in for the host's KeyEvent, written from the project's calls.
package net.minecraft.client.input;

/**
 * A key pressed while a screen is open. {@code key} is the key code the window reports (SDL key codes: 27 is
 * Escape, 8 Backspace, a letter key its lower-case character, so E is 101).
 */
public record KeyEvent(int key) {
    /** The SDL key code of Escape. */
    private static final int ESCAPE = 27;

    public boolean isEscape() {
        return key == ESCAPE;
    }
}
