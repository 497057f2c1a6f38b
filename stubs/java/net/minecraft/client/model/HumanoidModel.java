// Stand-in for the host's HumanoidModel, written from the project's calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Head, body, arms and legs. At rest all hang straight; a rider sits with the legs forward. */
public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    private final ModelPart root;

    /** The model over a baked part tree holding the humanoid's parts. */
    public HumanoidModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(T state) {
        root.resetPose();
        // Only the riding pose is set here; the game's model also turns the head, swings the arms
        // and legs, and splays a rider's legs sideways.
        if (state.isPassenger) {
            rightLeg.xRot = -1.4F;
            leftLeg.xRot = -1.4F;
        }
    }
}
