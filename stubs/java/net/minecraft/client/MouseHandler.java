// Stand-in for the host's MouseHandler, written from the project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Turns the window's mouse events into clicks on the open screen, in GUI units, or without one into key presses. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * A button pressed at a window position in pixels: the open screen takes it, or without one it presses the key
     * mappings bound to it. Under an overlay it does nothing.
     */
    public void onButton(double x, double y, int button) {
        xpos = x;
        ypos = y;
        if (minecraft.gui.overlay() != null) return;
        double mouseX = guiX();
        double mouseY = guiY();
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY, button, 0);
            for (KeyMapping mapping : minecraft.options.keyMappings) {
                if (mapping.matchesMouse(event)) mapping.click();
            }
            return;
        }
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button)).isCanceled()) {
            return;
        }
        screen.mouseClicked(mouseX, mouseY, button);
    }

    /** The pointer's last position in GUI units. */
    public double guiX() {
        Window window = minecraft.getWindow();
        return xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double guiY() {
        Window window = minecraft.getWindow();
        return ypos * window.getGuiScaledHeight() / window.getHeight();
    }
}
