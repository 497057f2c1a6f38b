// Stand-in for the host's Window, written from the project's calls.
package com.mojang.blaze3d.platform;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game's window, without anything on screen: its size in pixels, the GUI scale the game picks for that
 * size, and the input events the system has delivered to it and the game has not yet taken. Another thread
 * (a test, the console) may deliver events while the game runs.
 */
public final class Window {
    /** The smallest GUI the game scales down to, in GUI units. */
    private static final int MIN_GUI_WIDTH = 320;
    private static final int MIN_GUI_HEIGHT = 240;

    private final int width;
    private final int height;
    private final int guiScale;
    private final Queue<InputEvent> events = new ConcurrentLinkedQueue<>();

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        // The automatic GUI scale: the largest whole scale that still leaves the minimum GUI size.
        int scale = 1;
        while (width / (scale + 1) >= MIN_GUI_WIDTH && height / (scale + 1) >= MIN_GUI_HEIGHT) scale++;
        // The scale and size are fixed once the window is built, whereas the game's Window picks
        // its scale again on each resize, taking the player's GUI scale option into account, and
        // is given it through setGuiScale.
        this.guiScale = scale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }

    /** The system reports a mouse button pressed at a window position in pixels (SDL numbering: 1 is the left button). */
    public void pressMouseButton(double x, double y, int button) {
        events.add(new InputEvent(x, y, button, 0));
    }

    /** The system reports a key pressed (an SDL key code). */
    public void pressKey(int key) {
        events.add(new InputEvent(0, 0, 0, key));
    }

    /** The next waiting event, or null. */
    public InputEvent nextEvent() {
        return events.poll();
    }

    /** A mouse button press at a window position in pixels, or a key press (a key code other than 0). */
    public record InputEvent(double x, double y, int button, int key) {
    }
}
