/*
 * Swaps a freshly opened vanilla loading overlay for one that paints plain black, plus the stage 2
 * prologue title, while the same resource reload carries on. replace() reads the reload and
 * callback from the original by reflection; on failure it logs once and leaves the original in
 * place. When the reload is done, tick() runs the callback through Completion, optionally starts a
 * town fade, removes itself and re-lays out the open screen. The fade start is static, read by the
 * prologue HUD through townFade() and cleared by reset() on logout.
 */
package com.ixnovik.prologue.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.util.Util;
import net.neoforged.fml.util.ObfuscationReflectionHelper;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

final class QuietReloadOverlay extends LoadingOverlay {
    /**
     * Length of the fade from black after a reload that asked for it.
     */
    static final long TOWN_FADE_MS = 1500L;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * -1 means no fade is pending or running.
     */
    private static long townFadeStart = -1L;
    /**
     * Only the first failure to replace the overlay is logged.
     */
    private static boolean warned;

    private final Minecraft minecraft;
    private final Completion completion;
    private final boolean fadeTownAfter;

    private QuietReloadOverlay(Minecraft minecraft, ReloadInstance reload,
                               Consumer<Optional<Throwable>> onFinish, boolean fadeTownAfter) {
        super(minecraft, reload, onFinish, false);
        this.minecraft = minecraft;
        this.completion = new Completion(reload, onFinish);
        this.fadeTownAfter = fadeTownAfter;
    }

    @SuppressWarnings("unchecked")
    static void replace(Minecraft minecraft, @Nullable Overlay previous, boolean fadeTownAfter) {
        Overlay now = minecraft.gui.overlay();
        if (!createdByOurCall(previous, now, LoadingOverlay.class)) {
            return;
        }
        try {
            LoadingOverlay pack = (LoadingOverlay) now;
            ReloadInstance reload = (ReloadInstance)
                    ObfuscationReflectionHelper.getPrivateValue(LoadingOverlay.class, pack, "reload");
            Consumer<Optional<Throwable>> onFinish = (Consumer<Optional<Throwable>>)
                    ObfuscationReflectionHelper.getPrivateValue(LoadingOverlay.class, pack, "onFinish");
            // If either private value is null, the original overlay is kept.
            if (reload == null || onFinish == null) {
                return;
            }
            minecraft.gui.setOverlay(
                    new QuietReloadOverlay(minecraft, reload, onFinish, fadeTownAfter));
        } catch (RuntimeException e) {
            if (!warned) {
                warned = true;
                LOGGER.warn("DTC Prologue: the loading screen of the pack switch cannot "
                        + "be hidden here; it stays", e);
            }
        }
    }

    static boolean createdByOurCall(@Nullable Object previous, @Nullable Object now,
                                    Class<?> packLoadingOverlay) {
        return now != null && now != previous && now.getClass() == packLoadingOverlay;
    }

    @Override
    public void tick() {
        if (!completion.tryFinish()) {
            return;
        }
        if (fadeTownAfter) {
            townFadeStart = Util.getMillis();
        }
        if (minecraft.gui.overlay() == this) {
            minecraft.gui.setOverlay(null);
        }
        if (minecraft.gui.screen() != null) {
            Window window = minecraft.getWindow();
            minecraft.gui.screen().init(
                    window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        // Moves to a new drawing stratum and fills it opaque black, so nothing drawn earlier shows
        // through; the stage 2 title is drawn over it.
        graphics.nextStratum();
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xff000000);
        PrologueClient.overReload(graphics);
    }

    static int townFade(long now) {
        return townFadeAlpha(townFadeStart, now);
    }

    /**
     * Returns 0 with no fade and full black if now is before the start. After that it eases out
     * quadratically: at 750 ms, t = 0.5 gives round(255 * 0.25) = 64.
     */
    static int townFadeAlpha(long fadeStart, long now) {
        if (fadeStart < 0 || now < fadeStart) {
            return fadeStart < 0 ? 0 : 0xff;
        }
        long age = now - fadeStart;
        if (age >= TOWN_FADE_MS) {
            return 0;
        }
        float t = 1.0f - age / (float) TOWN_FADE_MS;
        return Math.round(0xff * t * t);
    }

    static void reset() {
        townFadeStart = -1L;
    }

    /**
     * The started flag means the callback runs at most once. An exception from checkExceptions, or
     * from the callback itself, is handed back to the callback as the failure.
     */
    static final class Completion {
        private final ReloadInstance reload;
        private final Consumer<Optional<Throwable>> onFinish;
        private boolean started;

        Completion(ReloadInstance reload, Consumer<Optional<Throwable>> onFinish) {
            this.reload = reload;
            this.onFinish = onFinish;
        }

        boolean tryFinish() {
            if (started || !reload.isDone()) {
                return false;
            }
            started = true;
            try {
                reload.checkExceptions();
                onFinish.accept(Optional.empty());
            } catch (Throwable e) {
                onFinish.accept(Optional.of(e));
            }
            return true;
        }
    }
}
