// Stand-in for the host's LevelLoadingScreen, written from the project's calls.
package net.minecraft.client.gui.screens;

/** Shown while a world loads; it closes itself once the client has its level and player. */
public class LevelLoadingScreen extends Screen {
    @Override
    public void tick() {
        if (minecraft.level != null && minecraft.player != null && minecraft.gui.screen() == this) minecraft.setScreen(null);
    }
}
