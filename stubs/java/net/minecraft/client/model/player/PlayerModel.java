// Stand-in for the host's PlayerModel, written from the project's calls.
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** The player figure's model. */
public final class PlayerModel {
    private PlayerModel() {
    }

    /**
     * The player mesh: head with hat, body with jacket, arms with sleeves (three pixels wide when slim, four
     * otherwise: cube sizes, which the stand-in does not keep), legs with trousers.
     */
    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        // The deformation goes unused here, so this mesh is the same for any deformation and for
        // either arm width.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head").addOrReplaceChild("hat");
        root.addOrReplaceChild("body").addOrReplaceChild("jacket");
        root.addOrReplaceChild("right_arm").addOrReplaceChild("right_sleeve");
        root.addOrReplaceChild("left_arm").addOrReplaceChild("left_sleeve");
        root.addOrReplaceChild("right_leg").addOrReplaceChild("right_pants");
        root.addOrReplaceChild("left_leg").addOrReplaceChild("left_pants");
        return mesh;
    }
}
