// Stand-in for the host's FluidType, written from the project's calls.
package net.neoforged.neoforge.fluids;

/** A kind of fluid. */
public class FluidType {
}
