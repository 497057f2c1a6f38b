// Stand-in for the host's HumanoidArm, written from the project's calls.
package net.minecraft.world.entity;

/** A left or right arm. */
public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
