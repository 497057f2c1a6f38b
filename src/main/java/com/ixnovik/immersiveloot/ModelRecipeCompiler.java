/*
 * Builds a new block-model JSON by applying a recipe of operations to the cuboid elements of a
 * source model. compile runs each top-level recipe entry through evaluate, which first evaluates
 * any nested material or input operation. The output keeps the source textures and turns ambient
 * occlusion off. A source operation copies an existing element. A box operation makes a new cuboid
 * whose faces show a small patch sampled from another element. A crop operation shrinks an element
 * and re-derives each face's UV through corners and project. Any operation may then filter its
 * faces and attach validated triangle fragments.
 */
package com.ixnovik.immersiveloot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ModelRecipeCompiler {
    private ModelRecipeCompiler() {
    }

    /**
     * The model must have an elements array. Each recipe entry starts at depth 0 and yields
     * exactly one output element. The source array is never edited, because source elements are
     * deep-copied before any change.
     */
    public static JsonObject compile(JsonObject recipe, JsonObject model) {
        JsonArray source = model.getAsJsonArray("elements");
        if (source == null) {
            throw new IllegalArgumentException("Source model has no cuboid elements");
        }

        JsonArray componentElements = new JsonArray();
        for (JsonElement operation : recipe.getAsJsonArray("elements")) {
            componentElements.add(evaluate(operation.getAsJsonObject(), source, 0));
        }

        JsonObject root = new JsonObject();
        root.addProperty("ambientocclusion", false);
        root.add("elements", componentElements);
        if (model.has("textures")) {
            // Deep-copied so the result shares no JSON nodes with the input model.
            root.add("textures", model.get("textures").deepCopy());
        }
        return root;
    }

    /**
     * Returns a fresh element for one operation. Nested operations are evaluated first, with depth
     * rising by one per level, and more than 64 levels is rejected.
     */
    private static JsonObject evaluate(JsonObject operation, JsonArray source, int depth) {
        if (depth > 64) {
            throw new IllegalArgumentException("Excessive recipe nesting");
        }
        String kind = operation.get("op").getAsString();
        if (kind.equals("source")) {
            int index = operation.get("index").getAsInt();
            if (index < 0 || index >= source.size()) {
                throw new IllegalArgumentException("Unknown audited element " + index);
            }
            // Faces are filtered before fragments are applied, so face_fragments may only name
            // faces that survived visible_faces.
            JsonObject element = applyVisibleFaces(operation, source.get(index).getAsJsonObject().deepCopy());
            return applyFaceFragments(operation, element);
        }
        if (kind.equals("box")) {
            // The material element is built only to be sampled; its geometry is discarded.
            JsonObject material = evaluate(operation.getAsJsonObject("material"), source, depth + 1);
            JsonObject box = new JsonObject();
            JsonObject faces = new JsonObject();
            box.add("from", operation.get("from").deepCopy());
            box.add("to", operation.get("to").deepCopy());
            if (operation.has("rotation")) {
                box.add("rotation", operation.get("rotation").deepCopy());
            }
            // Every emitted face gets the same patch, taken from this one material face. sample
            // falls back to the material's first face if this face is missing.
            String textureFace = operation.has("material_face")
                    ? operation.get("material_face").getAsString() : "south";
            List<String> allowed = List.of("north", "south", "east", "west", "up", "down");
            Iterable<String> requestedFaces = allowed;
            if (operation.has("visible_faces")) {
                LinkedHashSet<String> visible = new LinkedHashSet<>();
                for (JsonElement face : operation.getAsJsonArray("visible_faces")) {
                    visible.add(face.getAsString());
                }
                // The size comparison rejects duplicates: ["up","up"] collapses to a one-entry set
                // against a two-entry array.
                if (visible.isEmpty() || visible.size() != operation.getAsJsonArray("visible_faces").size()
                        || !allowed.containsAll(visible)) {
                    throw new IllegalArgumentException("Invalid visible_faces");
                }
                // The LinkedHashSet keeps the authored order, so faces are written in the order
                // they were listed.
                requestedFaces = List.copyOf(visible);
            }
            for (String face : requestedFaces) {
                faces.add(face, sample(material, textureFace));
            }
            box.add("faces", faces);
            return applyFaceFragments(operation, box);
        }
        if (!kind.equals("crop")) {
            throw new IllegalArgumentException("Unsupported authored operation " + kind);
        }

        JsonObject input = evaluate(operation.getAsJsonObject("input"), source, depth + 1);
        JsonObject element = input.deepCopy();
        boolean preserveRotation = operation.has("preserve_rotation")
                && operation.get("preserve_rotation").getAsBoolean();
        // The projection below uses only the from/to corners and ignores element rotation. A
        // rotated input is therefore refused unless preserve_rotation is set; angles within 1e-7
        // count as zero.
        if (!preserveRotation && input.has("rotation")
                && Math.abs(input.getAsJsonObject("rotation").get("angle").getAsDouble()) > 1.0E-7D) {
            throw new IllegalArgumentException("Unreviewed crop of rotated source element");
        }
        element.add("from", operation.get("from").deepCopy());
        element.add("to", operation.get("to").deepCopy());
        if (!preserveRotation) {
            element.remove("rotation");
        }

        // Each face keeps its input texture, but its UV is re-projected. Example: the input is
        // 0..16 on every axis, the north UV is [0,0,16,16], and the crop is from [4,4,0] to
        // [12,12,16]. Target corner (12,12,0) projects to u=0.25, v=0.25, giving (4,4). The
        // opposite corner (4,4,0) gives (12,12), so the new UV is [4,4,12,12].
        for (var entry : element.getAsJsonObject("faces").entrySet()) {
            String face = entry.getKey();
            JsonObject target = entry.getValue().getAsJsonObject();
            double[][] sourceCorners = corners(input, face);
            double[][] targetCorners = corners(element, face);
            double[] sourceUv = uv(input.getAsJsonObject("faces").getAsJsonObject(face));
            // The face's UV rotation, copied from the input, picks which target corners are
            // projected. Rotation 90 gives steps 1, so corners 1 and 3 are used; -90 gives steps 3
            // through floorMod.
            int rotation = target.has("rotation") ? target.get("rotation").getAsInt() : 0;
            if (rotation % 90 != 0) {
                throw new IllegalArgumentException("Invalid source face UV rotation");
            }
            int steps = Math.floorMod(rotation / 90, 4);
            double[] first = project(targetCorners[steps], sourceCorners, sourceUv, steps);
            double[] second = project(targetCorners[(steps + 2) % 4], sourceCorners, sourceUv, steps);
            target.add("uv", array(first[0], first[1], second[0], second[1]));
            // Cull faces are dropped from every cropped face, so no cropped face is hidden by a
            // neighbouring block.
            target.remove("cullface");

            // West, down and north lie on the from plane; the other faces lie on the to plane. If
            // the crop moved that plane by more than 1e-6, the face is a new cut surface with no
            // matching texture region. It is then replaced by a patch sampled from the input's
            // south face, or its first face. Example: moving north from z=0 to z=4 replaces it,
            // while an unchanged south at z=16 keeps its projected UV.
            int axis = switch (face) {
                case "west", "east" -> 0;
                case "down", "up" -> 1;
                default -> 2;
            };
            String endpoint = Set.of("west", "down", "north").contains(face) ? "from" : "to";
            if (Math.abs(element.getAsJsonArray(endpoint).get(axis).getAsDouble()
                    - input.getAsJsonArray(endpoint).get(axis).getAsDouble()) > 1.0E-6D) {
                entry.setValue(sample(input));
            }
        }
        // Uses the same validation as applyVisibleFaces, but runs after re-projection so that
        // sampled cut faces can also be filtered.
        if (operation.has("visible_faces")) {
            List<String> allowed = List.of("north", "south", "east", "west", "up", "down");
            LinkedHashSet<String> visible = new LinkedHashSet<>();
            for (JsonElement face : operation.getAsJsonArray("visible_faces")) {
                visible.add(face.getAsString());
            }
            if (visible.isEmpty() || visible.size() != operation.getAsJsonArray("visible_faces").size()
                    || !allowed.containsAll(visible)) {
                throw new IllegalArgumentException("Invalid visible_faces");
            }
            JsonObject filteredFaces = new JsonObject();
            for (String face : visible) {
                if (element.getAsJsonObject("faces").has(face)) {
                    filteredFaces.add(face, element.getAsJsonObject("faces").get(face));
                }
            }
            if (filteredFaces.size() == 0) {
                throw new IllegalArgumentException("visible_faces removed every available face");
            }
            element.add("faces", filteredFaces);
        }
        return applyFaceFragments(operation, element);
    }

    /**
     * Copies validated face_fragments onto the element. Each face maps to a list of triangles in
     * normalized 0..1 face coordinates. Insets are allowed only together with fragments.
     */
    private static JsonObject applyFaceFragments(JsonObject operation, JsonObject element) {
        if (!operation.has("face_fragments")) {
            if (operation.has("face_fragment_insets")) {
                throw new IllegalArgumentException("Face fragment insets require fragments");
            }
            return element;
        }
        JsonObject requested = operation.getAsJsonObject("face_fragments");
        JsonObject faces = element.getAsJsonObject("faces");
        JsonObject authored = new JsonObject();
        if (requested.size() == 0) {
            throw new IllegalArgumentException("Empty face_fragments");
        }
        for (var entry : requested.entrySet()) {
            String face = entry.getKey();
            // A fragmented face must be a real face name that is still present on the element
            // after any visible_faces filtering.
            if (!Set.of("north", "south", "east", "west", "up", "down").contains(face)
                    || !faces.has(face)) {
                throw new IllegalArgumentException("Fragmented unavailable face " + face);
            }
            JsonArray triangles = entry.getValue().getAsJsonArray();
            JsonArray retained = new JsonArray();
            if (triangles.isEmpty()) {
                throw new IllegalArgumentException("Fragmented face has no retained triangles " + face);
            }
            for (JsonElement triangleElement : triangles) {
                JsonArray triangle = triangleElement.getAsJsonArray();
                if (triangle.size() != 3) {
                    throw new IllegalArgumentException("Face fragment is not a triangle");
                }
                double[][] points = new double[3][2];
                JsonArray copied = new JsonArray();
                for (int i = 0; i < 3; i++) {
                    JsonArray point = triangle.get(i).getAsJsonArray();
                    if (point.size() != 2) {
                        throw new IllegalArgumentException("Fragment point is not UV2");
                    }
                    points[i] = values(point);
                    for (double value : points[i]) {
                        if (value < 0.0D || value > 1.0D) {
                            throw new IllegalArgumentException("Fragment UV outside normalized face");
                        }
                    }
                    copied.add(point.deepCopy());
                }
                // Shoelace area of the triangle. (0,0),(1,0),(0,1) gives 0.5; collinear points
                // give 0 and are rejected.
                double area = 0.5D * Math.abs((points[1][0] - points[0][0]) * (points[2][1] - points[0][1])
                        - (points[1][1] - points[0][1]) * (points[2][0] - points[0][0]));
                if (area <= 1.0E-12D) {
                    throw new IllegalArgumentException("Degenerate face fragment");
                }
                retained.add(copied);
            }
            authored.add(face, retained);
        }
        element.add("face_fragments", authored);
        if (operation.has("face_fragment_insets")) {
            JsonObject requestedInsets = operation.getAsJsonObject("face_fragment_insets");
            JsonObject insets = new JsonObject();
            // Key sets must match exactly, so every fragmented face has insets and no inset names
            // an unfragmented face.
            if (!requestedInsets.keySet().equals(authored.keySet())) {
                throw new IllegalArgumentException("Face fragment inset sides must match fragmented faces");
            }
            for (var entry : requestedInsets.entrySet()) {
                String face = entry.getKey();
                JsonArray values = entry.getValue().getAsJsonArray();
                JsonArray triangles = authored.getAsJsonArray(face);
                JsonArray faceInsets = new JsonArray();
                // There is one inset per triangle, matched by position; each inset must be finite
                // and at least zero.
                if (values.size() != triangles.size()) {
                    throw new IllegalArgumentException("Face fragment inset count does not match triangles " + face);
                }
                for (JsonElement valueElement : values) {
                    double value = valueElement.getAsDouble();
                    if (!Double.isFinite(value) || value < 0.0D) {
                        throw new IllegalArgumentException("Invalid face fragment inset " + face);
                    }
                    faceInsets.add(value);
                }
                insets.add(face, faceInsets);
            }
            element.add("face_fragment_insets", insets);
        }
        return element;
    }

    /**
     * Keeps only the listed faces that the element actually has, in listed order. It fails if the
     * list is empty, repeats a face, names an unknown face, or leaves nothing.
     */
    private static JsonObject applyVisibleFaces(JsonObject operation, JsonObject element) {
        if (!operation.has("visible_faces")) {
            return element;
        }
        List<String> allowed = List.of("north", "south", "east", "west", "up", "down");
        LinkedHashSet<String> visible = new LinkedHashSet<>();
        for (JsonElement face : operation.getAsJsonArray("visible_faces")) {
            visible.add(face.getAsString());
        }
        if (visible.isEmpty() || visible.size() != operation.getAsJsonArray("visible_faces").size()
                || !allowed.containsAll(visible)) {
            throw new IllegalArgumentException("Invalid visible_faces");
        }
        JsonObject faces = element.getAsJsonObject("faces");
        JsonObject filteredFaces = new JsonObject();
        for (String face : visible) {
            if (faces.has(face)) {
                filteredFaces.add(face, faces.get(face));
            }
        }
        if (filteredFaces.size() == 0) {
            throw new IllegalArgumentException("visible_faces removed every available face");
        }
        element.add("faces", filteredFaces);
        return element;
    }

    /**
     * South is the default face to sample from.
     */
    private static JsonObject sample(JsonObject element) {
        return sample(element, "south");
    }

    /**
     * Returns a tiny UV patch just inside one corner of a face's UV rectangle, using that face's
     * texture. Each offset is an eighth of the span, capped at 0.25. Example: uv [0,0,16,16] gives
     * u=v=0.25 and patch [0.25,0.25,0.5,0.5].
     */
    private static JsonObject sample(JsonObject element, String preferredFace) {
        if (!Set.of("north", "south", "east", "west", "up", "down").contains(preferredFace)) {
            throw new IllegalArgumentException("Unknown sample face " + preferredFace);
        }
        JsonObject faces = element.getAsJsonObject("faces");
        JsonObject face = faces.has(preferredFace)
                ? faces.getAsJsonObject(preferredFace)
                : faces.entrySet().iterator().next().getValue().getAsJsonObject();
        double[] sourceUv = uv(face);
        // The sign follows the UV direction, so a flipped uv such as [16,0,0,16] gives u=-0.25.
        // The patch then stays inside the rectangle: [15.75,0.25,15.5,0.5].
        double u = (sourceUv[2] >= sourceUv[0] ? 1 : -1)
                * Math.min(Math.abs(sourceUv[2] - sourceUv[0]) / 8.0D, 0.25D);
        double v = (sourceUv[3] >= sourceUv[1] ? 1 : -1)
                * Math.min(Math.abs(sourceUv[3] - sourceUv[1]) / 8.0D, 0.25D);
        JsonObject result = new JsonObject();
        result.add("texture", face.get("texture").deepCopy());
        result.add("uv", array(sourceUv[0] + u, sourceUv[1] + v, sourceUv[0] + 2 * u, sourceUv[1] + 2 * v));
        return result;
    }

    private static double[] uv(JsonObject face) {
        // A face without uv is treated as spanning the full 0..16 texture.
        return !face.has("uv") ? new double[]{0, 0, 16, 16} : values(face.getAsJsonArray("uv"));
    }

    private static double[] values(JsonArray values) {
        double[] result = new double[values.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = values.get(index).getAsDouble();
            // NaN and infinite values are rejected, so later arithmetic never sees them.
            if (!Double.isFinite(result[index])) {
                throw new IllegalArgumentException("Nonfinite model coordinate");
            }
        }
        return result;
    }

    private static JsonArray array(double... values) {
        JsonArray result = new JsonArray();
        for (double value : values) {
            result.add(value);
        }
        return result;
    }

    // Projects a point onto the face plane and maps it into the source UV rectangle, honouring the UV rotation.
    private static double[] project(
            double[] point, double[][] corners, double[] sourceUv, int rotationSteps) {
        // u and v are the point's offset from corner 0, dotted with the edges toward corners 1 and
        // 3 and divided by each edge's squared length. This gives 0 at corner 0 and 1 at the far
        // end of each edge.
        double u = 0.0D;
        double v = 0.0D;
        double uLengthSquared = 0.0D;
        double vLengthSquared = 0.0D;
        for (int axis = 0; axis < 3; axis++) {
            double uAxis = corners[1][axis] - corners[0][axis];
            double vAxis = corners[3][axis] - corners[0][axis];
            double value = point[axis] - corners[0][axis];
            u += value * uAxis;
            v += value * vAxis;
            uLengthSquared += uAxis * uAxis;
            vLengthSquared += vAxis * vAxis;
        }
        // The 1e-8 floor stops a zero-length edge, such as a flat face's thickness, from causing a
        // division by zero.
        u /= Math.max(1.0E-8D, uLengthSquared);
        v /= Math.max(1.0E-8D, vLengthSquared);

        double[][] sourceCorners = {
                {sourceUv[0], sourceUv[1]}, {sourceUv[2], sourceUv[1]},
                {sourceUv[2], sourceUv[3]}, {sourceUv[0], sourceUv[3]}
        };
        // The rotation steps shift which UV corner face corner 0 lands on. With steps 0 the origin
        // is (u1,v1) and u runs toward (u2,v1); with steps 1 the origin is (u1,v2) and u runs
        // toward (u1,v1).
        double[] origin = sourceCorners[Math.floorMod(-rotationSteps, 4)];
        double[] uTarget = sourceCorners[Math.floorMod(1 - rotationSteps, 4)];
        double[] vTarget = sourceCorners[Math.floorMod(3 - rotationSteps, 4)];
        return new double[]{
                origin[0] + u * (uTarget[0] - origin[0]) + v * (vTarget[0] - origin[0]),
                origin[1] + u * (uTarget[1] - origin[1]) + v * (vTarget[1] - origin[1])
        };
    }

    /**
     * Lists each face's four corners with the top pair first. Corner 0 to 1 is the face's u
     * direction, corner 0 to 3 its v direction, and corner 2 is opposite corner 0, which project
     * and the crop loop rely on.
     */
    private static double[][] corners(JsonObject element, String face) {
        double[] from = values(element.getAsJsonArray("from"));
        double[] to = values(element.getAsJsonArray("to"));
        double x1 = from[0];
        double y1 = from[1];
        double z1 = from[2];
        double x2 = to[0];
        double y2 = to[1];
        double z2 = to[2];
        return switch (face) {
            case "north" -> new double[][]{{x2, y2, z1}, {x1, y2, z1}, {x1, y1, z1}, {x2, y1, z1}};
            case "south" -> new double[][]{{x1, y2, z2}, {x2, y2, z2}, {x2, y1, z2}, {x1, y1, z2}};
            case "east" -> new double[][]{{x2, y2, z2}, {x2, y2, z1}, {x2, y1, z1}, {x2, y1, z2}};
            case "west" -> new double[][]{{x1, y2, z1}, {x1, y2, z2}, {x1, y1, z2}, {x1, y1, z1}};
            case "up" -> new double[][]{{x1, y2, z1}, {x2, y2, z1}, {x2, y2, z2}, {x1, y2, z2}};
            case "down" -> new double[][]{{x1, y1, z2}, {x2, y1, z2}, {x2, y1, z1}, {x1, y1, z1}};
            default -> throw new IllegalArgumentException(face);
        };
    }
}
