// Stand-in for the host's ExtractLevelRenderStateEvent, written from the project's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus each frame while the level's render state is taken from the level: a listener adds what
 * it will draw to the render state, seen from the camera, within its frustum.
 */
public class ExtractLevelRenderStateEvent extends Event {
    private final ClientLevel level;
    private final Camera camera;
    private final Frustum frustum;
    private final LevelRenderState renderState;

    public ExtractLevelRenderStateEvent(ClientLevel level, Camera camera, Frustum frustum, LevelRenderState renderState) {
        this.level = level;
        this.camera = camera;
        this.frustum = frustum;
        this.renderState = renderState;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Camera getCamera() {
        return camera;
    }

    public Frustum getFrustum() {
        return frustum;
    }

    public LevelRenderState getRenderState() {
        return renderState;
    }
}
