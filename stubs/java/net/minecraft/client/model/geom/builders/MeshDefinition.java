// Stand-in for the host's MeshDefinition, written from the project's calls.
package net.minecraft.client.model.geom.builders;

/** A model's mesh: the tree of its parts under one root. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition();

    public PartDefinition getRoot() {
        return root;
    }
}
