/*
 * Describes a furniture prop as immutable data: the block it maps to, its static model and
 * variants, its openable compartments, its recipe hashes and an optional multi-block assembly.
 * Each compartment carries its motion, slot layout, GUI camera, extra joints and GUI parts. The
 * shorter constructors fill in defaults: no assembly and no selector requirement. The compartment
 * constructors default the presentation group to the compartment's own id, which lets
 * presentationCompartment map any compartment to the first one sharing its group. Joint,
 * Compartment and GuiPart return copies of the arrays whose accessors they override.
 */
package com.ixnovik.immersiveloot;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** A furniture prop: static model, variants, compartments, recipe hashes and optional assembly. */
public record FurnitureProfile(String id, String blockId, String staticModel,
        Map<String, String> originalResources, List<Variant> variants,
        List<Compartment> compartments, Map<String, String> recipeHashes,
        Assembly assembly, boolean selectorRequired) {
    /**
     * Builds a profile whose selectorRequired flag is false.
     */
    public FurnitureProfile(String id, String blockId, String staticModel,
            Map<String, String> originalResources, List<Variant> variants,
            List<Compartment> compartments, Map<String, String> recipeHashes,
            Assembly assembly) {
        this(id, blockId, staticModel, originalResources, variants, compartments,
                recipeHashes, assembly, false);
    }

    /**
     * Builds a profile with Assembly.EMPTY and no selector requirement.
     */
    public FurnitureProfile(String id, String blockId, String staticModel,
            Map<String, String> originalResources, List<Variant> variants,
            List<Compartment> compartments, Map<String, String> recipeHashes) {
        this(id, blockId, staticModel, originalResources, variants, compartments,
                recipeHashes, Assembly.EMPTY, false);
    }

    /** Returns the index of the first compartment in the same presentation group. */
    public int presentationCompartment(int index) {
        // Rejects indices outside the compartment list before reading its group.
        if (index < 0 || index >= compartments.size()) {
            throw new IndexOutOfBoundsException(index);
        }
        String group = compartments.get(index).presentationGroup();
        // Scans from the start, so the match is never after index itself; for groups [lid, drawer,
        // lid], index 2 returns 0 and index 1 returns 1.
        for (int first = 0; first < compartments.size(); first++) {
            if (compartments.get(first).presentationGroup().equals(group)) {
                return first;
            }
        }
        throw new IllegalStateException("Missing presentation group " + group);
    }

    public record Assembly(List<AssemblyPart> parts) {
        /**
         * Shared instance used by the constructor that takes no assembly.
         */
        public static final Assembly EMPTY = new Assembly(List.of());
        public Assembly {
            // Copies the part list so later changes to the caller's list do not reach the record;
            // List.copyOf throws on a null list or a null part.
            parts = List.copyOf(parts);
        }
    }

    public record AssemblyPart(String id, String blockId, BlockPos offset,
            int relativeY, String staticModel) {}
    public record Variant(Map<String, String> properties, int y) {}
    public record SlotPosition(int x, int y) {}

    /**
     * An extra moving model with its own translation, pivot, axis name, angle and axis vector.
     */
    public record Joint(String model, double[] translation, double[] pivot,
                        String axis, double angle, double[] axisVector) {
        public Joint {
            // Passes the axis vector through MotionAxis.normalize on every construction, including
            // the copy made by Compartment.mainJoint.
            axisVector = MotionAxis.normalize(axisVector);
        }

        public Joint(String model, double[] translation, double[] pivot,
                     String axis, double angle) {
            // Supplies an empty axis vector, which still goes through MotionAxis.normalize in the
            // canonical constructor.
            this(model, translation, pivot, axis, angle, new double[0]);
        }

        @Override
        public double[] axisVector() {
            // Returns a copy so callers cannot change the stored vector.
            return axisVector.clone();
        }
    }

    /**
     * One openable part of the prop. It holds the moving model and its motion, slot count and
     * layout, the GUI texture, model, camera and viewport, and the selector bounds. It also names
     * a mechanism, a loot profile and a sound profile, and carries extra joints, GUI parts and the
     * group it is presented with.
     */
    public record Compartment(String id, String model, double[] translation, double[] pivot,
                              String axis, double angle, int slots, int slotColumns,
                              String guiTexture, String label, double[] selectorBounds,
                              String mechanism, String lootProfile, String soundProfile,
                              List<SlotPosition> slotPositions,
                              List<Joint> joints, String guiModel, double[] guiCamera,
                              int[] guiViewport, double[] guiFocusBounds,
                              double[] axisVector, List<GuiPart> guiParts,
                              String presentationGroup) {
        public Compartment {
            axisVector = MotionAxis.normalize(axisVector);
            guiParts = List.copyOf(guiParts);
            // A null or blank group falls back to the compartment id, so such a compartment is
            // alone in its group.
            presentationGroup = presentationGroup == null || presentationGroup.isBlank()
                    ? id : presentationGroup;
        }

        /** Compartment that forms its own presentation group. */
        public Compartment(String id, String model, double[] translation, double[] pivot,
                String axis, double angle, int slots, int slotColumns,
                String guiTexture, String label, double[] selectorBounds,
                String mechanism, String lootProfile, String soundProfile,
                List<SlotPosition> slotPositions, List<Joint> joints,
                String guiModel, double[] guiCamera, int[] guiViewport,
                double[] guiFocusBounds, double[] axisVector,
                List<GuiPart> guiParts) {
            // Uses the id as the presentation group.
            this(id, model, translation, pivot, axis, angle, slots, slotColumns,
                    guiTexture, label, selectorBounds, mechanism, lootProfile,
                    soundProfile, slotPositions, joints, guiModel, guiCamera,
                    guiViewport, guiFocusBounds, axisVector, guiParts, id);
        }

        public Compartment(String id, String model, double[] translation, double[] pivot,
                           String axis, double angle, int slots, int slotColumns,
                           String guiTexture, String label, double[] selectorBounds,
                           String mechanism, String lootProfile, String soundProfile,
                           List<SlotPosition> slotPositions, List<Joint> joints,
                           String guiModel, double[] guiCamera, int[] guiViewport,
                           double[] guiFocusBounds, double[] axisVector) {
            // Supplies no GUI parts and uses the id as the presentation group.
            this(id, model, translation, pivot, axis, angle, slots, slotColumns,
                    guiTexture, label, selectorBounds, mechanism, lootProfile, soundProfile,
                    slotPositions, joints, guiModel, guiCamera, guiViewport,
                    guiFocusBounds, axisVector, List.of(), id);
        }

        @Override
        public double[] axisVector() {
            return axisVector.clone();
        }

        public Joint mainJoint() {
            // Builds a new Joint from the compartment's own model and motion fields on each call;
            // the stored vector is passed directly, not through the cloning accessor.
            return new Joint(model, translation, pivot, axis, angle, axisVector);
        }
    }

    /**
     * A separately placed GUI model with a translation and a yaw.
     */
    public record GuiPart(String id, String model, double[] translation, int yaw) {
        public GuiPart {
            // Copies the incoming array so the caller's later writes do not change the record; a
            // null translation throws here.
            translation = translation.clone();
        }

        @Override
        public double[] translation() {
            // Hands out a copy so callers cannot change the stored translation.
            return translation.clone();
        }
    }
}
