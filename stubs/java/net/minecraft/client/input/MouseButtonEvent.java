// Stand-in for the host's MouseButtonEvent, written from the project's calls.
package net.minecraft.client.input;

/**
 * A mouse button pressed, dragged or released over a screen, at a position in GUI units. {@code button} is
 * numbered as the window reports it (SDL: 1 left, 2 middle, 3 right); {@code modifiers} holds the modifier
 * keys held at the time (SDL bits: 1 left Shift, 2 right Shift).
 */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    /** Either Shift key: SDL's left (1) and right (2) Shift bits. */
    private static final int SHIFT = 1 | 2;

    public boolean hasShiftDown() {
        return (modifiers & SHIFT) != 0;
    }
}
