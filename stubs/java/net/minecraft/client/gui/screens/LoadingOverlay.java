// Stand-in for the host's LoadingOverlay, written from the project's calls.
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.packs.resources.ReloadInstance;

/**
 * Shown while the resources reload. On the first tick after the reload is done it hands the reload's outcome
 * (a failure, or none) to its finishing callback, once, and removes itself.
 */
public class LoadingOverlay extends Overlay {
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private boolean finished;

    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish,
            boolean fadeIn) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
    }

    @Override
    public void tick() {
        if (finished || !reload.isDone()) return;
        finished = true;
        Optional<Throwable> failure;
        try {
            reload.checkExceptions();
            failure = Optional.empty();
        } catch (Throwable e) {
            failure = Optional.of(e);
        }
        onFinish.accept(failure);
        // Removed at once here; the game first fades the overlay out.
        if (minecraft.gui.overlay() == this) minecraft.gui.setOverlay(null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A plain fill here, where the game draws its logo and progress bar.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xffef323d);
    }
}
