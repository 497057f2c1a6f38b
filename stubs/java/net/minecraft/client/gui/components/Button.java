// Stand-in for the host's Button, written from the project's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A labelled rectangle at a GUI position; a left press inside it while it is active runs its action. Its
 * label is drawn centred over a filled rectangle (kept as the frame's text; nothing reaches a screen).
 */
public class Button implements GuiEventListener, Renderable {
    /** The left mouse button, as the window numbers it (SDL). */
    private static final int LEFT = 1;
    /** The height of a line of the font, to centre the label: (16 - 8) / 2 puts it 4 px down a 16 px button. */
    private static final int LINE_HEIGHT = 8;

    private final Component message;
    private final OnPress onPress;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    /**
     * Kept but never shown here; the game shows it while the pointer rests on the button.
     */
    private final Tooltip tooltip;
    /** An inactive button is drawn but takes no press. */
    public boolean active = true;

    private Button(Builder builder) {
        this.message = builder.message;
        this.onPress = builder.onPress;
        this.x = builder.x;
        this.y = builder.y;
        this.width = builder.width;
        this.height = builder.height;
        this.tooltip = builder.tooltip;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Whether the GUI position lies on the button: its left and top edges included, its right and bottom not. */
    private boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || event.button() != LEFT || !isMouseOver(event.x(), event.y())) return false;
        // No click sound plays here; the game's button plays one when pressed.
        onPress.onPress(this);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        // Drawn as a flat fill here, where the game draws its button sprite.
        graphics.fill(x, y, x + width, y + height, active ? 0xff6c6c6c : 0xff2c2c2c);
        graphics.text(font, message, x + (width - font.width(message)) / 2, y + (height - LINE_HEIGHT) / 2,
                active ? 0xffffffff : 0xffa0a0a0, true);
    }

    /** What a press of the button does. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds a button: its label and action, then where it is and its tooltip. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width;
        private int height;
        private Tooltip tooltip;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** The button's top-left corner and size, in GUI units. */
        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            return new Button(this);
        }
    }
}
