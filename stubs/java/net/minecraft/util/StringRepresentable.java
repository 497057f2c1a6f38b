// Stand-in for the host's StringRepresentable, written from the project's calls.
package net.minecraft.util;

/** A value with a name for saving, such as a block state property's value. */
public interface StringRepresentable {
    String getSerializedName();
}
