// Stand-in for the host's HumanoidRenderState, written from the project's calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

/** The frame's view of a humanoid: its arms and what they do. */
public class HumanoidRenderState extends LivingEntityRenderState {
    public float swingAnimation;
    public Swing currentSwing;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public boolean isUsingItem;
    public InteractionHand useItemHand = InteractionHand.MAIN_HAND;

    /** The swing in progress and the hand that swings. */
    public record Swing(InteractionHand hand) {
    }
}
