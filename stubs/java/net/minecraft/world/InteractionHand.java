// Stand-in for the host's InteractionHand, written from the project's calls.
package net.minecraft.world;

import net.minecraft.world.entity.HumanoidArm;

/** The hand a player acts with. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND;

    public HumanoidArm asArm(HumanoidArm mainArm) {
        return this == MAIN_HAND ? mainArm : mainArm.getOpposite();
    }
}
