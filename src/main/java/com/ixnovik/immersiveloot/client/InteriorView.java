/*
 * Renders a baked block-model part, seen from an arbitrary direction, into a GUI rectangle.
 * extract asks prepare for the part's quads, a roll-free view rotation from cameraBasis and the
 * view-space bounding box, then fits that box to the rectangle and submits a State. Renderer later
 * draws the State's quads with the same rotation, centered on the box. Prepared data is cached per
 * model part and per direction-and-bounds pair until clearCache empties it.
 */
package com.ixnovik.immersiveloot.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Interior projection of a model part submitted to the GUI as a picture-in-picture render state. */
public final class InteriorView {
    /**
     * Cache keyed weakly by model part, so entries for unreachable parts can be dropped; each
     * inner map holds one Prepared per distinct direction and bounds. prepare also locks this map
     * itself, so the lookup, the build and the put happen as one step.
     */
    private static final Map<BlockStateModelPart, Map<ProjectionKey, Prepared>> PREPARED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private InteriorView() {
    }

    public static void extract(GuiGraphicsExtractor graphics, BlockStateModelPart model, double[] forward,
            int x, int y, int width, int height) {
        // Without interior bounds, the projected box covers every vertex of the part's quads.
        extract(graphics, model, forward, null, x, y, width, height);
    }

    public static void extract(GuiGraphicsExtractor graphics, BlockStateModelPart model, double[] forward,
            double[] interiorBounds, int x, int y, int width, int height) {
        if (model == null || width <= 0 || height <= 0) return;
        Prepared prepared = prepare(model, forward, interiorBounds);
        // An empty part submits nothing, so the placeholder's 1×1 size never reaches the scale
        // computation.
        if (prepared.quads.isEmpty()) return;
        // Uniform scale that fits the projected box inside the rectangle without distortion: for a
        // 100×50 rectangle and a 2×1.25 box, min(50, 40) gives 40 pixels per unit.
        float scale = Math.min(width / prepared.width, height / prepared.height);
        // The current scissor rectangle travels with the state and also clips the bounds reported
        // for it.
        ScreenRectangle bounds = graphics.peekScissorStack();
        graphics.submitPictureInPictureRenderState(new State(prepared.quads, prepared.view,
                prepared.center, x, y, x + width, y + height, scale, bounds,
                PictureInPictureRenderState.getBounds(x, y, x + width, y + height, bounds)));
    }

    private static Prepared prepare(BlockStateModelPart model, double[] forward, double[] interiorBounds) {
        // The key copies both arrays, so later changes to the caller's arrays cannot alter a
        // cached entry.
        ProjectionKey key = new ProjectionKey(forward, interiorBounds);
        synchronized (PREPARED) {
            Map<ProjectionKey, Prepared> views = PREPARED.computeIfAbsent(model, prepared -> new HashMap<>());
            Prepared prepared = views.get(key);
            if (prepared != null) return prepared;
            // Collects the unculled quads (null side) followed by the quads of each of the six
            // faces.
            List<BakedQuad> quads = new ArrayList<>(model.getQuads(null));
            for (Direction direction : Direction.values()) quads.addAll(model.getQuads(direction));
            // Immutable because the same list is shared by the cache and by every State built from
            // it.
            quads = List.copyOf(quads);
            Matrix4f view = cameraBasis(forward);
            // Caching the empty result keeps later calls from rebuilding it.
            if (quads.isEmpty()) {
                Prepared empty = new Prepared(quads, view, new Vector3f(), 1, 1);
                views.put(key, empty);
                return empty;
            }
            Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
            Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
            // Six values are read as minimum x, y, z then maximum x, y, z in sixteenths of a
            // block; any other length falls back to the quad vertices, though the array still
            // forms a separate cache key.
            if (interiorBounds != null && interiorBounds.length == 6) {
                // Bits 0, 1 and 2 of the corner index pick the minimum or maximum of x, y and z,
                // so the loop visits all eight box corners; corner 5 (binary 101) uses bounds[3],
                // bounds[1] and bounds[5].
                for (int corner = 0; corner < 8; corner++) {
                    Vector3f viewed = view.transformPosition(new Vector3f(
                            (float) interiorBounds[(corner & 1) == 0 ? 0 : 3] / 16,
                            (float) interiorBounds[(corner & 2) == 0 ? 1 : 4] / 16,
                            (float) interiorBounds[(corner & 4) == 0 ? 2 : 5] / 16));
                    min.min(viewed);
                    max.max(viewed);
                }
            } else {
                for (BakedQuad quad : quads) {
                    for (int vertex = 0; vertex < 4; vertex++) {
                        // Each quad contributes its four vertices, rotated into view space before
                        // they widen the box.
                        Vector3f position = view.transformPosition(quad.position(vertex), new Vector3f());
                        min.min(position);
                        max.max(position);
                    }
                }
            }
            // Center and extents are in view space, where x points right and y points down on
            // screen; Renderer subtracts this center after rotating.
            Vector3f center = min.add(max, new Vector3f()).mul(0.5f);
            // Extents are clamped to 0.001 so a flat box seen edge-on cannot make extract divide
            // by zero.
            Prepared created = new Prepared(quads, view, center,
                    Math.max(0.001f, max.x - min.x), Math.max(0.001f, max.y - min.y));
            views.put(key, created);
            return created;
        }
    }

    /**
     * Drops every cached projection, so the next extract for any part rebuilds from its current
     * quads.
     */
    static void clearCache() {
        synchronized (PREPARED) {
            PREPARED.clear();
        }
    }

    /** Roll-free view rotation looking along the given direction. */
    static Matrix4f cameraBasis(double[] forward) {
        // A zero vector cannot be normalized, so forward must be non-zero.
        Vector3f front = new Vector3f((float) forward[0], (float) forward[1], (float) forward[2]).normalize();
        Vector3f up = new Vector3f(0, 1, 0);
        // When looking straight up or down, world Y is parallel to front and the cross product
        // vanishes, so world Z serves as the up hint instead.
        if (up.cross(front, new Vector3f()).lengthSquared() < 1.0e-12f) up.set(0, 0, 1);
        // right stays horizontal except in that vertical case, which keeps the camera free of
        // roll; for forward (0, 0, 1), right is (1, 0, 0) and cameraUp is (0, 1, 0).
        Vector3f right = up.cross(front, new Vector3f()).normalize();
        Vector3f cameraUp = front.cross(right, new Vector3f());
        // The rows are right, negated up and negated front, so in view space x points right, y
        // points down as in GUI coordinates, and the viewing direction maps to negative z.
        return new Matrix4f()
                .m00(right.x).m10(right.y).m20(right.z)
                .m01(-cameraUp.x).m11(-cameraUp.y).m21(-cameraUp.z)
                .m02(-front.x).m12(-front.y).m22(-front.z);
    }

    static void applyCamera(PoseStack pose, Matrix4f view) {
        // setFromNormalized expects an orthonormal rotation, which cameraBasis builds from unit,
        // mutually perpendicular rows.
        pose.rotate(new Quaternionf().setFromNormalized(view));
    }

    private record Prepared(List<BakedQuad> quads, Matrix4f view, Vector3f center, float width, float height) {}
    /**
     * Records compare array components by reference; equals and hashCode here compare contents, so
     * a key built from fresh arrays still finds its cached entry.
     */
    record ProjectionKey(double[] camera, double[] focusBounds) {
        // Defensive copies keep the cache key immutable.
        ProjectionKey(double[] camera, double[] focusBounds) {
            this.camera = Arrays.copyOf(camera, camera.length);
            this.focusBounds = focusBounds == null ? null : Arrays.copyOf(focusBounds, focusBounds.length);
        }
        @Override
        public boolean equals(Object object) {
            return object instanceof ProjectionKey key && Arrays.equals(camera, key.camera)
                    && Arrays.equals(focusBounds, key.focusBounds);
        }
        @Override
        public int hashCode() {
            return 31 * Arrays.hashCode(camera) + Arrays.hashCode(focusBounds);
        }
    }

    /** Renders the prepared quads of a State into its picture-in-picture texture. */
    public static final class Renderer extends PictureInPictureRenderer<State> {
        @Override
        public Class<State> getRenderStateClass() {
            return State.class;
        }

        @Override
        protected String getTextureLabel() {
            return "dtc furniture interior";
        }

        @Override
        protected float getTranslateY(int height, int guiScale) {
            // Moves the origin to half the texture height, which is where the box center lands
            // once renderToTexture subtracts it.
            return height * 0.5f;
        }

        @Override
        protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector collector) {
            Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_FLAT);
            // The pose is translate then rotate, so each vertex is rotated first and then shifted;
            // this puts the view-space center computed by prepare at the origin.
            pose.translate(-state.center.x, -state.center.y, -state.center.z);
            applyCamera(pose, state.view);
            // One QuadInstance is reused for every quad submitted in this pass.
            QuadInstance instance = new QuadInstance();
            for (BakedQuad quad : state.quads) {
                // Each quad uses the render type from its own material, so the quads of a mixed
                // part are each drawn with their own type.
                collector.submitCustomGeometry(pose, quad.materialInfo().itemRenderType(),
                        (entry, buffer) -> buffer.putBakedQuad(entry, quad, instance));
            }
        }
    }

    /**
     * Carries the shared quad list, rotation and center from the cache, the screen rectangle x0,y0
     * to x1,y1, the fit scale, the scissor area and the clipped bounds.
     */
    public record State(List<BakedQuad> quads, Matrix4f view, Vector3f center, int x0, int y0,
                        int x1, int y1, float scale, ScreenRectangle scissorArea,
                        ScreenRectangle bounds) implements PictureInPictureRenderState {}
}
