// Stand-in for the host's ScreenRectangle, written from the project's calls.
package net.minecraft.client.gui.navigation;

/** A rectangle of the GUI: its top-left corner and its size, in GUI units. */
public record ScreenRectangle(int left, int top, int width, int height) {
    /**
     * The part both rectangles cover, or null when they do not overlap. Example: (0, 0, 10, 10) and (5, 5, 10, 10)
     * overlap in (5, 5, 5, 5).
     */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int left = Math.max(this.left, other.left);
        int top = Math.max(this.top, other.top);
        int right = Math.min(this.left + this.width, other.left + other.width);
        int bottom = Math.min(this.top + this.height, other.top + other.height);
        return left < right && top < bottom ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }
}
