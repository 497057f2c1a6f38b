// Stand-in for the host's HumanoidModel, written from the project's calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Head, body, arms and legs. At rest all hang straight; a rider sits with the legs forward. */
public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head = new ModelPart();
    public final ModelPart body = new ModelPart();
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();
    public final ModelPart rightLeg = new ModelPart();
    public final ModelPart leftLeg = new ModelPart();

    @Override
    public void setupAnim(T state) {
        for (ModelPart part : new ModelPart[] {head, body, rightArm, leftArm, rightLeg, leftLeg}) part.resetPose();
        if (state.isPassenger) {
            rightLeg.xRot = -1.4F;
            leftLeg.xRot = -1.4F;
        }
    }
}
