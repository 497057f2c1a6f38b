package com.ixnovik.immersiveloot;

/**
 * Betrachterkamera für Furniture-Inventaransichten.
 * <p>
 * Maschinenmodelle, deren Kamera von hinten (+Z) blickt, werden frontal gezeigt;
 * alle anderen behalten die Kamera aus ihrem Fach.
 */
public final class GuiView {

    /** Frontale Blickrichtung. */
    static final double[] FRONT = {0, 0, -1};

    /** Modellpräfix der Maschinenmöbel. */
    static final String MACHINE_MODELS = "b7_furniture:block/machine/";

    private GuiView() {
    }

    /** Effektive GUI-Kamera: frontal für Maschinen mit Kamera von hinten, sonst der Wert des Fachs. */
    public static double[] camera(FurnitureProfile.Compartment compartment) {
        double[] camera = compartment.guiCamera();
        // Returns a copy so callers cannot change the shared FRONT array.
        return fromBehind(compartment.guiModel(), camera) ? FRONT.clone() : camera;
    }

    /** Ist das Modell ein Maschinenmodell und blickt die Kamera genau entlang +Z? */
    public static boolean fromBehind(String modelId, double[] camera) {
        // Exact comparisons: {0, 0, 1} counts as from behind, while {0.01, 0, 1} does not. A null
        // model or camera, or a length other than 3, gives false.
        return modelId != null && modelId.startsWith(MACHINE_MODELS)
                && camera != null && camera.length == 3
                && camera[0] == 0 && camera[1] == 0 && camera[2] > 0;
    }
}
