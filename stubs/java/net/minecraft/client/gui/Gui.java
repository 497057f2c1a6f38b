// Stand-in for the host's Gui, written from the project's calls.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.NeoForge;

/** The client's screens and overlays: the open screen, the overlay over everything, the HUD and its layers. */
public class Gui {
    /** The in-game layers, drawn in this order: each over the ones before. */
    private static final Map<Identifier, GuiLayer> LAYERS = new LinkedHashMap<>();
    /** The renderer of each kind of picture-in-picture state, by the state's class. */
    private static final Map<Class<?>, PictureInPictureRenderer<?>> PICTURE_RENDERERS = new LinkedHashMap<>();

    private final Minecraft minecraft;
    public final Hud hud;
    private final ChatListener chatListener;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft.options);
        this.chatListener = new ChatListener(minecraft);
    }

    /** Adds a layer over all the layers added before it. */
    public static void registerLayer(Identifier id, GuiLayer layer) {
        if (LAYERS.putIfAbsent(id, layer) != null) throw new IllegalStateException("GUI layer " + id + " registered twice");
    }

    /** Adds the renderer of a kind of picture-in-picture state; one per state class. */
    public static <T extends PictureInPictureRenderState> void registerPictureInPictureRenderer(Class<T> stateClass,
            PictureInPictureRenderer<T> renderer) {
        if (PICTURE_RENDERERS.putIfAbsent(stateClass, renderer) != null) {
            throw new IllegalStateException("Picture-in-picture renderer for " + stateClass.getName() + " registered twice");
        }
    }

    /** Where the chat lines for this player go. */
    public ChatListener chatListener() {
        return chatListener;
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    /**
     * Shows a screen, or none. A new screen is announced first, and a listener may put another in its place; the
     * screen shown before learns it is removed; then the new one is laid out at the window's GUI size.
     */
    public void setScreen(Screen next) {
        // A cancelled ScreenEvent.Opening is not checked here: under NeoForge a cancelled opening
        // keeps the current screen, while here the listener's screen is shown anyway.
        if (next != null) next = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(next)).getNewScreen();
        // No ScreenEvent.Closing is posted for the screen removed here; NeoForge posts one before
        // the old screen goes.
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    /** The in-game GUI of one frame: every layer in order, then the chat unless the GUI is hidden. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (GuiLayer layer : LAYERS.values()) layer.render(graphics, deltaTracker);
        if (!hud.isHidden()) hud.extractChat(graphics, minecraft.font);
    }
}
