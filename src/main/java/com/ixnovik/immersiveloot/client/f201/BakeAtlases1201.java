package com.ixnovik.immersiveloot.client.f201;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.AtlasSet;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds the atlas {@link AtlasSet.StitchResult}s of the running model bake, so that
 * {@link Material}s can be resolved to sprites while it lasts.
 *
 * <p>{@code ModelManagerAtlasMixin} sets the slot when the bake starts and clears it when it
 * returns.
 */
public final class BakeAtlases1201 {

    /**
     * Null means no bake is running. The field is volatile so another thread sees the map from
     * begin and the null from end.
     */
    private static volatile Map<ResourceLocation, AtlasSet.StitchResult> current;

    private BakeAtlases1201() {}

    /** Called from {@code ModelManagerAtlasMixin} when the model bake starts. */
    public static void begin(Map<ResourceLocation, AtlasSet.StitchResult> copies) {
        current = copies;
    }

    /** Called from {@code ModelManagerAtlasMixin} when the model bake returns. */
    public static void end() {
        current = null;
    }

    /** The current bake's texture getter. Only valid during a model bake. */
    public static Function<Material, TextureAtlasSprite> textureGetter() {
        // The field is read once, so the returned getter keeps using this bake's map even after
        // end clears the slot.
        Map<ResourceLocation, AtlasSet.StitchResult> copies = current;
        if (copies == null) {
            throw new IllegalStateException("B7_LOOT: no running model bake (ModelManager.loadModels atlases not captured)");
        }
        return material -> {
            AtlasSet.StitchResult rs = copies.get(material.m_119193_());
            // An atlas missing from the captured map fails loudly rather than falling back to a
            // missing sprite.
            if (rs == null) {
                throw new IllegalStateException("B7_LOOT: unknown atlas " + material.m_119193_()
                        + " for " + material.m_119203_());
            }
            TextureAtlasSprite sprite = rs.m_245551_(material.m_119203_());
            // A texture missing from a known atlas resolves to that atlas's missing sprite.
            return sprite != null ? sprite : rs.m_247223_();
        };
    }
}
