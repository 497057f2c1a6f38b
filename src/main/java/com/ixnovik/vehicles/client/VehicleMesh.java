/*
 * Parses a versioned JSON vehicle model into named parts with flat quad arrays, plus an animation
 * description, and exposes them through an unmodifiable list and a name lookup. read checks the
 * schema string, flattens each part's quads, and collects part pivots. It then passes the optional
 * animation object to animation(), which fills each motion record only when its key is present.
 * vec and vecs require three-component vectors. Malformed input ends in an exception from Gson or
 * an IllegalArgumentException, so no partial mesh is returned.
 */
package com.ixnovik.vehicles.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * JSON vehicle model: named parts, each a flat array of quads
 * ({@link #QUAD_FLOATS} floats per quad) around the part's pivot.
 *
 * <p>An optional animation block describes the moving parts — wheels, a
 * steer axis, a crank with pedals, a kickstand, a seat, doors and a steering
 * wheel. Absent fields mean "part has no such motion".
 */
public final class VehicleMesh {
    /**
     * read rejects any file whose schema field differs from this exact string.
     */
    public static final String SCHEMA = "b7_vehicles:mesh/1";

    /** Floats per quad in the flat vertex arrays. */
    public static final int QUAD_FLOATS = 23;

    /**
     * quads holds quadCount × QUAD_FLOATS floats back to back, as flattened by read; pivot is a
     * three-float vector.
     */
    public record Part(String name, float[] pivot, boolean translucent, float[] quads) {
        public int quadCount() {
            // Integer division; parts built by read always hold whole quads, so there is no
            // remainder.
            return this.quads.length / QUAD_FLOATS;
        }
    }

    /** Wheel flags: an optional steer parent part and whether the wheel steers. */
    public record Wheel(@Nullable String steerParent, boolean steer) {
    }

    /**
     * pedalOffsetX is added on one side and subtracted on the other by RiderPose.pedal; pedals
     * lists part names.
     */
    public record Crank(
        String part, float[] pivot, float length,
        float pedalOffsetX, List<String> pedals
    ) {
    }

    public record Stand(String part, float[] axis, float upDeg) {
    }

    /** Rest points in the anchor frame, from the seat geometry. */
    public record Seat(float[] hip, List<float[]> grips, List<float[]> feet) {
    }

    /**
     * glass is null when the door JSON has no glass key.
     */
    public record Door(float[] axis, float openDeg, @Nullable String glass) {
    }

    /** max_deg = max wheel angle; axis defaults to {0,1,0}, pivot to the part's own. */
    public record Steering(String part, float maxDeg, float[] axis, float[] pivot) {
    }

    /**
     * Animation block, absent fields = motion does not exist.
     *
     * @param wheelRadius wheel radius, 0.4 when absent
     * @param wheels part name -> wheel flags
     * @param maxSteerDeg max steer angle, 0 when absent
     */
    public record Animation(
        float wheelRadius, Map<String, Wheel> wheels,
        float @Nullable [] steerAxis, float @Nullable [] steerPivot, float maxSteerDeg,
        @Nullable Crank crank, @Nullable Stand stand,
        @Nullable Seat seat,
        Map<String, Door> doors,
        @Nullable Steering steering
    ) {
    }

    private final String name;
    private final String texture;
    private final List<Part> parts;
    /**
     * Filled from the list in order, so with duplicate names the later part wins the lookup while
     * parts keeps both.
     */
    private final Map<String, Part> byName;
    private final Animation animation;

    private VehicleMesh(
        String name, String texture, List<Part> parts, Animation animation
    ) {
        this.name = name;
        this.texture = texture;
        // List.copyOf makes the exposed list unmodifiable and rejects null elements.
        this.parts = List.copyOf(parts);
        Map<String, Part> map = new LinkedHashMap<>();
        for (Part part : parts) map.put(part.name(), part);
        this.byName = map;
        this.animation = animation;
    }

    public String name() {
        return this.name;
    }

    public String texture() {
        return this.texture;
    }

    public List<Part> parts() {
        return this.parts;
    }

    /**
     * Null when no part has that name.
     */
    public @Nullable Part part(String name) {
        return this.byName.get(name);
    }

    public Animation animation() {
        return this.animation;
    }

    public int quadCount() {
        int n = 0;
        for (Part part : this.parts) n += part.quadCount();
        return n;
    }

    public static VehicleMesh read(Reader reader) {
        // A missing schema key makes root.get return null, and getAsString then throws a
        // NullPointerException.
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        String schema = root.get("schema").getAsString();
        if (!SCHEMA.equals(schema)) {
            throw new IllegalArgumentException("unknown vehicle mesh schema " + schema);
        }
        List<Part> parts = new ArrayList<>();
        for (JsonElement pe : root.getAsJsonArray("parts")) {
            JsonObject part = pe.getAsJsonObject();
            JsonArray quads = part.getAsJsonArray("quads");
            // Sized up front from the quad count, e.g. 4 quads give 92 floats. The size check
            // below makes each quad fill exactly its slots.
            float[] flat = new float[quads.size() * QUAD_FLOATS];
            int i = 0;
            for (JsonElement qe : quads) {
                JsonArray quad = qe.getAsJsonArray();
                if (quad.size() != QUAD_FLOATS) {
                    throw new IllegalArgumentException(
                        "quad of " + quad.size() + " floats in " + part.get("name")
                    );
                }
                // i carries across quads, so quad k starts at k × QUAD_FLOATS and i ends at
                // flat.length.
                for (JsonElement v : quad) flat[i++] = v.getAsFloat();
            }
            // translucent defaults to false when the key is absent.
            parts.add(new Part(
                part.get("name").getAsString(),
                vec(part.getAsJsonArray("pivot")),
                part.has("translucent") && part.get("translucent").getAsBoolean(),
                flat
            ));
        }
        // Checked after the loop, so an empty parts array fails here.
        if (parts.isEmpty()) throw new IllegalArgumentException("vehicle mesh without parts");

        // Part pivots, for the steering pivot default.
        Map<String, float[]> pivots = new LinkedHashMap<>();
        // If names repeat, the later part's pivot wins, matching byName.
        for (Part part : parts) pivots.put(part.name(), part.pivot());
        // If the animation key is absent, getAsJsonObject returns null and animation() treats it
        // as an empty block.
        return new VehicleMesh(
            root.get("name").getAsString(),
            root.get("texture").getAsString(),
            parts,
            animation(root.getAsJsonObject("animation"), pivots)
        );
    }

    private static Animation animation(@Nullable JsonObject a, Map<String, float[]> pivots) {
        // With an empty object every has() is false, giving radius 0.4, max steer 0, null steer
        // axis and pivot, empty maps and null records.
        if (a == null) a = new JsonObject();
        Map<String, Wheel> wheels = new LinkedHashMap<>();
        if (a.has("wheels")) {
            for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("wheels").entrySet()) {
                JsonObject w = e.getValue().getAsJsonObject();
                // steer_parent is null when absent; steer is false when absent.
                wheels.put(e.getKey(), new Wheel(
                    w.has("steer_parent") ? w.get("steer_parent").getAsString() : null,
                    w.has("steer") && w.get("steer").getAsBoolean()
                ));
            }
        }
        Crank crank = null;
        if (a.has("crank")) {
            JsonObject c = a.getAsJsonObject("crank");
            List<String> pedals = new ArrayList<>();
            for (JsonElement p : c.getAsJsonArray("pedals")) pedals.add(p.getAsString());
            // Every crank key is required once a crank block exists.
            crank = new Crank(
                c.get("part").getAsString(),
                vec(c.getAsJsonArray("pivot")),
                c.get("length").getAsFloat(),
                c.get("pedal_offset_x").getAsFloat(),
                List.copyOf(pedals)
            );
        }
        Stand stand = null;
        if (a.has("stand")) {
            JsonObject s = a.getAsJsonObject("stand");
            stand = new Stand(
                s.get("part").getAsString(),
                vec(s.getAsJsonArray("axis")),
                s.get("up_deg").getAsFloat()
            );
        }
        Seat seat = null;
        if (a.has("seat")) {
            JsonObject s = a.getAsJsonObject("seat");

            // pegs take precedence over pedals. With neither, feet is empty, and RiderPose.feet
            // then returns no seat feet.
            List<float[]> feet = s.has("pegs")
                    ? vecs(s.getAsJsonArray("pegs"))
                    : s.has("pedals") ? vecs(s.getAsJsonArray("pedals")) : List.of();
            // hip and grips are required once a seat block exists.
            seat = new Seat(
                vec(s.getAsJsonArray("hip")),
                vecs(s.getAsJsonArray("grips")),
                feet
            );
        }

        Map<String, Door> doors = new LinkedHashMap<>();
        if (a.has("doors")) {
            for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("doors").entrySet()) {
                JsonObject d = e.getValue().getAsJsonObject();
                doors.put(e.getKey(), new Door(
                    vec(d.getAsJsonArray("axis")),
                    d.get("open_deg").getAsFloat(),
                    d.has("glass") ? d.get("glass").getAsString() : null
                ));
            }
        }
        Steering steering = null;
        if (a.has("steering")) {
            JsonObject s = a.getAsJsonObject("steering");
            // The part is read first because the pivot default is looked up by its name.
            String part = s.get("part").getAsString();
            // Optional pivot defaults to the part's own.
            float[] pivot = s.has("pivot")
                ? vec(s.getAsJsonArray("pivot"))
                : pivots.get(part);
            // Only null without an explicit pivot and with no parsed part of that name.
            if (pivot == null) {
                throw new IllegalArgumentException("steering part " + part + " missing");
            }
            // axis defaults to straight up {0,1,0}; max_deg is required.
            steering = new Steering(
                part,
                s.get("max_deg").getAsFloat(),
                s.has("axis") ? vec(s.getAsJsonArray("axis")) : new float[] {0, 1, 0},
                pivot
            );
        }
        // When steer_axis or steer_pivot is absent the field stays null, and RiderPose.grips then
        // leaves bike grips unrotated.
        return new Animation(
            a.has("wheel_radius") ? a.get("wheel_radius").getAsFloat() : 0.4f,
            wheels,
            a.has("steer_axis") ? vec(a.getAsJsonArray("steer_axis")) : null,
            a.has("steer_pivot") ? vec(a.getAsJsonArray("steer_pivot")) : null,
            a.has("max_steer_deg") ? a.get("max_steer_deg").getAsFloat() : 0f,
            crank, stand, seat,
            doors,
            steering
        );
    }

    private static float[] vec(JsonArray a) {
        // Exactly three components are required, e.g. [1,2] fails with "vector of 2".
        if (a.size() != 3) throw new IllegalArgumentException("vector of " + a.size());
        return new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    private static List<float[]> vecs(JsonArray a) {
        List<float[]> out = new ArrayList<>();
        for (JsonElement e : a) out.add(vec(e.getAsJsonArray()));
        // Returns an unmodifiable copy.
        return List.copyOf(out);
    }
}
