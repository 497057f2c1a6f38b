/*
 * Reads small JSON meshes through VehicleMesh.read. The helper builds a mesh from the given
 * schema, one part "bars" pivoted at (1, 2, 3) with the given quads, and optional extra animation
 * text. IllegalArgumentException is expected for an unknown schema, a quad of only three numbers,
 * steering that names a missing part, and an empty parts list. Steering without its own pivot
 * takes its part's pivot and the vertical axis (0, 1, 0).
 */
package com.ixnovik.vehicles.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** Reading vehicle meshes: what is refused, and the steering pivot's default. */
class VehicleMeshTest {
    private static VehicleMesh read(String schema, String quad, String animation) {
        // The animation argument begins with a comma because it is spliced in after the parts
        // array, inside the same object.
        return VehicleMesh.read(new StringReader("{\"schema\": \"" + schema + "\", \"name\": \"n\", \"texture\": \"t\","
                + " \"parts\": [{\"name\": \"bars\", \"pivot\": [1, 2, 3], \"quads\": [" + quad + "]}]"
                + animation + "}"));
    }

    @Test
    void badMeshesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> read("b7_vehicles:mesh/2", "", ""));
        assertThrows(IllegalArgumentException.class, () -> read(VehicleMesh.SCHEMA, "[1, 2, 3]", ""));
        assertThrows(IllegalArgumentException.class, () -> read(VehicleMesh.SCHEMA, "",
                ", \"animation\": {\"steering\": {\"part\": \"wheel\", \"max_deg\": 90}}"));
        assertThrows(IllegalArgumentException.class, () -> VehicleMesh.read(new StringReader(
                "{\"schema\": \"" + VehicleMesh.SCHEMA + "\", \"name\": \"n\", \"texture\": \"t\", \"parts\": []}")));
    }

    @Test
    void steeringTurnsAboutItsPartsPivotUnlessGivenOne() {
        VehicleMesh mesh = read(VehicleMesh.SCHEMA, "", ", \"animation\": {\"steering\": {\"part\": \"bars\", \"max_deg\": 90}}");
        assertArrayEquals(new float[] {1, 2, 3}, mesh.animation().steering().pivot());
        assertArrayEquals(new float[] {0, 1, 0}, mesh.animation().steering().axis());
    }
}
