// Stand-in for the host's LevelRenderState, written from the project's calls.
package net.minecraft.client.renderer.state.level;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import net.minecraft.util.context.ContextKey;

/**
 * What a frame draws of the level, taken from it before drawing: the camera, and the data mods add by key while
 * it is extracted and read back when they submit their geometry.
 */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    /** Stores the data under the key; null removes it. */
    public <T> void setRenderData(ContextKey<T> key, @Nullable T data) {
        if (data == null) renderData.remove(key);
        else renderData.put(key, data);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    /** Forgets the data of the last frame. */
    public void reset() {
        renderData.clear();
    }
}
