// Stand-in for the host's Screen, written from the project's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A menu over the game, with a title: laid out at the GUI size with its widgets, ticked, drawn each frame,
 * clicked and typed at. Its parts ({@link #children()}) are made anew at every layout.
 */
public abstract class Screen {
    protected final Minecraft minecraft = Minecraft.getInstance();
    protected final Component title;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    /** A screen without a title. */
    protected Screen() {
        this(Component.empty());
    }

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /**
     * Lays the screen out at a GUI size: its widgets are made anew ({@link #rebuildWidgets()}).
     */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = minecraft.font;
        rebuildWidgets();
    }

    /** Adds the screen's widgets; {@link #width} and {@link #height} are set. A plain screen has none. */
    protected void init() {
    }

    /** Drops every widget and adds them again; then listeners of {@link ScreenEvent.Init.Post} may add theirs. */
    protected void rebuildWidgets() {
        children.clear();
        renderables.clear();
        // No ScreenEvent.Init.Pre is posted before init here, though NeoForge posts one.
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, this::addListener));
    }

    /** Adds a widget that takes input and is drawn. */
    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    /** A listener added from outside the screen: it takes input, and is drawn when it can be. */
    private void addListener(GuiEventListener listener) {
        children.add(listener);
        if (listener instanceof Renderable renderable) renderables.add(renderable);
    }

    /** The parts that take input, in the order they were added. */
    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    public void tick() {
    }

    /** One frame: the background, then each widget over it. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** What lies behind the screen's widgets; a plain screen draws nothing there. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * A press of a mouse button at a window position turned into GUI units, as the mouse handler delivers it:
     * it goes on as a {@link MouseButtonEvent} without modifier keys.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return mouseClicked(new MouseButtonEvent(mouseX, mouseY, button, 0), false);
    }

    /** A press at a GUI position; true when a part of the screen took it. The parts are asked in order. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The child taking the press gets no focus or drag state here, unlike the game's screen,
        // which focuses it and passes it the drags and release that follow.
        for (GuiEventListener child : children) {
            if (child.mouseClicked(event, doubleClick)) return true;
        }
        return false;
    }

    /** A button released; true when the screen took it. A plain screen does not. */
    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    /** The pointer moved by (dragX, dragY) with a button held; true when the screen took it. A plain screen does not. */
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    /** A key pressed; Escape closes the screen. True when the screen took the key. */
    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here; the game closes only when shouldCloseOnEsc allows, and hands
        // other keys to the focused child.
        if (event.isEscape()) {
            onClose();
            return true;
        }
        return false;
    }

    /** The player closes the screen: no screen is shown any more. */
    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Called when another screen, or none, takes this one's place. */
    public void removed() {
    }

    /** Whether the game pauses while the screen is shown, in a singleplayer world. */
    public boolean isPauseScreen() {
        return true;
    }
}
