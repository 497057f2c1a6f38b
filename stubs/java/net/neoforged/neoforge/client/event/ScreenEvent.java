// Stand-in for the host's ScreenEvent, written from the project's calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus around what a screen does: opening, drawing, clicks. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    /** A screen is about to be shown; a listener may show another in its place. */
    public static class Opening extends ScreenEvent {
        private Screen newScreen;

        /**
         * This Opening holds only the new screen and is not cancellable, unlike NeoForge's, which
         * also holds the screen being replaced and can be cancelled.
         */
        public Opening(Screen newScreen) {
            super(newScreen);
            this.newScreen = newScreen;
        }

        /** The screen that will be shown: the one announced, unless a listener put another in its place. */
        public Screen getNewScreen() {
            return newScreen;
        }

        public void setNewScreen(Screen newScreen) {
            this.newScreen = newScreen;
        }
    }

    /** Around the layout of a screen's widgets. */
    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) {
            super(screen);
        }

        /** After the screen added its widgets: a listener may add its own parts to the screen. */
        public static class Post extends Init {
            private final Consumer<GuiEventListener> add;

            public Post(Screen screen, Consumer<GuiEventListener> add) {
                super(screen);
                this.add = add;
            }

            /** Adds a part to the screen: it takes input, and is drawn when it can be. */
            public void addListener(GuiEventListener listener) {
                add.accept(listener);
            }
        }
    }

    /** Around the drawing of a screen. */
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphicsExtractor guiGraphics;

        /**
         * Unlike NeoForge's Render event, this one carries no mouse position or partial tick.
         */
        protected Render(Screen screen, GuiGraphicsExtractor guiGraphics) {
            super(screen);
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphicsExtractor getGuiGraphics() {
            return guiGraphics;
        }

        /** After the screen drew itself: what a listener draws goes over it. */
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphicsExtractor guiGraphics) {
                super(screen, guiGraphics);
            }
        }
    }

    /** A mouse button pressed over a screen, at a position in GUI units. */
    public abstract static class MouseButtonPressed extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;
        private final int button;

        protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.button = button;
        }

        public double getMouseX() {
            return mouseX;
        }

        public double getMouseY() {
            return mouseY;
        }

        public int getButton() {
            return button;
        }

        /** Before the screen handles the click; cancelled, the screen never sees it. */
        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }
}
