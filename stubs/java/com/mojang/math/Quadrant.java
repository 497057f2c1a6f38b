// Stand-in for the host's Quadrant, written from the project's calls.
package com.mojang.math;

/** A rotation by a whole number of quarter turns, in declaration order: none, 90, 180 and 270 degrees. */
public enum Quadrant {
    R0,
    R90,
    R180,
    R270
}
