// Stand-in for the host's Axis, written from the project's calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis. */
@FunctionalInterface
public interface Axis {
    Axis YP = degrees -> new Quaternionf().rotationY((float) Math.toRadians(degrees));
    Axis ZP = degrees -> new Quaternionf().rotationZ((float) Math.toRadians(degrees));

    Quaternionf rotationDegrees(float degrees);
}
