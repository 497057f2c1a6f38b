// Stand-in for the host's Variant, written from the project's calls.
package net.minecraft.client.renderer.block.dispatch;

import com.mojang.math.Quadrant;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

import net.minecraft.resources.Identifier;

/** One model a block state may show (an entry of a blockstates file): the model and how it is turned. */
public record Variant(Identifier modelLocation, SimpleModelState modelState) {

    /**
     * Quarter-turn rotations about the x, y and z axes (applied z, then x, then y; a positive angle turns
     * clockwise seen from the axis' positive end, so y = 90 takes north to east) and whether the textures keep
     * their world alignment.
     */
    public record SimpleModelState(Quadrant x, Quadrant y, Quadrant z, boolean uvLock) {
        public ModelState asModelState() {
            Matrix4f rotation = new Matrix4f()
                    .rotateYXZ(radians(y), radians(x), radians(z));
            // Quarter turns are exact: the rotation's entries are 0, 1 or -1.
            rotation.m00(Math.round(rotation.m00())).m01(Math.round(rotation.m01())).m02(Math.round(rotation.m02()))
                    .m10(Math.round(rotation.m10())).m11(Math.round(rotation.m11())).m12(Math.round(rotation.m12()))
                    .m20(Math.round(rotation.m20())).m21(Math.round(rotation.m21())).m22(Math.round(rotation.m22()));
            Matrix4f transformation = new Matrix4f().translation(0.5F, 0.5F, 0.5F).mul(rotation)
                    .translate(-0.5F, -0.5F, -0.5F);
            return new Placed(transformation, uvLock);
        }

        /** The quadrant as the (negative) angle of the rotation it stands for. */
        private static float radians(Quadrant quadrant) {
            return (float) Math.toRadians(-90.0 * quadrant.ordinal());
        }
    }

    private record Placed(Matrix4fc transformation, boolean uvLock) implements ModelState {
    }
}
