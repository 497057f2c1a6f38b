// Stand-in for the host's CuboidModelElement, written from the project's calls.
package net.minecraft.client.resources.model.cuboid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

import net.minecraft.core.Direction;

/**
 * One box of a block model, in model units (1/16 block): its corners, its faces, an optional rotation about an
 * axis through a point, the direction whose shading all its faces take instead of their own (UP for
 * {@code "shade": false}, which is unshaded; null for shading by each face's own direction), and the light it
 * emits (0..15).
 */
public record CuboidModelElement(Vector3fc from, Vector3fc to, Map<Direction, Face> faces, @Nullable Rotation rotation,
        @Nullable Direction shadeDirectionOverride, int lightEmission) {

    static CuboidModelElement fromJson(JsonObject json) {
        Vector3f from = corner(json, "from");
        Vector3f to = corner(json, "to");
        Rotation rotation = json.has("rotation") ? Rotation.fromJson(json.getAsJsonObject("rotation")) : null;
        Map<Direction, Face> faces = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> face : json.getAsJsonObject("faces").entrySet()) {
            faces.put(direction(face.getKey()), Face.fromJson(face.getValue().getAsJsonObject()));
        }
        if (faces.isEmpty()) throw new JsonParseException("Expected between 1 and 6 unique faces, got 0");
        Direction shade = json.has("shade") && !json.get("shade").getAsBoolean() ? Direction.UP : null;
        int lightEmission = json.has("light_emission") ? json.get("light_emission").getAsInt() : 0;
        if (lightEmission < 0 || lightEmission > 15) {
            throw new JsonParseException("Invalid light_emission " + lightEmission + ", expected 0..15");
        }
        return new CuboidModelElement(from, to, Collections.unmodifiableMap(faces), rotation, shade, lightEmission);
    }

    private static Vector3f corner(JsonObject json, String name) {
        Vector3f corner = vector(json.getAsJsonArray(name), name);
        if (corner.x < -16 || corner.y < -16 || corner.z < -16 || corner.x > 32 || corner.y > 32 || corner.z > 32) {
            throw new JsonParseException("'" + name + "' specifier exceeds the allowed boundaries: " + corner);
        }
        return corner;
    }

    static Vector3f vector(JsonArray array, String name) {
        if (array == null || array.size() != 3) throw new JsonParseException("Expected 3 " + name + " values");
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    static Direction direction(String name) {
        for (Direction direction : Direction.values()) {
            if (direction.getSerializedName().equals(name)) return direction;
        }
        throw new JsonParseException("Unknown face " + name);
    }

    /**
     * One face of a box: the side that culls it (null: never culled), its tint index (-1: none), its texture (a
     * slot, {@code #name}), its UV rectangle in texels of a 16×16 sprite (null: taken from the box's extent) and
     * its texture rotation in degrees (0, 90, 180 or 270, clockwise).
     */
    public record Face(@Nullable Direction cullForDirection, int tintIndex, String texture, @Nullable UVs uvs,
            int rotation) {
        static Face fromJson(JsonObject json) {
            Direction cull = json.has("cullface") ? direction(json.get("cullface").getAsString()) : null;
            int tint = json.has("tintindex") ? json.get("tintindex").getAsInt() : -1;
            String texture = json.get("texture").getAsString();
            UVs uvs = null;
            if (json.has("uv")) {
                JsonArray uv = json.getAsJsonArray("uv");
                if (uv.size() != 4) throw new JsonParseException("Expected 4 uv values, found: " + uv.size());
                uvs = new UVs(uv.get(0).getAsFloat(), uv.get(1).getAsFloat(), uv.get(2).getAsFloat(),
                        uv.get(3).getAsFloat());
            }
            int rotation = json.has("rotation") ? json.get("rotation").getAsInt() : 0;
            if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
                throw new JsonParseException("Invalid rotation " + rotation + " found, only 0/90/180/270 allowed");
            }
            return new Face(cull, tint, texture, uvs, rotation);
        }
    }

    /** A UV rectangle: from (minU, minV) to (maxU, maxV); a side may run backwards to mirror the texture. */
    public record UVs(float minU, float minV, float maxU, float maxV) {
    }

    /** A turn of the box by {@code angle} degrees about the axis (a unit vector) through the origin (model units). */
    public record Rotation(Vector3fc origin, Vector3fc axis, float angle, boolean rescale) {
        static Rotation fromJson(JsonObject json) {
            Vector3f origin = vector(json.getAsJsonArray("origin"), "origin");
            Vector3f axis = switch (json.get("axis").getAsString()) {
                case "x" -> new Vector3f(1, 0, 0);
                case "y" -> new Vector3f(0, 1, 0);
                case "z" -> new Vector3f(0, 0, 1);
                default -> throw new JsonParseException("Invalid rotation axis " + json.get("axis").getAsString());
            };
            float angle = json.get("angle").getAsFloat();
            boolean rescale = json.has("rescale") && json.get("rescale").getAsBoolean();
            return new Rotation(origin, axis, angle, rescale);
        }
    }
}
